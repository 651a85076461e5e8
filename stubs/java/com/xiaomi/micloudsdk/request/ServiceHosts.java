// Stand-in helper of the cloud request SDK (com.xiaomi.micloudsdk), not a class of that SDK: the one
// place that maps the service hosts the app names (*.service.example) onto the base URL set in the
// system property "aiphoto.service.url" (for example http://127.0.0.1:8080). Used by Request and
// CloudHttpClient. With no setting, URLs are left as they are.
package com.xiaomi.micloudsdk.request;

import android.net.Uri;
import android.text.TextUtils;

import org.apache.http.HttpHost;

public final class ServiceHosts {
    public static final String PROPERTY = "aiphoto.service.url";
    private static final String SERVICE_DOMAIN = ".service.example";

    private ServiceHosts() {
    }

    private static Uri base() {
        String value = System.getProperty(PROPERTY);
        return TextUtils.isEmpty(value) ? null : Uri.parse(value);
    }

    private static boolean isServiceHost(String host) {
        return host != null && host.toLowerCase(java.util.Locale.ROOT).endsWith(SERVICE_DOMAIN);
    }

    /** Replaces scheme, host and port of a service URL by those of the setting. */
    public static String map(String url) {
        Uri base = base();
        Uri uri = url == null ? null : Uri.parse(url);
        if (base == null || uri == null || !isServiceHost(uri.getHost())) {
            return url;
        }
        return uri.buildUpon().scheme(base.getScheme()).encodedAuthority(base.getEncodedAuthority()).build()
                .toString();
    }

    /** The same mapping for a target host of the org.apache.http client. */
    public static HttpHost map(HttpHost target) {
        Uri base = base();
        if (base == null || target == null || !isServiceHost(target.getHostName())) {
            return target;
        }
        return new HttpHost(base.getHost(), base.getPort(), base.getScheme());
    }
}

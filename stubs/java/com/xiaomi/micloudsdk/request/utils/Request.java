// Stand-in for the cloud request SDK's Request (com.xiaomi.micloudsdk, not served by any registry):
// sends real HTTP requests with HttpURLConnection to the URL given (service hosts mapped by
// ServiceHosts), with its params, headers, cookies and the account token as cookie serviceToken.
// A status outside 2xx throws CloudServerException; a network failure throws UncheckedIOException.
package com.xiaomi.micloudsdk.request.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.xiaomi.micloudsdk.data.ExtendedAuthToken;
import com.xiaomi.micloudsdk.exception.CloudServerException;
import com.xiaomi.micloudsdk.request.ServiceHosts;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Request {
    private static final int TIMEOUT_MS = 30000;
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The context given to init, or null before it. */
    public static Context getContext() {
        return sContext;
    }

    public static String secureGet(String url, Map<String, String> params, Map<String, String> headers,
                                   Map<String, String> cookies, ExtendedAuthToken token) throws CloudServerException {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                builder.appendQueryParameter(e.getKey(), e.getValue());
            }
        }
        return send("GET", builder.build().toString(), headers, cookies, token, null, null);
    }

    public static String securePost(String url, Map<String, String> params, Map<String, String> headers,
                                    Map<String, String> cookies, ExtendedAuthToken token) throws CloudServerException {
        Uri.Builder form = new Uri.Builder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                form.appendQueryParameter(e.getKey(), e.getValue());
            }
        }
        String body = form.build().getEncodedQuery();
        return send("POST", url, headers, cookies, token, "application/x-www-form-urlencoded; charset=UTF-8",
                body == null ? "" : body);
    }

    public static String securePostJSON(String url, Map<String, String> params, Map<String, String> headers,
                                        Map<String, String> cookies, ExtendedAuthToken token)
            throws CloudServerException {
        JSONObject json = params == null ? new JSONObject() : new JSONObject(params);
        return send("POST", url, headers, cookies, token, "application/json; charset=UTF-8", json.toString());
    }

    private static String send(String method, String url, Map<String, String> headers, Map<String, String> cookies,
                               ExtendedAuthToken token, String contentType, String body)
            throws CloudServerException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(ServiceHosts.map(url)).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            RequestContext.RequestEnv env = RequestContext.getRequestEnv();
            String userAgent = env != null ? env.getUserAgent() : null;
            if (!TextUtils.isEmpty(userAgent)) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            StringBuilder cookie = new StringBuilder();
            if (token != null) {
                cookie.append("serviceToken=").append(token.authToken);
            }
            if (cookies != null) {
                for (Map.Entry<String, String> e : cookies.entrySet()) {
                    cookie.append(cookie.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(e.getValue());
                }
            }
            if (cookie.length() > 0) {
                conn.setRequestProperty("Cookie", cookie.toString());
            }
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = conn.getResponseCode();
            InputStream in = status / 100 == 2 ? conn.getInputStream() : conn.getErrorStream();
            String result = in == null ? "" : read(in);
            if (status / 100 != 2) {
                throw new CloudServerException(status, result);
            }
            return result;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}

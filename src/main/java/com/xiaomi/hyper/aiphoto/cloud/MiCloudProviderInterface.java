/*
 * Contract for the cloud transport: a client factory plus authenticated GET and POST calls that
 * return the reply body as a string. In BigMiCloudProvider, requestType 1 posts JSON and any other
 * value posts normally.
 */
package com.xiaomi.hyper.aiphoto.cloud;

import java.util.Map;

import org.apache.http.client.HttpClient;

public interface MiCloudProviderInterface {

    HttpClient getHttpClient();

    String secureGet(String requestURL, Map<String, String> headers,
                     GalleryExtendedAuthToken token) throws GalleryMiCloudServerException;

    String securePost(String requestURL, Map<String, String> headers, int requestType,
                      GalleryExtendedAuthToken token) throws GalleryMiCloudServerException;

    interface GalleryCloudCoder {
    }

    interface GalleryCloudManager {
    }
}

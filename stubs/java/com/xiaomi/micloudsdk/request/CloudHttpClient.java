// Stand-in for the cloud request SDK's CloudHttpClient (com.xiaomi.micloudsdk, not served by any
// registry): an org.apache.http client whose routes to service hosts follow ServiceHosts.
package com.xiaomi.micloudsdk.request;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressWarnings("deprecation")
public class CloudHttpClient extends DefaultHttpClient {

    public static HttpClient newInstance() {
        return new CloudHttpClient();
    }

    @Override
    protected HttpRoutePlanner createHttpRoutePlanner() {
        final HttpRoutePlanner planner = super.createHttpRoutePlanner();
        return (target, request, context) -> planner.determineRoute(ServiceHosts.map(target), request, context);
    }
}

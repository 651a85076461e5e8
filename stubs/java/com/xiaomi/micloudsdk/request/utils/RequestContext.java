// Stand-in for the cloud request SDK's RequestContext (com.xiaomi.micloudsdk): holds the
// RequestEnv that the app installs; Request reads the user agent from it.
package com.xiaomi.micloudsdk.request.utils;

import com.xiaomi.micloudsdk.data.ExtendedAuthToken;

import micloud.compat.independent.request.QueryAuthTokenException;

public class RequestContext {
    private static volatile RequestEnv sRequestEnv;

    public static void setRequestEnv(RequestEnv env) {
        sRequestEnv = env;
    }

    static RequestEnv getRequestEnv() {
        return sRequestEnv;
    }

    /** What the app tells the SDK about the signed-in account. */
    public interface RequestEnv {
        String getAccountName();

        ExtendedAuthToken queryAuthToken() throws QueryAuthTokenException;

        String getUserAgent();

        void invalidateAuthToken();

        String queryEncryptedAccountName();
    }
}

/*
 * Sends authenticated GET and POST requests through the MiCloud SDK Request helpers and builds
 * plain HTTP clients from CloudHttpClient. Both request methods attach a backend flag and the app
 * version code and make at most two attempts. Between attempts, a rejected token is swapped for a
 * renewed one from resetAuthToken, which first invalidates the old token in AccountManager. A
 * CloudServerException is wrapped in GalleryMiCloudServerException when there is no token to renew
 * or when the second attempt also fails.
 */
package com.xiaomi.hyper.aiphoto.cloud;

import android.accounts.AccountManager;

import com.miui.gallery.util.PackageUtils;
import com.miui.gallery.util.ProcessUtils;
import com.miui.gallery.util.logger.DefaultLogger;
import com.xiaomi.hyper.aiphoto.AiPhotoApp;
import com.xiaomi.micloudsdk.exception.CloudServerException;
import com.xiaomi.micloudsdk.request.CloudHttpClient;
import com.xiaomi.micloudsdk.request.utils.Request;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;

public class BigMiCloudProvider implements MiCloudProviderInterface {

    private static final GalleryCloudCoder sCloudCoder = new GalleryCloudCoder() {
    };
    private static final GalleryCloudManager sCloudManager = new GalleryCloudManager() {
    };

    @Override
    public HttpClient getHttpClient() {
        return CloudHttpClient.newInstance();
    }

    /**
     * Returns null for a null token. Otherwise the result can still be null when neither the
     * cached lookup for the token's SID nor a fresh AccountManager fetch gives a parsable token.
     */
    private GalleryExtendedAuthToken resetAuthToken(GalleryExtendedAuthToken invalidAuthToken) {
        if (invalidAuthToken == null) {
            return null;
        }
        // The "authToken,security" form from toString is the string handed to invalidateAuthToken
        // for account type com.xiaomi.
        String originalAuthTokenStr = invalidAuthToken.toString();
        String sid = invalidAuthToken.getSID();
        //invalidate
        AccountManager accountManager = AccountManager.get(AiPhotoApp.Companion.sGetAndroidContext());
        accountManager.invalidateAuthToken("com.xiaomi", originalAuthTokenStr);
        //renew
        GalleryExtendedAuthToken renewToken = GalleryExtendedAuthToken.parse(RequestEnvCaChe.getGalleryExtTokenForSID
                (sid));
        if (renewToken == null) {
            renewToken = CloudUtils.peekAndInvalidateAuthToken(sid);
        }
        return renewToken;
    }

    @Override
    public String secureGet(final String requestURL, final Map<String, String> headers,
                            GalleryExtendedAuthToken token) throws GalleryMiCloudServerException {
        String result = null;
        // Trace: attempt 0 throws CloudServerException while holding a token, so the token is
        // renewed and attempt 1 runs. If that attempt also throws, retry is 1 and the exception is
        // wrapped and thrown. With a null token, the first failure is thrown at once.
        for (int retry = 0; retry <= 1; retry++) {
            try {
                Map<String, String> param = new HashMap<>();
                // backend is "true" when the app is not in the foreground and "false" while it is
                // on screen.
                param.put("backend", String.valueOf(!ProcessUtils.isAppInForeground()));
                param.put("version", String.valueOf(PackageUtils.getAppVersionCode(AiPhotoApp.Companion
                        .sGetAndroidContext
                                ().getPackageName())));
                // The caller's map travels as the headers argument, while param carries the
                // backend and version values.
                result = Request.secureGet(requestURL, param, headers, null, (token != null) ?
                        token.getExtendedAuthToken() : null);
                // Leaves the loop on the first success so a good request is not sent again.
                break;
            } catch (CloudServerException e) {
                if (token == null || retry >= 1) {
                    throw new GalleryMiCloudServerException(e);
                }
                DefaultLogger.w("BigMiCloudProvider", "request failed, invalid and retry");
                // The renewed token may be null, in which case the second attempt goes out without
                // one.
                token = resetAuthToken(token);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    @Override
    public String securePost(String requestURL, Map<String, String> headers, int postType,
                             GalleryExtendedAuthToken token) throws GalleryMiCloudServerException {
        String result = null;
        for (int retry = 0; retry <= 1; retry++) {
            try {
                Map<String, String> param = new HashMap<>();
                param.put("backend", String.valueOf(!ProcessUtils.isAppInForeground()));
                param.put("version", String.valueOf(PackageUtils.getAppVersionCode(AiPhotoApp.Companion
                        .sGetAndroidContext
                                ().getPackageName())));

                // Any postType other than 1 sends a regular secure post.
                switch (postType) {
                    // 1: post the body as JSON
                    case 1: {
                        result = Request.securePostJSON(requestURL, param, headers, null,
                                (token != null) ? token.getExtendedAuthToken() : null);
                        break;
                    }
                    default:
                        result = Request.securePost(requestURL, param, headers, null,
                                (token != null) ? token.getExtendedAuthToken() : null);
                        break;
                }
                break;
            } catch (CloudServerException e) {
                // Same rule as in secureGet: rethrow when there is no token or this was the second
                // attempt.
                if (token == null || retry >= 1) {
                    throw new GalleryMiCloudServerException(e);
                }
                DefaultLogger.w("BigMiCloudProvider", "request failed, invalid and retry");
                token = resetAuthToken(token);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}

/*
 * Static helpers for talking to the cloud backend: they get auth tokens from the Android
 * AccountManager, append retry and client parameters to requests, and send GETs through the
 * MiCloud provider. POSTs go either through the provider or through a plain HttpClient, and gzip
 * replies are unwrapped. getFromXiaomi and postToXiaomi share one order: append retry parameters,
 * then client parameters, send, and parse the reply into a JSONObject. The token helpers
 * invalidate a stale token before asking AccountManager again, so it does not hand back the same
 * cached value. The only shared state is the lazily read preview-staging flag.
 */
package com.xiaomi.hyper.aiphoto.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.webkit.CookieManager;

import com.google.common.collect.Maps;
import com.miui.gallery.preference.BaseGalleryPreferences;
import com.miui.gallery.util.AccountHelper;
import com.miui.gallery.util.AiPhotoPreferences;
import com.miui.gallery.util.HttpUtils;
import com.miui.gallery.util.logger.DefaultLogger;
import com.xiaomi.hyper.aiphoto.AiPhotoApp;
import com.xiaomi.hyper.aiphoto.ai.utils.AiParams;
import com.xiaomi.hyper.aiphoto.util.StreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CloudUtils {
    /**
     * Null until isUsePreviewStaging first runs; after that it holds the first answer for the rest
     * of the process.
     */
    private static Boolean sUsePreview = null;

    /**
     * Appends three pairs in order: the app lifecycle pair, the APK version pair for package
     * com.xiaomi.hyper.aiphoto (both named by HttpUtils), then _sku with the device SKU.
     */
    private static void addExtraParams(List<NameValuePair> parameters) {
        Pair<String, String> param = HttpUtils.getAppLifecycleParameter();
        parameters.add(new BasicNameValuePair(param.first, param.second));
        param = HttpUtils.getApkVersionParameter("com.xiaomi.hyper.aiphoto");
        parameters.add(new BasicNameValuePair(param.first, param.second));
        param = new Pair<>("_sku", AiParams.VALUE.Companion.getMDeviceSku());
        parameters.add(new BasicNameValuePair(param.first, param.second));
    }

    /**
     * For example, retryCount 2 with needReRequest true adds retry=2 and needReRequest=true, while
     * retryCount 0 with false adds nothing.
     */
    private static void addRetryParameters(List<NameValuePair> parameters, int retryCount, boolean needReRequest,
                                           GalleryExtendedAuthToken invalidToken) {
        if (retryCount > 0) {
            String value = Integer.toString(retryCount);
            parameters.add(new BasicNameValuePair("retry", value));
        }
        if (needReRequest) {
            String value = String.valueOf(needReRequest);
            parameters.add(new BasicNameValuePair("needReRequest", value));
        }
    }

    /**
     * Removes cookies only when some exist; any exception is logged instead of thrown.
     */
    public static void clearCookies() {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            if (cookieManager.hasCookies()) {
                cookieManager.removeAllCookie();
            }
        } catch (Exception e) {
            DefaultLogger.e("CloudUtils", e);
        }
    }

    /**
     * Shuts down the connection manager to release the client's connections. A null client or
     * manager is skipped and any Throwable is logged, so this can be called from finally blocks.
     */
    public static void closeHttpClient(HttpClient client) {
        try {
            if (client != null) {
                ClientConnectionManager connectionManager = client.getConnectionManager();
                if (connectionManager != null) {
                    connectionManager.shutdown();
                }
            }
        } catch (Throwable t) {
            DefaultLogger.e("CloudUtils", t);
        }
    }

    /**
     * Wraps the body in a GZIPInputStream only when Content-Encoding equals gzip ignoring case, so
     * "GZIP" counts too; otherwise the raw body stream is returned. The response must carry an
     * entity. An IOException, such as a bad gzip header, escapes unchecked.
     */
    public static InputStream decodeGZip(HttpResponse resp) {
        try {
            Header encoder = resp.getFirstHeader("Content-Encoding");
            return ((encoder != null) && encoder.getValue().equalsIgnoreCase("gzip")) ? new GZIPInputStream(resp
                    .getEntity().getContent()) : resp.getEntity().getContent();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Runs the request on the given client and returns the response whatever its status;
     * handleResult does the status check. IOException escapes unchecked.
     */
    public static HttpResponse excuteInternal(HttpClient client, HttpRequestBase request) {
        try {
            HttpResponse response = client.execute(request);
            if (response.getEntity() != null) {
                response.getEntity().getContentLength();
            }
            response.getStatusLine().getStatusCode();
            return response;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Uses the micgallery service id.
     */
    public static GalleryExtendedAuthToken getExtToken(Context context, Account account) {
        return getExtToken(context, account, "micgallery");
    }

    /**
     * Returns null when the CTA preference forbids network use, when no Xiaomi account is found,
     * when the token fetch throws, or when the returned string does not parse.
     */
    public static GalleryExtendedAuthToken getExtToken(Context context, Account account, String sid) {

        if (!AiPhotoPreferences.CTA.INSTANCE.canConnectNetwork()) {
            DefaultLogger.e("CloudUtils", "get extToken failed : cta not allowed");
            return null;
        }

        // A null account means the device's Xiaomi account, looked up through the application
        // context.
        Account xmAccount = account == null ?
                AccountHelper.getXiaomiAccount(context.getApplicationContext()) : account;
        if (xmAccount == null) {
            DefaultLogger.e("CloudUtils", "get extToken failed : account is null");
            return null;
        }

        AccountManager accountManager = AccountManager.get(context.getApplicationContext());
        // notifyAuthFailure is true, so if the account needs user action the platform may post a
        // notification instead of returning a token.
        AccountManagerFuture<Bundle> accountManagerFuture = accountManager.getAuthToken(xmAccount, sid, null, true,
                null, null);

        String extToken;
        try {
            // getResult blocks until the authenticator answers, so this has to run off the main
            // thread.
            extToken = accountManagerFuture.getResult().getString(AccountManager.KEY_AUTHTOKEN);
        } catch (Exception e) {
            DefaultLogger.e("CloudUtils", "get extToken error ", e);
            return null;
        }
        GalleryExtendedAuthToken token = GalleryExtendedAuthToken.parse(extToken);
        // Tags the parsed token with its sid so resetAuthToken can later renew it for the same
        // service.
        return token == null ? null : token.setSID(sid);
    }

    /**
     * The caller's list is mutated: retry and client parameters are appended to it, so reusing one
     * list across calls piles up entries. Auth comes from extToken, and after the provider's own
     * retry a server error arrives as GalleryMiCloudServerException.
     */
    public static JSONObject getFromXiaomi(String url, List<NameValuePair> parameters, Account account,
                                           GalleryExtendedAuthToken invalidToken,
                                           int retryCount, boolean needReRequest, GalleryExtendedAuthToken extToken)
            throws GalleryMiCloudServerException, JSONException {
        if (parameters == null) {
            parameters = new ArrayList<>();
        }
        // This first log shows the parameters before the retry and client entries are appended.
        if (BaseGalleryPreferences.Debug.isPrintLog()) {
            DefaultLogger.i("CloudUtils", "getFromXiaomi: url:" + url + " parameters: " + parameters);
        }
        addRetryParameters(parameters, retryCount, needReRequest, invalidToken);
        addExtraParams(parameters);
        // The parameters pass through getParamsMap, so a name that appears twice keeps only its
        // last value.
        String resultString = ApplicationHelper.getMiCloudProvider().secureGet(url, getParamsMap(parameters),
                extToken);
        if (BaseGalleryPreferences.Debug.isPrintLog()) {
            DefaultLogger.i("CloudUtils", "getFromXiaomi: url:" + url + " parameters: " + parameters +
                    " resultString: " + resultString);
        }
        // A non-JSON reply raises JSONException, which propagates as declared.
        return new JSONObject(resultString);
    }

    /**
     * Each call returns a new provider client with 30-second connect and socket timeouts and a
     * 30-second wait for a pooled connection. Release it with closeHttpClient.
     */
    public static HttpClient getHttpClient() {
        HttpClient client = ApplicationHelper.getMiCloudProvider().getHttpClient();
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);
        ConnManagerParams.setTimeout(params, 30000L);
        return client;
    }

    /**
     * Builds a raw HashMap from the name/value pairs; for duplicate names the later entry wins, so
     * retry=1 followed by retry=2 leaves retry=2.
     */
    private static Map getParamsMap(List<NameValuePair> parameters) {
        Map map = Maps.newHashMap();
        for (NameValuePair parameter : parameters) {
            map.put(parameter.getName(), parameter.getValue());
        }
        return map;
    }

    /**
     * Any status other than 200 becomes an IOException with no message; a 200 reply yields the
     * body, gunzipped if needed.
     */
    private static InputStream handleResult(HttpRequestBase request, HttpResponse response, String url,
                                            boolean isFirstTry) throws IOException {
        if (response.getStatusLine().getStatusCode() != 200) {
            throw new IOException();
        }
        return decodeGZip(response);
    }

    /**
     * Builds and executes a POST and returns the body stream of a 200 reply. Non-200 replies and
     * I/O errors escape unchecked. The caller owns both the stream and the client.
     */
    public static InputStream httpPostRequest(HttpClient client, String url, HttpEntity entity,
                                              Header header) {
        HttpPost httpPost = new HttpPost(url);
        if (entity != null) {
            // The entity's content type is copied onto the request as a header of its own.
            httpPost.addHeader(entity.getContentType());
            httpPost.setEntity(entity);
        }
        if (header != null) {
            httpPost.addHeader(header);
        }
        // This only sees headers added just above, from the entity and header.
        if (!(httpPost.containsHeader("Accept-Encoding"))) {
            // Asking for gzip works because handleResult unwraps it through decodeGZip.
            httpPost.addHeader("Accept-Encoding", "gzip");
        }
        try {
            HttpResponse response = excuteInternal(client, httpPost);
            return handleResult(httpPost, response, url, true);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Owns the client it creates: the body is read fully into a string, then the stream is closed
     * and the client shut down in finally, even if reading fails.
     */
    public static String httpPostRequestForString(String url, HttpEntity entity, Header header) throws IOException {

        HttpClient client = getHttpClient();
        InputStream stream = httpPostRequest(client, url, entity, header);
        try {
            return (stream != null) ? StreamUtils.toString(stream) : null;
        } finally {
            if (stream != null) {
                stream.close();
            }
            closeHttpClient(client);
        }
    }

    /**
     * Preview staging is on if the file exists at the first call; creating or deleting the file
     * later has no effect until the process restarts.
     */
    public static boolean isUsePreviewStaging() {
        if (sUsePreview == null) {
            sUsePreview = new File("/sdcard/MIUI/aipreview.txt").exists();
        }
        return sUsePreview;
    }

    /**
     * Uses only the first com.xiaomi account and returns null when there is none.
     */
    public static GalleryExtendedAuthToken peekAndInvalidateAuthToken(String sid) {
        AccountManager accountManager = AccountManager.get(AiPhotoApp.Companion.sGetAndroidContext());
        Account[] accounts = accountManager.getAccountsByType("com.xiaomi");
        if (accounts == null || accounts.length == 0) {
            return null;
        }

        String authToken = accountManager.peekAuthToken(accounts[0], sid);
        if (!TextUtils.isEmpty(authToken)) {
            DefaultLogger.d("CloudUtils", "peekAndInvalidateAuthToken: invalidate auth token");
            // Invalidating the cached token first makes the following getAuthToken fetch a new
            // token instead of returning the same cached one.
            accountManager.invalidateAuthToken("com.xiaomi", authToken);
        }
        GalleryExtendedAuthToken authTokenFromManager = null;
        try {
            // With no activity given, an account that needs user input returns a bundle without a
            // token, so parse gives null. Any exception is logged and also leaves null.
            Bundle bundle = accountManager.getAuthToken(accounts[0], sid, null, null, null, null).getResult();
            GalleryExtendedAuthToken token = GalleryExtendedAuthToken.parse(bundle.getString(AccountManager
                    .KEY_AUTHTOKEN));
            if (token != null) {
                authTokenFromManager = token.setSID(sid);
            }
            DefaultLogger.d("CloudUtils", "peekAndInvalidateAuthToken: get token");
        } catch (Exception e) {
            Log.e("CloudUtils", "peekAndInvalidateAuthToken: exception ", e);
        }
        return authTokenFromManager;
    }

    /**
     * Same flow as peekAndInvalidateAuthToken, but returns the raw token string with no parsing or
     * SID tag.
     */
    public static String peekAndInvalidateAuthTokenStr(String sid) {
        AccountManager accountManager = AccountManager.get(AiPhotoApp.Companion.sGetAndroidContext());
        Account[] accounts = accountManager.getAccountsByType("com.xiaomi");
        if (accounts == null || accounts.length == 0) {
            return null;
        }

        String authToken = accountManager.peekAuthToken(accounts[0], sid);
        if (!TextUtils.isEmpty(authToken)) {
            DefaultLogger.d("CloudUtils", "peekAndInvalidateAuthToken: invalidate auth token");
            accountManager.invalidateAuthToken("com.xiaomi", authToken);
        }
        // Falls back to the peeked token when a new one cannot be fetched
        String authTokenFromManager = authToken;
        try {
            Bundle bundle = accountManager.getAuthToken(accounts[0], sid, null, null, null, null).getResult();
            // A successful call whose bundle lacks the token key sets null here, replacing the
            // peeked fallback.
            authTokenFromManager = bundle.getString(AccountManager.KEY_AUTHTOKEN);
        } catch (Exception e) {
            Log.e("CloudUtils", "peekAndInvalidateAuthToken: exception ", e);
        }
        return authTokenFromManager;
    }

    /**
     * Returns null without sending when the CTA preference forbids network use. Like
     * getFromXiaomi, it mutates the caller's list. Any exception, checked ones included, escapes
     * unchecked.
     */
    public static JSONObject postToXiaomi(String url, List<NameValuePair> list, JSONObject data, Account account,
                                          GalleryExtendedAuthToken invalidToken, int retryCount, boolean needReRequest,
                                          int requestType,
                                          GalleryExtendedAuthToken extToken) {
        try {
            if (!AiPhotoPreferences.CTA.INSTANCE.canConnectNetwork()) {
                DefaultLogger.d("CloudUtils", "CTA not confirmed when post request");
                return null;
            }
            if (list == null) {
                list = new ArrayList<>();
            }
            addRetryParameters(list, retryCount, needReRequest, invalidToken);
            addExtraParams(list);
            if (data != null) {
                // The JSON body travels as a single form field named data that holds its string
                // form.
                list.add(new BasicNameValuePair("data", data.toString()));
            }

            String resultString = null;
            // The path depends on invalidToken, not on extToken. With invalidToken set, the post
            // goes through the provider, which authenticates with extToken, honours requestType
            // and retries on server error. Without it, the request is a plain UTF-8 form post.
            if (invalidToken != null) {
                resultString = ApplicationHelper.getMiCloudProvider().securePost(url, getParamsMap(list), requestType,
                        extToken);
            } else {
                // This path sends no auth token and makes no retry.
                resultString = httpPostRequestForString(url, new UrlEncodedFormEntity(list, "UTF-8"),
                        null);
            }
            if (BaseGalleryPreferences.Debug.isPrintLog()) {
                DefaultLogger.w("CloudUtils", "postToXiaomi: url: resultString: " + resultString);
            }
            return new JSONObject(resultString);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}

/*
 * Fetches account service tokens through AccountManager and builds the request environment that
 * RequestContext uses for cloud calls, supplying account name, auth token, user agent and
 * encrypted account name. getExtTokenForSID asks AccountManager for a token and hands the future
 * to waitGetAuthToken, which polls it until a 30 second deadline. updateRequestEnvCaChe builds one
 * RequestEnv the first time and installs it on every call, while resetRequestEnvCaChe installs the
 * default one instead. Token fetching and environment setup both stop early when the CTA
 * preference forbids network access. sEncryptedAccountName is shared between the environment,
 * which fills it, and getExtTokenForSID, which clears it on unexpected errors.
 */
package com.xiaomi.hyper.aiphoto.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Application;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.miui.gallery.util.AccountHelper;
import com.miui.gallery.util.AiPhotoPreferences;
import com.miui.gallery.util.SystemPropertiesCompat;
import com.miui.gallery.util.logger.DefaultLogger;
import com.xiaomi.hyper.aiphoto.AiPhotoApp;
import com.xiaomi.micloudsdk.data.ExtendedAuthToken;
import com.xiaomi.micloudsdk.remote.RemoteMethodInvoker;
import com.xiaomi.micloudsdk.request.utils.RequestContext;
import com.xiaomi.micloudsdk.utils.IXiaomiAccountServiceProxy;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import micloud.compat.independent.request.BindAccountServiceCompat;
import micloud.compat.independent.request.QueryAuthTokenException;
import micloud.compat.independent.request.RequestEnvBuilderCompat;

public abstract class RequestEnvCaChe {

    /**
     * Shared cache of the encrypted account name, filled lazily by queryEncryptedAccountName and
     * reset to null whenever a token attempt fails with an exception other than
     * AuthenticatorException, so the next query asks the account service again.
     */
    static String sEncryptedAccountName = null;
    /**
     * Built once by updateRequestEnvCaChe and reused afterwards.
     */
    private static RequestContext.RequestEnv requestEnv = null;

    /**
     * A null account is replaced by the one from AccountHelper. Because each attempt can wait up
     * to 30 seconds in waitGetAuthToken and a TimeoutException counts as an ordinary exception, a
     * call can block for about 90 seconds in the worst case.
     */
    public static String getExtTokenForSID(Context context, Account account, String sid) {
        if (!AiPhotoPreferences.CTA.INSTANCE.canConnectNetwork()) {
            DefaultLogger.e("RequestEnvCaChe", "get extToken failed : cta not allowed");
            return null;
        } else if (account == null && (account = AccountHelper.getXiaomiAccount(context)) == null) {
            DefaultLogger.e("RequestEnvCaChe", "get extToken failed : account is null");
            return null;
        } else {
            boolean invalid_token = false;
            // Makes at most three attempts. After a first AuthenticatorException the cached token
            // for this sid is invalidated and the call is retried. A second one returns null. Any
            // other exception simply moves on to the next attempt.
            for (int i = 0; i < 3; i++) {
                try {
                    return waitGetAuthToken(AccountManager.get(context).getAuthToken(account, sid, null, true, null, null));
                } catch (AuthenticatorException e) {
                    DefaultLogger.e("RequestEnvCaChe", "AuthenticatorException when getting service token", e);
                    if (invalid_token) {
                        return null;
                    }
                    AccountManager accountManager = AccountManager.get(context);
                    // Drops the token AccountManager currently holds for this account and sid, so
                    // the retry must fetch a fresh one instead of getting the rejected value
                    // again.
                    accountManager.invalidateAuthToken(account.type, accountManager.peekAuthToken(account, sid));
                    invalid_token = true;
                } catch (Exception e2) {
                    sEncryptedAccountName = null;
                    DefaultLogger.e("RequestEnvCaChe", "get extToken error", e2);
                }
            }
            return null;
        }
    }

    /**
     * Uses the application context and its current account, so callers only supply the sid.
     */
    public static String getGalleryExtTokenForSID(String sid) {
        Application applicationContext = AiPhotoApp.Companion.sGetAndroidContext();
        return getExtTokenForSID(applicationContext, AccountHelper.getXiaomiAccount(applicationContext), sid);
    }

    public static void resetRequestEnvCaChe() {
        DefaultLogger.d("RequestEnvCaChe", "ResetRequestEnvCaChe, Use defualt RequestEnv!");
        RequestContext.setRequestEnv(RequestEnvBuilderCompat.build());
    }

    public static void updateRequestEnvCaChe() {
        if (!AiPhotoPreferences.CTA.INSTANCE.canConnectNetwork()) {
            DefaultLogger.e("RequestEnvCaChe", "requestAccount: cta not allowed");
            return;
        }
        // The account and application captured here stay fixed for the life of the environment.
        // Later calls skip creation and only reinstall the same instance.
        if (requestEnv == null) {
            final Application application = AiPhotoApp.Companion.sGetAndroidContext();
            final Account account = AccountHelper.getXiaomiAccount(application);
            requestEnv = new RequestContext.RequestEnv() {
                // Holds the last token returned by queryAuthToken so that invalidateAuthToken can
                // drop exactly that value.
                String token = null;

                @Override
                public String getAccountName() {
                    return AccountCache.getAccount().name;
                }

                @Override
                public ExtendedAuthToken queryAuthToken() throws QueryAuthTokenException {
                    this.token = RequestEnvCaChe.getExtTokenForSID(application, account, "micloud");
                    if (this.token == null) {
                        // Fallback used when AccountManager gives no token for the sid. If it also
                        // yields null, the caller gets QueryAuthTokenException.
                        this.token = CloudUtils.peekAndInvalidateAuthTokenStr("micloud");
                    }
                    if (this.token != null) {
                        return ExtendedAuthToken.parse(this.token);
                    }
                    throw new QueryAuthTokenException("token error");
                }

                @Override
                public String getUserAgent() {
                    // Built as device model, a fixed tag with the incremental build, then "; " and
                    // the market name when that property is non-empty, and finally " ALPHA" when
                    // the reflected build flag is true.
                    StringBuilder userAgent = new StringBuilder();
                    userAgent.append(Build.MODEL);
                    userAgent.append("; MIUI/");
                    userAgent.append(Build.VERSION.INCREMENTAL);
                    String marketname = SystemPropertiesCompat.get("ro.product.marketname", "");
                    DefaultLogger.d("RequestEnvCaChe", "getUserAgent: marketName is " + marketname);
                    if (!TextUtils.isEmpty(marketname)) {
                        userAgent.append("; ");
                        userAgent.append(marketname);
                    }
                    try {
                        if (((Boolean) Class.forName("miui.os.Build").getField("IS_ALPHA_BUILD").get(null)).booleanValue()) {
                            userAgent.append(' ');
                            userAgent.append("ALPHA");
                        }
                    } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
                        DefaultLogger.e("RequestEnvCaChe", "Not in MIUI in getUserAgent");
                    }
                    return userAgent.toString();
                }

                @Override
                public void invalidateAuthToken() {
                    // Clears the stored token after invalidating it, so a second call does nothing
                    // until queryAuthToken runs again.
                    if (this.token != null) {
                        DefaultLogger.d("RequestEnvCaChe", "invalidateAutoToken");
                        AccountManager.get(application).invalidateAuthToken("com.xiaomi", this.token);
                        this.token = null;
                    }
                }

                @Override
                public String queryEncryptedAccountName() {
                    // The remote lookup runs only while the shared cache is null. A null result is
                    // stored as null, so the next call tries the service again.
                    if (RequestEnvCaChe.sEncryptedAccountName == null) {
                        final Account account = AccountCache.getAccount();
                        if (account == null) {
                            return null;
                        }
                        // Binds the account service through BindAccountServiceCompat and, once
                        // connected, asks it for the encrypted user id of the cached account.
                        RemoteMethodInvoker remoteMethodInvoker = new RemoteMethodInvoker(AiPhotoApp.Companion.sGetAndroidContext()) {
                            @Override
                            protected boolean bindService(Context context, ServiceConnection serviceConnection) {
                                return BindAccountServiceCompat.bindAccountService(context, serviceConnection);
                            }

                            @Override
                            protected String invokeRemoteMethod(IBinder iBinder) {
                                return IXiaomiAccountServiceProxy.getEncryptedUserId(iBinder, account);
                            }
                        };
                        DefaultLogger.debugPrintStackMsg("RequestEnvCaChe");
                        RequestEnvCaChe.sEncryptedAccountName = (String) remoteMethodInvoker.invoke();
                    }
                    return RequestEnvCaChe.sEncryptedAccountName;
                }
            };
        }
        // Installs the cached environment so that later requests through RequestContext use it
        // instead of the default from resetRequestEnvCaChe.
        RequestContext.setRequestEnv(requestEnv);
    }

    /**
     * Polls the future instead of blocking on it, sleeping 1, 2, 4 … 256 ms and then 300 ms per
     * check, until about 30000 ms have passed since the first check. getResult can still throw the
     * AccountManager exceptions, which the caller handles.
     */
    private static String waitGetAuthToken(AccountManagerFuture<Bundle> accountManagerFuture) throws AuthenticatorException, OperationCanceledException, IOException, InterruptedException, TimeoutException {
        long start = SystemClock.elapsedRealtime();
        long wait = 1;
        while (SystemClock.elapsedRealtime() - start < 30000) {
            if (accountManagerFuture.isDone()) {
                String extToken = accountManagerFuture.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                DefaultLogger.i("RequestEnvCaChe", "extToken obtained: " + (extToken != null));
                return extToken;
            }
            Thread.sleep(wait);
            wait = Math.min(wait * 2, 300);
        }
        // Reached only when the future is not done within the deadline. getExtTokenForSID treats
        // this like any other exception and tries again.
        throw new TimeoutException();
    }
}

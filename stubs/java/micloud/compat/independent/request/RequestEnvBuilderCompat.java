// Stand-in for the cloud SDK compat layer's RequestEnvBuilderCompat (micloud.compat): builds the
// default RequestEnv over AccountManager (first account of type com.xiaomi, token for sid micloud).
// The encrypted name comes from the account service. Blocking calls must run off the main thread.
package micloud.compat.independent.request;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.xiaomi.micloudsdk.data.ExtendedAuthToken;
import com.xiaomi.micloudsdk.remote.RemoteMethodInvoker;
import com.xiaomi.micloudsdk.request.utils.Request;
import com.xiaomi.micloudsdk.request.utils.RequestContext;
import com.xiaomi.micloudsdk.utils.IXiaomiAccountServiceProxy;

public class RequestEnvBuilderCompat {
    private static final String ACCOUNT_TYPE = "com.xiaomi";
    private static final String SID = "micloud";

    public static RequestContext.RequestEnv build() {
        return new RequestContext.RequestEnv() {
            private String mToken;

            private Account account() {
                Context context = Request.getContext();
                if (context == null) {
                    return null;
                }
                Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
                return accounts.length > 0 ? accounts[0] : null;
            }

            @Override
            public String getAccountName() {
                Account account = account();
                return account != null ? account.name : null;
            }

            @Override
            public ExtendedAuthToken queryAuthToken() throws QueryAuthTokenException {
                Account account = account();
                if (account == null) {
                    throw new QueryAuthTokenException("no account");
                }
                try {
                    mToken = AccountManager.get(Request.getContext()).blockingGetAuthToken(account, SID, true);
                } catch (Exception e) {
                    throw new QueryAuthTokenException("token error: " + e);
                }
                ExtendedAuthToken token = ExtendedAuthToken.parse(mToken);
                if (token == null) {
                    throw new QueryAuthTokenException("token error");
                }
                return token;
            }

            @Override
            public String getUserAgent() {
                return Build.MODEL + "; Android/" + Build.VERSION.RELEASE;
            }

            @Override
            public void invalidateAuthToken() {
                if (mToken != null && Request.getContext() != null) {
                    AccountManager.get(Request.getContext()).invalidateAuthToken(ACCOUNT_TYPE, mToken);
                    mToken = null;
                }
            }

            @Override
            public String queryEncryptedAccountName() {
                final Account account = account();
                if (account == null) {
                    return null;
                }
                return new RemoteMethodInvoker<String>(Request.getContext()) {
                    @Override
                    protected boolean bindService(Context context, ServiceConnection connection) {
                        return BindAccountServiceCompat.bindAccountService(context, connection);
                    }

                    @Override
                    protected String invokeRemoteMethod(IBinder binder) {
                        return IXiaomiAccountServiceProxy.getEncryptedUserId(binder, account);
                    }
                }.invoke();
            }
        };
    }
}

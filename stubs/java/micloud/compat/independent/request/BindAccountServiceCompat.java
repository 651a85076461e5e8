// Stand-in for the cloud SDK compat layer's BindAccountServiceCompat (micloud.compat): binds the
// account app's service (package com.xiaomi.account); returns false when none is there.
package micloud.compat.independent.request;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public class BindAccountServiceCompat {
    private static final String ACCOUNT_PACKAGE = "com.xiaomi.account";
    private static final String ACTION_ACCOUNT_SERVICE = "com.xiaomi.account.action.ACCOUNT_SERVICE";

    public static boolean bindAccountService(Context context, ServiceConnection connection) {
        Intent intent = new Intent(ACTION_ACCOUNT_SERVICE).setPackage(ACCOUNT_PACKAGE);
        if (context.getPackageManager().resolveService(intent, 0) == null) {
            return false;
        }
        try {
            return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            return false;
        }
    }
}

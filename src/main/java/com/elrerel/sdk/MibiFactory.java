package com.elrerel.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

import com.elrerel.sdk.app.MibiAppImp;

/**
 * Hands out the payment entry point and tells which version of the payment app is installed.
 */
public class MibiFactory {
    private static final String PAYMENT_PACKAGE = "com.xiaomi.payment";

    private MibiFactory() {
    }

    public static IMibi getMibi(Context context) {
        return new MibiAppImp();
    }

    /**
     * @return the version code of the installed payment app, 0 when it is absent
     */
    public static long getMibiVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(PAYMENT_PACKAGE, 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}

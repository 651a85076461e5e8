package com.miui.gallery.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Version facts of installed packages, read from the PackageManager.
 */
public class PackageUtils {

    private PackageUtils() {
    }

    private static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * @return the version code of the package, 0 when it is not installed
     */
    public static long getAppVersionCode(String packageName) {
        PackageInfo info = getPackageInfo(StaticContext.sGetAndroidContext(), packageName);
        return info == null ? 0 : info.getLongVersionCode();
    }

    /**
     * @return the version name of the package, "" when it is not installed
     */
    public static String getAppVersionName(String packageName) {
        PackageInfo info = getPackageInfo(StaticContext.sGetAndroidContext(), packageName);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return getPackageInfo(context, packageName) != null;
    }
}

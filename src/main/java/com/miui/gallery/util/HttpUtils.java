package com.miui.gallery.util;

import android.util.Pair;

/**
 * Query pairs that every request to the cloud carries.
 */
public class HttpUtils {
    private static final String PARAM_APP_LIFECYCLE = "_appLifecycle";
    private static final String PARAM_APK_VERSION = "_apkVersion";

    private HttpUtils() {
    }

    /**
     * @return whether the app sent the request from the foreground or the background
     */
    public static Pair<String, String> getAppLifecycleParameter() {
        return new Pair<>(PARAM_APP_LIFECYCLE, ProcessUtils.isAppInForeground() ? "foreground" : "background");
    }

    /**
     * @return the installed version code of the package
     */
    public static Pair<String, String> getApkVersionParameter(String packageName) {
        return new Pair<>(PARAM_APK_VERSION, String.valueOf(PackageUtils.getAppVersionCode(packageName)));
    }
}

package com.miui.gallery.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

/**
 * Facts about the build and the device. The build is international unless its region, set in
 * GlobalConfig at start, is the Chinese mainland one ("cn").
 */
public class BaseBuildUtil {
    private static final String REGION_CN = "cn";
    /** Smallest width in dp from which a screen counts as large (tablets, unfolded foldables). */
    private static final int LARGE_SCREEN_SMALLEST_WIDTH_DP = 600;

    private BaseBuildUtil() {
    }

    public static boolean isInternational() {
        return !REGION_CN.equals(GlobalConfig.INSTANCE.getBuildRegion());
    }

    /**
     * A folding device is one that reports a hinge angle sensor.
     */
    public static boolean isFoldingDevice() {
        Context context = StaticContext.sGetAndroidContext();
        return context != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE);
    }

    public static boolean isLargeScreen() {
        Context context = StaticContext.sGetAndroidContext();
        if (context == null) {
            return false;
        }
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= LARGE_SCREEN_SMALLEST_WIDTH_DP;
    }

    public static boolean isLargeScreenForFoldingDevice() {
        return isFoldingDevice() && isLargeScreen();
    }

    public static boolean isLowRamDevice() {
        Context context = StaticContext.sGetAndroidContext();
        if (context == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isLowRamDevice();
    }
}

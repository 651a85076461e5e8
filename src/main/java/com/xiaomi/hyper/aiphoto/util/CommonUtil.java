/*
 * Converts density-independent pixels to whole pixels with the system display density, rounding to
 * the nearest; e.g. 8 dp at density 2.75 gives 22 px.
 */
package com.xiaomi.hyper.aiphoto.util;

import android.content.res.Resources;

/**
 * Unit conversion with the display density.
 */
public final class CommonUtil {
    private CommonUtil() {
    }

    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int dpToPx(int dp) {
        return dpToPx((float) dp);
    }
}

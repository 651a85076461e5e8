package com.miui.gallery.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * The screen helpers of com.xiaomi.hyper.aiphoto.util.ScreenUtils plus the navigation bar height.
 */
public abstract class ScreenUtils extends com.xiaomi.hyper.aiphoto.util.ScreenUtils {

    /**
     * @return the height in px of the system navigation bar, 0 when the system names none
     */
    public static int getNavBarHeight(Context context) {
        if (context == null) {
            return 0;
        }
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}

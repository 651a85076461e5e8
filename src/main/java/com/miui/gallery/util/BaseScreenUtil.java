package com.miui.gallery.util;

import android.content.Context;
import android.provider.Settings;

public class BaseScreenUtil {
    /** Settings.Secure "navigation_mode": 0 three buttons, 1 two buttons, 2 full-screen gestures. */
    private static final String NAVIGATION_MODE = "navigation_mode";
    private static final int NAV_MODE_GESTURAL = 2;

    private BaseScreenUtil() {
    }

    /**
     * @return whether the system navigates by full-screen gestures instead of a button bar
     */
    public static boolean isFullScreenGestureNav(Context context) {
        return context != null
                && Settings.Secure.getInt(context.getContentResolver(), NAVIGATION_MODE, 0) == NAV_MODE_GESTURAL;
    }
}

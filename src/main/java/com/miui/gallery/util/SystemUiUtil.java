package com.miui.gallery.util;

import android.content.Context;

public class SystemUiUtil {
    /** Font scales above this count as big (the system's "large" steps and up). */
    private static final float BIG_FONT_SCALE = 1.1f;

    private SystemUiUtil() {
    }

    public static boolean isBigFontScale(Context context) {
        return context != null && context.getResources().getConfiguration().fontScale > BIG_FONT_SCALE;
    }
}

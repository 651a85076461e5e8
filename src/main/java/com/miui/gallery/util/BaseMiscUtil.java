package com.miui.gallery.util;

import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

public class BaseMiscUtil {

    private BaseMiscUtil() {
    }

    /**
     * @return whether the current locale is written right to left
     */
    public static boolean isRTLDirection() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }
}

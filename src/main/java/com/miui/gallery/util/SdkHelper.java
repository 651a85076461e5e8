package com.miui.gallery.util;

import android.text.TextUtils;

public class SdkHelper {
    /** Whether the system is MIUI, known by its UI version property. */
    public static final boolean IS_MIUI = !TextUtils.isEmpty(SystemPropertiesCompat.get("ro.miui.ui.version.name", ""));

    private SdkHelper() {
    }
}

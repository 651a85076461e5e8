package com.xiaomi.hyper.aiphoto.util;

import android.app.Activity;
import android.view.Window;

import androidx.core.view.WindowCompat;

/**
 * Colours and icon tone of the status and navigation bars.
 */
public final class SystemBarManager {
    private SystemBarManager() {
    }

    /** light: dark icons on a light status bar. */
    public static void setLightStatusBar(Activity activity, boolean light) {
        Window window = activity.getWindow();
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(light);
    }

    public static void setNavigationBar(Activity activity, boolean light, int color) {
        Window window = activity.getWindow();
        window.setNavigationBarColor(color);
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightNavigationBars(light);
    }
}

/*
 * Static helper that sets the navigation bar color on a given Window.
 */
package com.miui.gallery.compat.view;

import android.view.Window;

public abstract class WindowCompat {
    public static void setNavigationBarColor(Window window, int color) {
        window.setNavigationBarColor(color);
    }
}

/*
 * Routes a window blur request to one of two compat helpers chosen by the running SDK level, and
 * returns the success flag that helper reports.
 */
package com.miui.pickdrag.blur;

import android.os.Build;
import android.view.Window;

import com.xiaomi.hyper.aiphoto.util.blur.compat.BlurSettingsCompatBelowS;
import com.xiaomi.hyper.aiphoto.util.blur.compat.BlurSettingsCompatS;

public final class MIUIWindowSettings {
    /**
     * This is the sole instance, since the constructor is private.
     */
    public static final MIUIWindowSettings INSTANCE = new MIUIWindowSettings();

    private MIUIWindowSettings() {
    }

    public final boolean setBlurRatio(Window window, float ratio) {
        // On API 31 and above, the same float is passed unchanged to setBlurRadius.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return BlurSettingsCompatS.setBlurRadius(window, ratio);
        }
        return BlurSettingsCompatBelowS.setBlurRatio(window, ratio);
    }

}

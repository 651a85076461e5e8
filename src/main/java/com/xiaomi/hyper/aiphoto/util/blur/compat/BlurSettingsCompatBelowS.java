package com.xiaomi.hyper.aiphoto.util.blur.compat;

import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;

/**
 * Window blur before Android 12: systems that support it read a "blurRatio" (0..1) from the
 * window's layout params, with FLAG_BLUR_BEHIND set.
 */
public abstract class BlurSettingsCompatBelowS {
    private static final String TAG = "BlurSettingsCompatBelowS";

    /**
     * @return true when blur was turned on; false when it was turned off or the system has no
     * blur ratio
     */
    public static boolean setBlurRatio(Window window, float ratio) {
        if (window == null) {
            return false;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        try {
            if (ratio <= 0) {
                params.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
            } else {
                params.flags |= WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
            }
            Field blurRatio = params.getClass().getField("blurRatio");
            blurRatio.setFloat(params, Math.max(0f, Math.min(1f, ratio)));
            window.setAttributes(params);
            return ratio > 0;
        } catch (Exception e) {
            Log.e(TAG, "setBlurRatio", e);
            return false;
        }
    }
}

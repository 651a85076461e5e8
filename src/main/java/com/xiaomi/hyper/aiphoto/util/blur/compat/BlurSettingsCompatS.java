/*
 * Turns blur-behind on or off for a window and sets its radius through reflection. The float
 * radius is scaled by 100 to an int, written into the window's layout params, and the params are
 * then reapplied to the window.
 */
package com.xiaomi.hyper.aiphoto.util.blur.compat;

import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;

public abstract class BlurSettingsCompatS {
    private static final String TAG = "BlurSettingsCompatS";

    public static boolean setBlurRadius(Window window, float radius) {
        boolean result = false;
        if (window == null) {
            return result;
        }
        WindowManager.LayoutParams params = window.getAttributes();

        try {
            // A radius of zero or less clears the blur flag, but the radius is still written
            // below.
            if (radius <= 0) {
                params.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
            } else {
                params.flags |= WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
            }

            // 通过反射设置背景模糊半径
            Method setBlurBehindRadiusMethod = params.getClass().getDeclaredMethod("setBlurBehindRadius", int.class);
            setBlurBehindRadiusMethod.setAccessible(true);
            // A float radius becomes an int by scaling and truncating, so 0.255 gives 25.
            setBlurBehindRadiusMethod.invoke(params, (int) (radius * 100));

            window.setAttributes(params);
            // True only when blur was turned on and every step succeeded.
            result = radius > 0;
        } catch (Exception e) {
            // Any failure, such as the method not being found, is logged and gives false.
            Log.e(TAG, "setBlurRadius", e);
        }
        return result;
    }

}

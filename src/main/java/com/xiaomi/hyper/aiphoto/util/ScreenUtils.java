/*
 * Screen helpers that read the app context's display metrics; the width helper returns the
 * screen's shorter side. The cutout device set is not read by this code.
 */
package com.xiaomi.hyper.aiphoto.util;

import android.util.DisplayMetrics;

import com.xiaomi.hyper.aiphoto.AiPhotoApp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 屏幕工具类
 */
public abstract class ScreenUtils {

    //不启用刘海屏适配的设备型号
    private static final Set DEVICES_DISABLE_CUTOUT = new HashSet(
            Arrays.asList("merlin"));

    /**
     * 获取小屏幕像素宽度
     */
    public static int getScreenWidth() {
        DisplayMetrics displayMetrics = AiPhotoApp.Companion.sGetAndroidContext().getResources().getDisplayMetrics();
        // Taking the smaller side keeps the result the same in both orientations, so 1080x2400 and
        // 2400x1080 both give 1080.
        return Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

}

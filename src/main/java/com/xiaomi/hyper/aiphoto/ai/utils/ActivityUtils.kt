/*
 * Lets an activity draw under a translucent navigation bar: the content view stops fitting system
 * windows, the window gains the translucent-navigation flag, and the bar colour is set to 0, which
 * is fully transparent.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import android.app.Activity
import android.view.View
import android.view.WindowManager

import com.miui.gallery.compat.view.WindowCompat

abstract class ActivityUtils {
    companion object {
        fun translucentNavigation(activity: Activity) {
            activity.findViewById<View?>(android.R.id.content)?.setFitsSystemWindows(false)
            activity.getWindow()?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            WindowCompat.setNavigationBarColor(activity.getWindow(), 0)
        }
    }
}

package com.xiaomi.hyper.aiphoto.ai.fragment

import android.content.Context
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearSmoothScroller

/**
 * Scrolls a photo line of the progress page slowly and evenly towards its target, so the endless
 * lines seem to drift.
 */
class StartScrollSmoothScroller(context: Context) : LinearSmoothScroller(context) {
    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
        return 15f
    }
}

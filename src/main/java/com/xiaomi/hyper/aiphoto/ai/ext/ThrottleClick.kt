/*
 * Adds a View extension that installs a click listener running the block at most once per throttle
 * period.
 */
package com.xiaomi.hyper.aiphoto.ai.ext

import android.view.View
import java.util.concurrent.TimeUnit

fun View.throttleClick(
    throttlePeriod: Long = 500,
    unit: TimeUnit = TimeUnit.MILLISECONDS,
    block: (View) -> Unit
) {
    setOnClickListener(ThrottleClickListener(throttlePeriod, unit, block))
}

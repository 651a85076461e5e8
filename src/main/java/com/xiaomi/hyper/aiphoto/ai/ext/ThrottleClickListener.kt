/*
 * Drops clicks that come too soon after the last accepted one, so the wrapped block runs at most
 * once per period.
 */
package com.xiaomi.hyper.aiphoto.ai.ext

import android.view.View
import java.util.concurrent.TimeUnit

class ThrottleClickListener(
    private val throttlePeriod: Long,
    private val unit: TimeUnit,
    private val block: (View) -> Unit
) : View.OnClickListener {
    private var lastTime = 0L

    override fun onClick(v: View) {
        val now = System.currentTimeMillis()
        // Strict comparison: with 500 ms, a click exactly 500 ms after an accepted one is dropped
        // and one at 501 ms runs; dropped clicks leave lastTime unchanged.
        if (now - lastTime > unit.toMillis(throttlePeriod)) {
            lastTime = now
            block(v)
        }
    }
}

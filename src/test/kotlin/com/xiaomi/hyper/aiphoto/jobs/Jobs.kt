package com.xiaomi.hyper.aiphoto.jobs

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Runs the main looper (without moving its clock) while the app's background threads work,
 * until [done] holds; fails after [limitMs] of real time.
 */
fun runUntil(limitMs: Long = 20000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + limitMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "not reached in $limitMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Whether a toast with the app's string [resId] was shown. */
fun toasted(resId: Int): Boolean =
    ShadowToast.showedToast(org.robolectric.RuntimeEnvironment.getApplication().getString(resId))

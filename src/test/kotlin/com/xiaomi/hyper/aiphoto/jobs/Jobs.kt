package com.xiaomi.hyper.aiphoto.jobs

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Runs the main looper (its clock [step] further each round; by default not moved) while the app's
 * background threads work, until [done] holds; fails after [limitMs] of real time.
 */
fun runUntil(limitMs: Long = 20000, step: java.time.Duration = java.time.Duration.ZERO, done: () -> Boolean) {
    val end = System.currentTimeMillis() + limitMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "not reached in $limitMs ms" }
        shadowOf(Looper.getMainLooper()).idleFor(step)
        Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** [runUntil] within 10 s. */
fun waitFor(step: java.time.Duration = java.time.Duration.ZERO, done: () -> Boolean) = runUntil(10_000, step, done)

/**
 * Points the app at a local port where nothing listens (no network), or at the [port] of a socket the
 * test holds and never answers, while [block] runs.
 */
fun <T> withoutService(port: Int = java.net.ServerSocket(0).use { it.localPort }, block: () -> T): T {
    val url = System.getProperty(standin.ServiceStandIn.URL_PROPERTY)
    System.setProperty(standin.ServiceStandIn.URL_PROPERTY, "http://127.0.0.1:$port")
    try {
        return block()
    } finally {
        System.setProperty(standin.ServiceStandIn.URL_PROPERTY, url)
    }
}

/** Runs the main looper (a little clock each turn) until [done]; background work runs meanwhile. */
fun awaitTicking(done: () -> Boolean) = runUntil(15000, java.time.Duration.ofMillis(2), done)

/** Whether a toast with the app's string [resId] was shown. */
fun toasted(resId: Int): Boolean =
    ShadowToast.showedToast(org.robolectric.RuntimeEnvironment.getApplication().getString(resId))

/** Waits for a showing dialog whose button [which] reads the app's string [resId], and taps it. */
fun tapDialogButton(resId: Int, which: Int = android.content.DialogInterface.BUTTON_POSITIVE) {
    val text = org.robolectric.RuntimeEnvironment.getApplication().getString(resId)
    fun button() = org.robolectric.shadows.ShadowDialog.getShownDialogs().filterIsInstance<androidx.appcompat.app.AlertDialog>()
        .filter { it.isShowing }.mapNotNull { it.getButton(which) }
        .lastOrNull { it.text == text }
    runUntil { button() != null }
    button()!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * The progress page's photo lines scroll without end: while it shows, frames come only as a test
 * moves the clock (toasts then don't show).
 */
fun pauseFrames(paused: Boolean = true) = org.robolectric.shadows.ShadowChoreographer.setPaused(paused)

/**
 * Starts the stand-ins with the user's consent and use access granted (test code only) and no AI
 * image stored: the app's database outlives a test in the same JVM.
 */
fun startJobStandIns(): standin.ServiceStandIn {
    val service = standin.StandIns.start(org.robolectric.RuntimeEnvironment.getApplication())
    com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil.conferUseAccess()
    com.miui.gallery.util.AiPhotoPreferences.CTA.setCanConnectNetwork(true)
    com.xiaomi.hyper.aiphoto.ai.utils.AiImageDBHelper.forceDeleteAllAIData()
    org.robolectric.shadows.ShadowChoreographer.setPaused(false)
    return service
}

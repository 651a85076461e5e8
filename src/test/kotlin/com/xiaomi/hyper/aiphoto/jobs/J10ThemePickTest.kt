/*
 * Exercises the create button of the theme pick page with a trained image and the theme t-studio,
 * following it from the tip dialog to the detail page and the stored creation record. page builds
 * the activity through Robolectric with the person image and a ThemeSquareItem holding that one
 * theme, and open returns only the activity. Other tests cover a page destroyed while its tip
 * dialog shows, leaving the page while the create request is pending, and a quota used up
 * beforehand.
 */
package com.xiaomi.hyper.aiphoto.jobs

import android.content.Intent
import android.view.View
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.activity.AiCreationDetailActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiThemePickActivity
import com.xiaomi.hyper.aiphoto.ai.utils.RequestUtils
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Theme
import com.xiaomi.hyper.aiphoto.ai.viewmodel.ThemeSquareItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J10: create on the theme pick page checks the times left, creates, records and opens the detail page. */
@RunWith(RobolectricTestRunner::class)
class J10ThemePickTest {
    private val app = RuntimeEnvironment.getApplication()
    private val theme = Theme("t-studio", "Portrait", "Studio portrait", "")

    private fun page(image: com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImage) =
        Robolectric.buildActivity(AiThemePickActivity::class.java, Intent(app, AiThemePickActivity::class.java)
            .putExtra("person_image", image)
            .putExtra("theme", ThemeSquareItem(1, 1, "Portrait", "Classic portraits", listOf(), listOf(theme)))).setup()

    private fun open(image: com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImage) = page(image).get()

    @Test fun createRecordsAndOpensTheDetailPage() {
        val image = Trained.image()
        val activity = open(image)
        activity.findViewById<View>(R.id.create).performClick()
        confirm(R.string.ai_tip_title)
        var detail: Intent? = null
        waitFor { detail = shadowOf(app).nextStartedActivity; detail != null }
        assertEquals(AiCreationDetailActivity::class.java.name, detail!!.component!!.className)
        // The detail page gets the creation id under requestId, and the record saved for the image
        // must hold that id and the theme's id.
        val creationId = detail!!.getStringExtra("requestId")!!
        waitFor { records(image.aiImageToken).isNotEmpty() }
        val record = records(image.aiImageToken).single()
        assertEquals(creationId, record.creationId)
        assertEquals("t-studio", record.themeId)
    }

    @Test fun aPageOpenedAfterOneDestroyedUnderItsTipDialogShowsItsOwn() {
        val image = Trained.image()
        val first = page(image)
        first.get().findViewById<View>(R.id.create).performClick()
        waitFor { dialog(R.string.ai_tip_title) != null }
        // The first page's dialog is kept so the wait below needs a different dialog instance from
        // the second page; confirming that dialog must still open the detail page.
        val old = dialog(R.string.ai_tip_title)
        first.pause().stop().destroy()
        open(image).findViewById<View>(R.id.create).performClick()
        waitFor { dialog(R.string.ai_tip_title) !== old }
        confirm(R.string.ai_tip_title)
        waitFor { shadowOf(app).nextStartedActivity?.component?.className == AiCreationDetailActivity::class.java.name }
    }

    /**
     * silent is a server socket on a free port that accepts the create request's connection but
     * never writes a reply.
     */
    @Test fun leavingWhileTheCreateRequestRunsShowsNoError() = java.net.ServerSocket(0).use { silent ->
        val page = page(Trained.image())
        page.get().findViewById<View>(R.id.create).performClick()
        waitFor { dialog(R.string.ai_tip_title) != null }
        val errors = ArrayList<Throwable>()
        val main = Thread.currentThread()
        val handler = main.uncaughtExceptionHandler
        // Errors on the main thread are collected instead of ending the run; the old handler is
        // put back in finally.
        main.setUncaughtExceptionHandler { _, e -> errors += e }
        try {
            // the create request goes to a service that never answers; the page is left meanwhile
            withoutService(silent.localPort) {
                confirm(R.string.ai_tip_title)
                shadowOf(android.os.Looper.getMainLooper()).idle()
                // accept waits at most 10 s for the create request to connect and throws if none
                // comes.
                silent.soTimeout = 10_000
                val held = silent.accept()
                // The page is destroyed while the request is held open; closing both sockets then
                // makes the request fail after the page is gone.
                page.pause().stop().destroy()
                silent.close()
                held.close()
                val end = System.currentTimeMillis() + 1000
                runUntil { System.currentTimeMillis() > end }
            }
        } finally {
            main.uncaughtExceptionHandler = handler
        }
        // The gone page must raise no error and show no network failure toast.
        assertEquals(listOf<Throwable>(), errors)
        assertFalse(toasted(R.string.ai_network_failed))
    }

    @Test fun noTimesLeftShowsTheOverLimitDialog() {
        val image = Trained.image()
        // Calls create directly until mError is non-zero, using up the image's creation times
        // before the page opens.
        while (RequestUtils.create(image.aiImageToken, "t-studio", "", 4).mError == 0) Unit
        val activity = open(image)
        activity.findViewById<View>(R.id.create).performClick()
        confirm(R.string.ai_image_creation_over_limit_title)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // No page is started and no record is saved.
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(records(image.aiImageToken).isEmpty())
    }
}

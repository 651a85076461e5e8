/*
 * Drives MainActivity and AiJumpGuideHelper.jumpTargetPage under Robolectric and checks which page
 * each launch or route ends on. Every launch first answers the permission-declare request with a
 * chosen result code through launch(), and nextStarted() then waits for the next activity the
 * application records as started. The route tests start a local HTTP server through serve(),
 * publish its port in the "aiphoto.service.url" system property, and read the intent that
 * jumpTargetPage starts from an AiAccessActivity host. Shared state is reset around each test:
 * setUp deletes stored PersonImage rows, and tearDown resets the update agent's answer and the
 * "gallery.dir" property.
 */
package com.xiaomi.hyper.aiphoto.jobs

import android.os.Looper
import androidx.lifecycle.lifecycleScope
import com.miui.gallery.util.AiPhotoPreferences
import com.sun.net.httpserver.HttpServer
import com.xiaomi.hyper.aiphoto.MainActivity
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.activity.AiAccessActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiCreationRecordActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiImageCreateFailActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiImageProgressActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiPersonAlbumActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiSelectPhotoGuideActivity
import com.xiaomi.hyper.aiphoto.ai.bean.PersonImage
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageDBHelper
import com.xiaomi.hyper.aiphoto.ai.utils.AiJumpGuideHelper
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImage
import com.xiaomi.hyper.aiphoto.dao.GalleryEntityManager
import com.market.sdk.UpdateInfo
import com.market.sdk.XiaomiUpdateAgent
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import standin.StandIns
import java.net.InetSocketAddress
import java.time.Duration

/** J2: MainActivity asks for consent, checks for updates and routes to the access page or the target page. */
@RunWith(RobolectricTestRunner::class)
class J2LaunchTest {
    /**
     * The application whose shadow records the activities started by the pages under test.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Gives a test an empty directory to point the "gallery.dir" property at.
     */
    @get:Rule val folder = TemporaryFolder()

    @Before fun setUp() {
        StandIns.start(app)
        // Deletes every stored PersonImage so images from an earlier test cannot change a routing
        // decision.
        GalleryEntityManager.getInstance().deleteAll(PersonImage::class.java)
    }

    @After fun tearDown() {
        // Restores the no-update answer so that a forced-update test cannot hold up later
        // launches.
        XiaomiUpdateAgent.setAnswer(XiaomiUpdateAgent.STATUS_NO_UPDATE, null)
        System.clearProperty("gallery.dir")
    }


    /**
     * Builds MainActivity through setup(), expects its first request for a result to use the
     * permission-declare action, and feeds consent back as that request's result code; -1 is
     * Activity.RESULT_OK.
     */
    private fun launch(consent: Int): ActivityController<MainActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val request = shadowOf(main.get()).nextStartedActivityForResult
        assertEquals("miui.intent.action.SYSTEM_PERMISSION_DECLARE_NEW", request.intent.action)
        shadowOf(main.get()).receiveResult(request.intent, consent, null)
        return main
    }

    /**
     * Returns the class name of the first activity the application records as started while
     * awaitTicking runs.
     */
    private fun nextStarted(): String? {
        var next: String? = null
        awaitTicking { next = shadowOf(app).nextStartedActivity?.component?.className; next != null }
        return next
    }

    @Test fun launchWithAccessRoutesToThePersonAlbum() {
        // Use access is conferred before the launch, so consent leads on to the person album
        // instead of the access page.
        AiGalleryUtil.conferUseAccess()
        val main = launch(-1)
        assertEquals(AiPersonAlbumActivity::class.java.name, nextStarted())
        // The page may finish after the album starts, so finishing is awaited rather than asserted
        // at once.
        awaitTicking { main.get().isFinishing }
    }

    @Test fun launchWithoutAccessOpensTheAccessPage() {
        val main = launch(-1)
        assertEquals(AiAccessActivity::class.java.name, nextStarted())
        assertTrue(main.get().isFinishing)
        // Consent given with -1 also turns on network use in the CTA preferences.
        assertTrue(AiPhotoPreferences.CTA.canConnectNetwork())
    }

    @Test fun consentRefusedClosesAndUnansweredAsksAgain() {
        // A result of -3 does not close the page; the same declare request is started again.
        val main = launch(-3)
        val again = shadowOf(main.get()).nextStartedActivityForResult.intent
        assertEquals("miui.intent.action.SYSTEM_PERMISSION_DECLARE_NEW", again.action)
        assertFalse(main.get().isFinishing)
        // Answering the repeated request with 666 finishes the page and leaves network use off.
        shadowOf(main.get()).receiveResult(again, 666, null)
        assertTrue(main.get().isFinishing)
        assertFalse(AiPhotoPreferences.CTA.canConnectNetwork())
    }

    @Test fun aLaunchThatNeverRoutesEndsAfterTenSeconds() {
        // the forced update dialog holds the launch: no jump ends the loading dialog
        XiaomiUpdateAgent.setAnswer(XiaomiUpdateAgent.STATUS_UPDATE, UpdateInfo(2000))
        val main = launch(-1)
        // Idling 9 s and then 1 s more puts the cut-off at ten seconds: at 9 s the page is still
        // open, and by 10 s it has shown the network-failed toast and finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertFalse(main.get().isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(app.getString(R.string.ai_network_failed), ShadowToast.getTextOfLatestToast())
        assertTrue(main.get().isFinishing)
    }

    // ---- AiJumpGuideHelper.jumpTargetPage against a service answering the given models and train state

    private fun serve(models: String, state: Int = 0) {
        // Port 0 lets the system pick a free port, which is read back from server.address to build
        // the URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path answers in the same envelope with code 0: the model list returns the given
        // models, the train state returns the given status for modelId "m1", and any other path
        // returns null data.
        server.createContext("/") { exchange ->
            val data = when (exchange.requestURI.path) {
                "/api/ai/model/list" -> models
                "/api/ai/model/state" -> """{"status":$state,"modelId":"m1"}"""
                else -> "null"
            }
            val body = """{"code":0,"description":"","data":$data}""".toByteArray()
            // The length sent is the byte count of the encoded body, not its character count.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // Each call starts its own server and repoints the property at it, so every pass of the
        // loop below talks to a server answering that pass's state.
        System.setProperty("aiphoto.service.url", "http://127.0.0.1:${server.address.port}")
    }

    /** Where jumpTargetPage goes from a page of the app, and the extras it gives. */
    private fun route(): android.content.Intent {
        // Granting network use and use access lets jumpTargetPage get as far as its routing
        // decision.
        AiPhotoPreferences.CTA.setCanConnectNetwork(true)
        AiGalleryUtil.conferUseAccess()
        val host = Robolectric.buildActivity(AiAccessActivity::class.java).setup().get()
        // jumpTargetPage suspends, so it runs in the host's lifecycleScope.
        host.lifecycleScope.launch { AiJumpGuideHelper.getInstance().jumpTargetPage(host) }
        var next: android.content.Intent? = null
        awaitTicking { next = shadowOf(app).nextStartedActivity; next != null }
        return next!!
    }

    @Test fun twoImagesGoToTheCreationRecords() {
        // Two locally stored images are enough to route to the creation records, so no server is
        // started.
        AiImageDBHelper.insertNewImage(AiImage(0, "Alice", "", 5, "m1"))
        AiImageDBHelper.insertNewImage(AiImage(1, "Bob", "", 5, "m2"))
        assertEquals(AiCreationRecordActivity::class.java.name, route().component?.className)
    }

    @Test fun noImageAndNoPersonAlbumGoesToTheGuide() {
        // An empty gallery directory together with an empty model list leaves nothing to show, so
        // the route goes to the guide.
        System.setProperty("gallery.dir", folder.root.path)
        serve("[]")
        assertEquals(AiSelectPhotoGuideActivity::class.java.name, route().component?.className)
    }

    @Test fun oneFinishedImageGoesToTheCreationRecords() {
        // One listed model with status 5 is enough to route to the creation records.
        serve("""[{"modelId":"m1","status":5,"modelName":"Alice"}]""")
        assertEquals(AiCreationRecordActivity::class.java.name, route().component?.className)
    }

    @Test fun oneTrainingImageGoesByItsTrainState() {
        // Maps each train state to its expected page: 5 to the records, 12 and 14 to the fail
        // page, and 3 to progress; the model itself is listed with status 3 on every pass.
        val pages = mapOf(
            5 to AiCreationRecordActivity::class.java, 12 to AiImageCreateFailActivity::class.java,
            14 to AiImageCreateFailActivity::class.java, 3 to AiImageProgressActivity::class.java
        )
        for ((state, page) in pages) {
            serve("""[{"modelId":"m1","status":3,"modelName":"Alice"}]""", state)
            val next = route()
            assertEquals("state $state", page.name, next.component?.className)
            // The fail page tells the two failing states apart by the failReason extra: 1 for
            // state 12 and 2 for state 14.
            if (page == AiImageCreateFailActivity::class.java) assertEquals(if (state == 12) 1 else 2, next.getIntExtra("failReason", 0))
        }
    }
}

package com.xiaomi.hyper.aiphoto.jobs

import android.os.Looper
import com.xiaomi.hyper.aiphoto.MainActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiAccessActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiPersonAlbumActivity
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.StandIns
import java.time.Duration

/** J2: MainActivity asks for consent, checks for updates and routes to the access page or the target page. */
@RunWith(RobolectricTestRunner::class)
class J2LaunchTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        StandIns.start(app)
    }

    /** Runs the main looper (a little clock each turn) until [done]; background work runs meanwhile. */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2))
            Thread.sleep(5)
        }
    }

    private fun launch(consent: Int): ActivityController<MainActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val request = shadowOf(main.get()).nextStartedActivityForResult
        assertEquals("miui.intent.action.SYSTEM_PERMISSION_DECLARE_NEW", request.intent.action)
        shadowOf(main.get()).receiveResult(request.intent, consent, null)
        return main
    }

    private fun nextStarted(): String? = shadowOf(app).nextStartedActivity?.component?.className

    @Test fun launchWithAccessRoutesToThePersonAlbum() {
        AiGalleryUtil.conferUseAccess()
        val main = launch(-1)
        var next: String? = null
        await { next = nextStarted(); next != null }
        assertEquals(AiPersonAlbumActivity::class.java.name, next)
        await { main.get().isFinishing }
    }

    @Test fun launchWithoutAccessOpensTheAccessPage() {
        val main = launch(-1)
        var next: String? = null
        await { next = nextStarted(); next != null }
        assertEquals(AiAccessActivity::class.java.name, next)
        assertTrue(main.get().isFinishing)
    }
}

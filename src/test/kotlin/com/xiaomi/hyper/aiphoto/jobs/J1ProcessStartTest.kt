package com.xiaomi.hyper.aiphoto.jobs

import android.accounts.Account
import android.accounts.AccountManager
import android.os.Looper
import com.miui.gallery.util.BaseBuildUtil
import com.miui.gallery.util.GlobalConfig
import com.miui.gallery.util.StaticContext
import com.xiaomi.hyper.aiphoto.AiPhotoApp
import com.xiaomi.hyper.aiphoto.MainActivity
import com.xiaomi.hyper.aiphoto.ai.utils.RequestUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AccountStandIn
import standin.StandIns
import java.time.Duration

/** J1: the application sets up the context and region, and once consent is given the network parts (stale tokens dropped). */
@RunWith(RobolectricTestRunner::class)
class J1ProcessStartTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var account: Account
    private val accounts get() = AccountManager.get(app)

    @Before fun setUp() {
        StandIns.start(app)
        account = AccountStandIn.signIn(app)
        // tokens cached from an earlier run, which start-up invalidates once consent is given
        accounts.setAuthToken(account, RequestUtils.getAI_SID(), "old,security")
        accounts.setAuthToken(account, "miuisec_pay", "oldpay,security")
    }

    @Test fun consentRunsTheNetworkInitialisation() {
        assertTrue(app is AiPhotoApp)
        assertSame(app, StaticContext.sGetAndroidContext())
        assertEquals("cn", GlobalConfig.getBuildRegion())
        assertFalse(BaseBuildUtil.isInternational())

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, -1, null)
        val end = System.currentTimeMillis() + 15000
        while (accounts.peekAuthToken(account, RequestUtils.getAI_SID()) == "old,security" ||
            accounts.peekAuthToken(account, "miuisec_pay") == "oldpay,security"
        ) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2))
            Thread.sleep(5)
        }
    }
}

package com.xiaomi.hyper.aiphoto.jobs

import android.accounts.Account
import android.accounts.AccountManager
import com.xiaomi.hyper.aiphoto.MainActivity
import com.xiaomi.hyper.aiphoto.ai.utils.RequestUtils
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AccountStandIn
import standin.StandIns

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
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, -1, null)
        awaitTicking {
            accounts.peekAuthToken(account, RequestUtils.getAI_SID()) != "old,security" &&
                accounts.peekAuthToken(account, "miuisec_pay") != "oldpay,security"
        }
    }
}

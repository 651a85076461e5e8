/*
 * Tests how account broadcasts reach the app's account receiver. Each test gets a fresh
 * WorkManager, a signed-in account, network consent, use access and one PersonImage row. Tests
 * then send LOGIN_ACCOUNTS_PRE_CHANGED or POST_CHANGED broadcasts and wait until the receiver's
 * works, looked up by the worker's class name as tag, have all finished. Outcomes are read from
 * the work states, the access flag, the PersonImage row count and whether an open page is
 * finishing. After each test the GalleryEntityManager singleton is cleared, so the next test gets
 * a new manager.
 */
package com.xiaomi.hyper.aiphoto.jobs

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.miui.gallery.util.AiPhotoPreferences
import com.xiaomi.hyper.aiphoto.ai.bean.PersonImage
import com.xiaomi.hyper.aiphoto.ai.broadcast.AccountBroadcastReceiver
import com.xiaomi.hyper.aiphoto.ai.settings.AiSettingsActivity
import com.xiaomi.hyper.aiphoto.ai.utils.AccountChangeUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.hyper.aiphoto.cloud.RequestEnvCaChe
import com.xiaomi.hyper.aiphoto.dao.GalleryEntityManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AccountStandIn
import java.time.Duration

/** J21: the account broadcasts: a removed account deletes the AI data through WorkManager. */
@RunWith(RobolectricTestRunner::class)
class J21AccountChangeTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var account: Account

    @Before fun signedInWithData() {
        // what the manifest's startup provider does (Robolectric starts no providers); the last test's instance goes
        listOf("sDelegatedInstance", "sDefaultInstance").forEach {
            // Both static fields are nulled by reflection because WorkManager.initialize refuses
            // to initialise again while an instance is still held.
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        // Initialises WorkManager with a default configuration after the reset and before any code
        // can call WorkManager.getInstance.
        WorkManager.initialize(app, Configuration.Builder().build())
        account = AccountStandIn.signIn(app)
        AiPhotoPreferences.CTA.setCanConnectNetwork(true)
        AiGalleryUtil.conferUseAccess()
        // Inserts one image row, so images() reads 1 before any deletion and 0 after a full one.
        GalleryEntityManager.getInstance().insert(PersonImage("train-1", "people-1", "Ann"))
    }

    /**
     * Nulls the private instance field, so the next test builds a new entity manager.
     */
    @After fun resetSingleton() =
        GalleryEntityManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    /**
     * Sends an explicit broadcast to this package with the account and update type under the
     * extras the receiver reads. It then idles, so onReceive and anything it posts run before the
     * caller checks.
     */
    private fun send(action: String, account: Account, type: Int) {
        app.sendBroadcast(Intent(action).setPackage(app.packageName)
            .putExtra("extra_account", account).putExtra("extra_update_type", type))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The states of the works of [worker], once none is still waiting or running (at most 10 s). */
    private fun works(worker: Class<*>): List<WorkInfo.State> {
        // Works are found by a tag equal to the worker class's full name.
        fun states() = WorkManager.getInstance(app).getWorkInfosByTag(worker.name).get().map { it.state }
        // isFinished holds for SUCCEEDED, FAILED and CANCELLED. An empty list passes at once, so a
        // worker that was never enqueued yields an empty result.
        runUntil(10_000, Duration.ofMillis(50)) { states().all { it.isFinished } }
        return states()
    }

    private fun images() = GalleryEntityManager.getInstance().query(PersonImage::class.java, null, null).size

    @Test fun removedAccountDeletesAiDataAndClosesPages() {
        val page = Robolectric.buildActivity(AiSettingsActivity::class.java,
            Intent(app, AiSettingsActivity::class.java).putExtra("type_key", 1)).setup().get()
        // The account is removed first, so the pre-changed broadcast names an account that is no
        // longer present.
        AccountManager.get(app).removeAccountExplicitly(account)
        // Update type 1 for the removed app account is the case expected to enqueue
        // DeleteAccountWork.
        send("android.accounts.LOGIN_ACCOUNTS_PRE_CHANGED", account, 1)
        // Exactly one delete work is expected, and it must have succeeded.
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), works(AccountBroadcastReceiver.DeleteAccountWork::class.java))
        // Idles again, so main-thread effects of the finished work, such as closing pages, run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(AiGalleryUtil.hasUseAccess())
        assertEquals(0, images())
        assertTrue(page.isFinishing)
    }

    /** A switch (an account still signed in) keeps the tables; only access and settings go. */
    @Test fun remainingAccountKeepsTables() {
        // Called directly while the account is still signed in.
        AccountChangeUtils.deleteAccount()
        assertFalse(AiGalleryUtil.hasUseAccess())
        // The row inserted in setup survives.
        assertEquals(1, images())
    }

    @Test fun onlyRemovalDeletesAndOnlyAdditionAdds() {
        // An account of another type with update type 1 must not enqueue deletion.
        send("android.accounts.LOGIN_ACCOUNTS_PRE_CHANGED", Account("x", "com.other"), 1)
        // The app's own account with update type 2 on the pre-changed broadcast must not delete
        // either.
        send("android.accounts.LOGIN_ACCOUNTS_PRE_CHANGED", account, 2)
        // Only the post-changed broadcast with type 2 should enqueue AddAccountWork.
        send("android.accounts.LOGIN_ACCOUNTS_POST_CHANGED", account, 2)
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), works(AccountBroadcastReceiver.AddAccountWork::class.java))
        // An empty list means none of the three broadcasts enqueued a DeleteAccountWork.
        assertEquals(emptyList<WorkInfo.State>(), works(AccountBroadcastReceiver.DeleteAccountWork::class.java))
        assertTrue(AiGalleryUtil.hasUseAccess())
    }

    /** A signed-out account's token comes back as none (the authenticator refuses it twice). */
    @Test fun tokenOfARemovedAccountIsNone() {
        AccountManager.get(app).removeAccountExplicitly(account)
        // Asks for the ai_sid token of the account just removed, and the result must be null.
        assertNull(RequestEnvCaChe.getExtTokenForSID(app, account, "ai_sid"))
    }
}

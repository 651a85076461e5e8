/*
 * Tests the privacy settings page. Before each test it grants consent and network access and
 * clears all AI data. It then stores one PersonImage, one CreationRecord and one backup row each
 * under the ai_image paths "1" and "2", initializes PushManager and counts EXIT_PAGE local
 * broadcasts in exits. revoke taps delete, checks that the confirm button stays disabled for the
 * 10 s countdown, confirms and waits for a given condition. A successful revoke must clear all of
 * this; a failed one must keep it. The @After unregisters push and clears GalleryEntityManager's
 * singleton for the next test.
 */
package com.xiaomi.hyper.aiphoto.jobs

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.widget.Button
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.Preference
import com.miui.gallery.push.PushManager
import com.miui.gallery.util.AiPhotoPreferences
import com.xiaomi.hyper.aiphoto.ai.bean.CreationRecord
import com.xiaomi.hyper.aiphoto.ai.bean.PersonImage
import com.xiaomi.hyper.aiphoto.ai.settings.AiSettingsActivity
import com.xiaomi.hyper.aiphoto.ai.settings.PrivacySettingsFragment
import com.xiaomi.hyper.aiphoto.ai.utils.AiAgreement
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.hyper.aiphoto.dao.GalleryEntityManager
import com.xiaomi.hyper.aiphoto.provider.GalleryContract
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.ServiceStandIn
import standin.StandIns
import java.time.Duration

/** J17: privacy settings (type 2): the policy link, and revoking consent through its 10 s countdown. */
@RunWith(RobolectricTestRunner::class)
class J17PrivacyTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backup = GalleryContract.AUTHORITY_URI.buildUpon().appendPath("ai_image").build()
    /**
     * Counts EXIT_PAGE broadcasts; a successful revoke must send exactly one.
     */
    private var exits = 0

    @Before fun signedInWithData() {
        StandIns.start(app)
        AiPhotoPreferences.CTA.setCanConnectNetwork(true)
        AiGalleryUtil.conferUseAccess()
        // Clears data from earlier tests so the emptiness and size checks count only what is
        // inserted here.
        com.xiaomi.hyper.aiphoto.ai.utils.AiImageDBHelper.forceDeleteAllAIData()
        GalleryEntityManager.getInstance().insert(PersonImage("train-1", "people-1", "Ann"))
        GalleryEntityManager.getInstance().insert(CreationRecord("c-1", "train-1", "s", "t", 0, "", "t-1", 0))
        // Path "1" holds image backups keyed by image_token, "2" creation backups keyed by
        // creation_id; backups(kind) counts rows under the same paths.
        app.contentResolver.insert(Uri.withAppendedPath(backup, "1"), ContentValues().apply { put("image_token", "train-1") })
        app.contentResolver.insert(Uri.withAppendedPath(backup, "2"), ContentValues().apply { put("creation_id", "c-1") })
        PushManager.init(app, null)
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) { exits++ }
        }, IntentFilter("com.ai.photo.action.EXIT_PAGE"))
    }

    @After fun resetSingleton() {
        PushManager.unRegister()
        // Sets the static "instance" field to null by reflection (a null receiver for a static
        // field) so the next test builds a fresh manager.
        GalleryEntityManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun openPrivacy(): Pair<AiSettingsActivity, PrivacySettingsFragment> {
        val intent = Intent(app, AiSettingsActivity::class.java).putExtra("type_key", AiSettingsActivity.TYPE_PRIVACY)
        val activity = Robolectric.buildActivity(AiSettingsActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity to activity.supportFragmentManager.findFragmentByTag("PrivacySettingsFragment") as PrivacySettingsFragment
    }

    /** Taps "delete privacy", waits out the countdown and confirms; returns once [done] holds. */
    private fun revoke(fragment: PrivacySettingsFragment, done: () -> Boolean) {
        fragment.findPreference<Preference>("delete_privacy")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // button1 is the dialog's positive button.
        val confirm = ShadowDialog.getLatestDialog().findViewById<Button>(android.R.id.button1)
        // Disabled at 0 s and still after nine one-second steps (9 s); only the tenth step, at 10
        // s, enables it.
        assertFalse(confirm.isEnabled)
        repeat(9) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        assertFalse(confirm.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(confirm.isEnabled)
        confirm.performClick()
        // Waits for done with explicit limits rather than runUntil's defaults.
        runUntil(10_000, Duration.ofMillis(100), done)
    }

    /**
     * !! fails if the provider returns no cursor; use closes the cursor after counting.
     */
    private fun backups(kind: String) = app.contentResolver.query(Uri.withAppendedPath(backup, kind), null, null, null, null)!!.use { it.count }

    @Test fun revokeDeletesAllAiDataAndExitsPages() {
        val (activity, fragment) = openPrivacy()
        fragment.findPreference<Preference>("privacy")!!.performClick()
        // The privacy entry starts an intent whose data matches AiAgreement.privacyIntent's.
        assertEquals(AiAgreement.privacyIntent.data, shadowOf(app).nextStartedActivity.data)

        revoke(fragment) { activity.isFinishing }
        assertTrue(activity.isFinishing)
        assertEquals(1, exits)
        assertFalse(AiGalleryUtil.hasUseAccess())
        assertFalse(AiPhotoPreferences.CTA.canConnectNetwork())
        assertTrue(GalleryEntityManager.getInstance().query(PersonImage::class.java, null, null).isEmpty())
        assertTrue(GalleryEntityManager.getInstance().query(CreationRecord::class.java, null, null).isEmpty())
        assertEquals(0, backups("1"))
        assertEquals(0, backups("2"))
    }

    @Test fun failedRevokeToastsAndKeepsData() {
        val (activity, fragment) = openPrivacy()
        // Set after the page opens, so only the revoke request goes to an address with nothing
        // expected to answer.
        System.setProperty(ServiceStandIn.URL_PROPERTY, "http://127.0.0.1:1")
        revoke(fragment) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Could not revoke consent. Try again later.", ShadowToast.getTextOfLatestToast())
        // No progress dialog may still be showing after the failure.
        assertFalse(ShadowDialog.getShownDialogs().any { it is miuix.appcompat.app.ProgressDialog && it.isShowing })
        assertFalse(activity.isFinishing)
        assertEquals(0, exits)
        assertTrue(AiGalleryUtil.hasUseAccess())
        // The one PersonImage inserted in setup is still there.
        assertEquals(1, GalleryEntityManager.getInstance().query(PersonImage::class.java, null, null).size)
    }
}

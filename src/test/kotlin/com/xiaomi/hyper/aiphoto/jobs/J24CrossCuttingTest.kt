/*
 * Covers four behaviours that span the app: the multi-window tip on the access page, the charge
 * notice on the settings page, runtime permission requests through RequestPermissionManager, and
 * the forced-update dialog at launch. The update agent's answer is set per test and put back to no
 * update afterwards. idle() advances the main looper by 100 ms so dialogs and delayed posts
 * settle. Dialogs are read through ShadowDialog's latest dialog, and permission answers are fed
 * back through reply in the form the system delivers them.
 */
package com.xiaomi.hyper.aiphoto.jobs

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.market.sdk.UpdateInfo
import com.market.sdk.XiaomiUpdateAgent
import com.xiaomi.hyper.aiphoto.MainActivity
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.activity.AiAccessActivity
import com.xiaomi.hyper.aiphoto.ai.settings.AiSettingsActivity
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.hyper.aiphoto.permission.RequestPermissionManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import standin.StandIns
import java.time.Duration

/** J24: multi-window tip, charge notice once, runtime permission requests, forced update. */
@RunWith(RobolectricTestRunner::class)
class J24CrossCuttingTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        StandIns.start(app)
    }

    @After fun tearDown() {
        // Puts the answer back to no update, so a later launch does not meet the update answers
        // set by these tests.
        XiaomiUpdateAgent.setAnswer(XiaomiUpdateAgent.STATUS_NO_UPDATE, null)
    }

    /**
     * Advances the looper clock by 100 ms instead of only running tasks already due, so posts
     * delayed within that window also run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Returns null unless the latest dialog is an AlertDialog that is still showing. A dismissed
     * dialog therefore reads as null, which is how the once-only checks work.
     */
    private fun dialogMessage(): String? =
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
            ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * A settings page of type 1, the page on which the charge notice is checked.
     */
    private fun settingsPage() = Robolectric.buildActivity(
        AiSettingsActivity::class.java, Intent(app, AiSettingsActivity::class.java).putExtra("type_key", 1)
    ).setup().get()

    @Test fun multiWindowShowsTheTipAndItsBackCloses() {
        AiGalleryUtil.conferUseAccess()
        val page = Robolectric.buildActivity(AiAccessActivity::class.java).setup().get()
        // Before multi-window mode the tip is not in the window at all, not merely hidden.
        assertEquals(null, page.window.decorView.findViewById<View>(R.id.guide_title))
        shadowOf(page).setInMultiWindowMode(true)
        // The shadow flag makes isInMultiWindowMode report the mode, and the callback is invoked
        // with the same value so the page reacts to it.
        page.onMultiWindowModeChanged(true, page.resources.configuration)
        // The tip's root is the parent of its title, and the checks read that root's visibility.
        val tip = page.window.decorView.findViewById<View>(R.id.guide_title).parent as View
        assertEquals(View.VISIBLE, tip.visibility)
        shadowOf(page).setInMultiWindowMode(false)
        page.onMultiWindowModeChanged(false, page.resources.configuration)
        // Leaving multi-window mode hides the tip but keeps it in the window.
        assertEquals(View.GONE, tip.visibility)
        shadowOf(page).setInMultiWindowMode(true)
        page.onMultiWindowModeChanged(true, page.resources.configuration)
        // The back image inside the tip, shown again after re-entering multi-window mode, must
        // finish the page.
        tip.findViewById<View>(R.id.back_image).performClick()
        assertTrue(page.isFinishing)
    }

    @Test fun chargeNoticeShowsOnce() {
        settingsPage()
        // The notice shows on the first settings page.
        assertEquals(app.getString(R.string.ai_charge_notice_msg), dialogMessage())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // After confirming, no alert is still showing.
        assertEquals(null, dialogMessage())
        settingsPage()
        // A second page shows no notice, so the confirmation was remembered.
        assertEquals(null, dialogMessage())
    }

    /** Answers [request] as the system does (which also lets the page ask again). */
    private fun reply(page: Activity, request: ShadowActivity.PermissionsRequest, result: Int) {
        // Dispatches the result under the key Activity uses for permission requests. It passes the
        // requested names and a result array of the same length, filled with result. For example,
        // one permission granted gives IntArray(1) holding 0.
        shadowOf(page).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { result }))
        idle()
    }

    @Test fun notificationPermissionIsRequestedAndAnswered() {
        // Both permissions are denied up front, so each check below has to ask.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA)
        AiGalleryUtil.conferUseAccess()
        val page = Robolectric.buildActivity(AiAccessActivity::class.java).setup().get()
        var answer: Pair<Array<out String>, IntArray>? = null
        val callback = object : RequestPermissionManager.IRequestPermissionResult {
            override fun onResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
                answer = permissions to grantResults
            }
        }
        // false means the permission is missing and a request was started, and the callback gets
        // the answer later.
        assertFalse(RequestPermissionManager.getInstance().hasPostNotificationPermission(page, callback))
        idle()
        val request = shadowOf(page).lastRequestedPermission
        // Only the notification permission is asked for, not CAMERA.
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
        // Grants it on the application too, so the later check finds it held.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        reply(page, request, PackageManager.PERMISSION_GRANTED)
        // The first callback received the notification permission with a grant.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, answer!!.first[0])
        assertEquals(PackageManager.PERMISSION_GRANTED, answer!!.second[0])
        // granted now: nothing more to ask
        assertTrue(RequestPermissionManager.getInstance().hasPostNotificationPermission(page, callback))
        // a second request on the same page asks for its own list and answers its own callback
        var second: Array<out String>? = null
        // requestPermission returns false while CAMERA is missing and starts its own request. The
        // null argument is passed as it stands.
        assertFalse(RequestPermissionManager.getInstance().requestPermission(page, listOf(Manifest.permission.CAMERA), null,
            object : RequestPermissionManager.IRequestPermissionResult {
                override fun onResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
                    second = permissions
                }
            }))
        idle()
        val again = shadowOf(page).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), again.requestedPermissions)
        reply(page, again, PackageManager.PERMISSION_DENIED)
        // The second callback received the CAMERA list and not the first request's list.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), second)
    }

    private fun launch(): MainActivity {
        // Answers the first activity MainActivity started for a result with -1, which is
        // Activity.RESULT_OK, and then idles.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, -1, null)
        idle()
        return main
    }

    @Test fun forcedUpdateDialogSendsToTheStoreAndCloses() {
        // Version code 2000 must bring up the forced dialog, while 1999 in the next test must not.
        XiaomiUpdateAgent.setAnswer(XiaomiUpdateAgent.STATUS_UPDATE, UpdateInfo(2000))
        val main = launch()
        assertEquals(app.getString(R.string.ai_force_update_dialog_msg), dialogMessage())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The positive button starts a VIEW intent for this package's store page.
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("http://app.mi.com/details?id=com.xiaomi.hyper.aiphoto", store.dataString)
        // The launch page finishes after sending the user to the store.
        assertTrue(main.isFinishing)
    }

    @Test fun anUpdateBelowTheForcedVersionLetsTheLaunchGoOn() {
        XiaomiUpdateAgent.setAnswer(XiaomiUpdateAgent.STATUS_UPDATE, UpdateInfo(1999))
        launch()
        // An extra idle for anything the launch posts after the update answer.
        idle()
        assertNotEquals(app.getString(R.string.ai_force_update_dialog_msg), dialogMessage())
        // Without the forced dialog the launch goes on to the access page.
        assertEquals(AiAccessActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }
}

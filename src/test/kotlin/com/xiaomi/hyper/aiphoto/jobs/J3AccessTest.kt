/*
 * Opens AiAccessActivity under Robolectric and checks its privacy dialog, the no-access dialog
 * that follows when the service refuses access, the offline toast, and the try button.
 * dialogMessage reads the message of the latest AlertDialog only while it is showing. tap clicks
 * one of that dialog's buttons and then idles the main looper, so the click's effects land before
 * the next assertion.
 */
package com.xiaomi.hyper.aiphoto.jobs

import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.miui.gallery.util.AiPhotoPreferences
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.activity.AiAccessActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiPersonAlbumActivity
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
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
import standin.StandIns

/** J3: the access page's privacy dialog, the access check the service refuses, and the try button. */
@RunWith(RobolectricTestRunner::class)
class J3AccessTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        StandIns.start(app)
    }


    /**
     * Returns null when no AlertDialog has been shown or the latest one has been dismissed, which
     * lets a test assert that no dialog is up.
     */
    private fun dialogMessage(): String? =
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
            ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun tap(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        // Idling runs the work the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun openAccessPage() = Robolectric.buildActivity(AiAccessActivity::class.java).setup().get()

    @Test fun agreeingOnTheAccessPageEndsAtTheNoAccessDialog() {
        AiPhotoPreferences.CTA.setCanConnectNetwork(true)
        val page = openAccessPage()
        // The privacy message is expected to be formatted with "1" and "2" as its two arguments.
        assertEquals(app.getString(R.string.ai_image_privacy_message_cn, "1", "2"), dialogMessage())
        tap(DialogInterface.BUTTON_POSITIVE)
        // The access check answers asynchronously; the wait ends once the no-access message
        // replaces the privacy one, and access stays ungranted.
        awaitTicking { dialogMessage() == app.getString(R.string.ai_no_access_message) }
        assertFalse(AiGalleryUtil.hasUseAccess())
        // Confirming the no-access dialog finishes the page.
        tap(DialogInterface.BUTTON_POSITIVE)
        assertTrue(page.isFinishing)
    }

    @Test fun exitOnThePrivacyDialogCloses() {
        val page = openAccessPage()
        tap(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(page.isFinishing)
    }

    @Test fun offlineAgreeOnlyToasts() {
        AiPhotoPreferences.CTA.setCanConnectNetwork(true)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // With a null active network the page counts as offline.
        shadowOf(cm).setActiveNetworkInfo(null)
        val page = openAccessPage()
        tap(DialogInterface.BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.ai_no_net_toast), ShadowToast.getTextOfLatestToast())
        // When offline, agreeing only shows a toast and keeps the page open.
        assertFalse(page.isFinishing)
    }

    @Test fun tryButtonShowsThePriceAndWithAccessGoesOn() {
        AiPhotoPreferences.CTA.setCanConnectNetwork(true)
        AiGalleryUtil.conferUseAccess()
        val page = openAccessPage()
        // Because access is already conferred, no dialog is shown.
        assertEquals(null, dialogMessage())
        val button = page.findViewById<TextView>(R.id.go_try)
        // The quantity 2 and the price "9.9" give the label the button is expected to show once
        // its price has loaded.
        val price = app.resources.getQuantityString(R.plurals.ai_image_experice_btn_text, 2, "9.9")
        awaitTicking { button.text.toString() == price }
        button.performClick()
        var next: String? = null
        // With access, a click on the try button goes on to the person album, and the page
        // finishes afterwards.
        awaitTicking { next = shadowOf(app).nextStartedActivity?.component?.className; next != null }
        assertEquals(AiPersonAlbumActivity::class.java.name, next)
        awaitTicking { page.isFinishing }
    }
}

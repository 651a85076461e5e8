/*
 * Drives the select page's pay check. Each test opens the select page for one album from
 * GalleryStandIn and waits for its photo list to finish. It then starts creation and either pays
 * through the payment activity or confirms a right already paid. The service handle kept from
 * setUp lets a test mark the right paid before the page opens or while the payment page is out.
 * That choice decides whether the run ends in the pay-fail toast or in the progress page carrying
 * the right id. goPay must follow createFromSelectPage, since only creation raises the confirm-pay
 * dialog it taps.
 */
package com.xiaomi.hyper.aiphoto.jobs

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.elrerel.sdk.app.MibiTransitionActivity
import com.miui.gallery.util.AiPhotoPreferences
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.activity.AiImageProgressActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiSelectPhotoActivity
import com.xiaomi.hyper.aiphoto.ai.fragment.AiSelectPhotoFragment
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiSelectPhotoViewModel.SelectState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.GalleryStandIn
import standin.StandIns

/** J6: no right, the confirm-pay dialog, the order and the payment app (absent): pay failed. */
@RunWith(RobolectricTestRunner::class)
class J6PayTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set anew before each test by startJobStandIns, which also deletes all stored AI data, so
     * images from earlier tests in the same JVM do not carry over.
     */
    private lateinit var service: standin.ServiceStandIn

    @Before fun setUp() {
        service = startJobStandIns()
    }

    /** The select page for Bob's album, its list done, then "create": the pay check starts. */
    private fun createFromSelectPage(): AiSelectPhotoActivity {
        val bob = GalleryStandIn.albums().first { it.name == "Bob" }
        val activity = Robolectric.buildActivity(AiSelectPhotoActivity::class.java, Intent(app, AiSelectPhotoActivity::class.java)
            .putExtra("from_album", true).putExtra("album_name", bob.name).putExtra("enter_source", "test")
            .putExtra("server_id_of_album", bob.id.toString()).putExtra("local_id_of_album", bob.id.toString())).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentByTag("AiSelect") as AiSelectPhotoFragment
        // 4 photos: the list runs out below 25
        runUntil { fragment.mViewModel.selectState.replayCache.lastOrNull() == SelectState.SELECT_LIST_FINISH }
        // Because the list stops short of what the page wants, it toasts that photos must be
        // picked by hand; the test checks that toast before asking for creation.
        assertTrue(toasted(R.string.ai_select_photo_need_select_manual))
        // Creation is what starts the right check: with no paid right the confirm-pay dialog
        // appears, while a paid right brings the has-right dialog instead.
        fragment.readyToCreateAiImage()
        return activity
    }

    /** Taps "pay" in the confirm-pay dialog; the payment page is started for result 424. */
    private fun goPay(activity: AiSelectPhotoActivity): Intent {
        tapDialogButton(R.string.ai_go_pay)
        // Peeking leaves the record in place while polling, so the next line can still take it.
        runUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val pay = shadowOf(activity).nextStartedActivityForResult
        assertEquals(424, pay.requestCode)
        assertEquals(MibiTransitionActivity::class.java.name, pay.intent.component!!.className)
        return pay.intent
    }

    /** The progress page (creation) started with the product's right. */
    private fun assertCreationStarted() {
        // Kept across rounds because each nextStartedActivity call consumes one entry: the last
        // non-null intent is remembered until it is the progress page's.
        var next: Intent? = null
        // the payment page, when it was started, comes first
        runUntil { next = shadowOf(app).nextStartedActivity ?: next; next?.component?.className == AiImageProgressActivity::class.java.name }
        assertEquals("right-ai-image", next!!.getStringExtra("rightId"))
    }

    @Test fun unpaidOrderEndsInThePayFailToast() {
        val activity = createFromSelectPage()
        val pay = goPay(activity)
        // the payment page answers; its answer goes back to the select page
        val mibi = Robolectric.buildActivity(MibiTransitionActivity::class.java, pay).setup().get()
        // The result code and data the payment activity set for itself are handed back unchanged,
        // as if it had finished over the select page.
        shadowOf(activity).receiveResult(pay, shadowOf(mibi).resultCode, shadowOf(mibi).resultIntent)
        runUntil { toasted(R.string.pay_fail) }
    }

    @Test fun paidOrderPassesTheCheckAndCreationContinues() {
        val activity = createFromSelectPage()
        val pay = goPay(activity)
        // Marked paid while the payment page is out, so the re-check that follows RESULT_OK finds
        // the right.
        service.markRightPaid("10001", "sku-ai-image-1")
        shadowOf(activity).receiveResult(pay, android.app.Activity.RESULT_OK, null)
        assertCreationStarted()
    }

    @Test fun aRightAlreadyPaidIsConfirmedAndCreationContinues() {
        // Paid before the select page opens, so creation shows the has-right dialog rather than
        // the confirm-pay one.
        service.markRightPaid("10001", "sku-ai-image-1")
        createFromSelectPage()
        tapDialogButton(R.string.ai_has_right_dialog_btn_text)
        assertCreationStarted()
    }
}

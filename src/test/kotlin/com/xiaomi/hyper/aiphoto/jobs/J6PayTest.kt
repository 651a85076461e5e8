package com.xiaomi.hyper.aiphoto.jobs

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.elrerel.sdk.app.MibiTransitionActivity
import com.miui.gallery.util.AiPhotoPreferences
import com.xiaomi.hyper.aiphoto.R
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

    @Before fun setUp() {
        startJobStandIns()
    }

    @Test fun unpaidOrderEndsInThePayFailToast() {
        val bob = GalleryStandIn.albums().first { it.name == "Bob" }
        val activity = Robolectric.buildActivity(AiSelectPhotoActivity::class.java, Intent(app, AiSelectPhotoActivity::class.java)
            .putExtra("from_album", true).putExtra("album_name", bob.name).putExtra("enter_source", "test")
            .putExtra("server_id_of_album", bob.id.toString()).putExtra("local_id_of_album", bob.id.toString())).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentByTag("AiSelect") as AiSelectPhotoFragment
        // 4 photos: the list runs out below 25
        runUntil { fragment.mViewModel.selectState.replayCache.lastOrNull() == SelectState.SELECT_LIST_FINISH }
        assertTrue(toasted(R.string.ai_select_photo_need_select_manual))

        fragment.readyToCreateAiImage()
        tapDialogButton(R.string.ai_go_pay)
        runUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val pay = shadowOf(activity).nextStartedActivityForResult
        assertEquals(424, pay.requestCode)
        assertEquals(MibiTransitionActivity::class.java.name, pay.intent.component!!.className)
        // the payment page answers; its answer goes back to the select page
        val mibi = Robolectric.buildActivity(MibiTransitionActivity::class.java, pay.intent).setup().get()
        shadowOf(activity).receiveResult(pay.intent, shadowOf(mibi).resultCode, shadowOf(mibi).resultIntent)
        runUntil { toasted(R.string.pay_fail) }
    }
}

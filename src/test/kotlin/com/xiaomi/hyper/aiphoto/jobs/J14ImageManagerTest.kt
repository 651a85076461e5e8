/*
 * Tests the image manager page for one person image. open stores a PersonImage under a train id
 * with the given media ids and clears the process-wide finish flag. It then starts
 * AiImageManagerActivity and waits until the fragment's view model has a useImageList. Deleting
 * goes through readyToDeleteImage and a confirm dialog, after which the toast and whether the page
 * finishes are checked. Updating goes through the next_step button, the unpaid notice and
 * AiSelectPhotoActivity. The cases cover an image the service holds (Trained.image()), one it does
 * not ("train-7"), an unreachable service and one that never answers.
 */
package com.xiaomi.hyper.aiphoto.jobs

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.miui.gallery.util.AiPhotoPreferences
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.activity.AiImageManagerActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiSelectPhotoActivity
import com.xiaomi.hyper.aiphoto.ai.bean.AiSelectItem
import com.xiaomi.hyper.aiphoto.ai.bean.AiSelectPhotoItem
import com.xiaomi.hyper.aiphoto.ai.bean.PersonImage
import com.xiaomi.hyper.aiphoto.ai.fragment.AiImageManagerFragment
import com.xiaomi.hyper.aiphoto.ai.fragment.AiSelectPhotoFragment
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageDBHelper
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiSelectPhotoViewModel.SelectState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import standin.GalleryStandIn
import standin.StandIns

/** J14: an image the service no longer holds: its local photos, then delete → invalid. */
@RunWith(RobolectricTestRunner::class)
class J14ImageManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        startJobStandIns()
    }

    /**
     * The default "train-7" is an id the service does not hold; the name "Bob" is what the
     * invalid-image toast is formatted with.
     */
    private fun open(mediaIds: String, trainId: String = "train-7"): AiImageManagerFragment {
        AiImageDBHelper.insertPersonImage(PersonImage().apply {
            imageToken = trainId; imagePeopleName = "Bob"; avatarName = ""; peopleId = "2,2"; status = 5; this.mediaIds = mediaIds
        })
        // an upload finished in an earlier test closes the next manager page (a process-wide flag)
        com.xiaomi.hyper.aiphoto.ai.utils.AiGlobalHelper.resetFinishState()
        val activity = Robolectric.buildActivity(AiImageManagerActivity::class.java,
            Intent(app, AiImageManagerActivity::class.java).putExtra("trainId", trainId)).setup().get()
        // first() throws if the activity added no AiImageManagerFragment.
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<AiImageManagerFragment>().first()
        // Callers read useImageList.value!! afterwards, which this wait makes non-null.
        runUntil { fragment.mViewModel.useImageList.value != null }
        return fragment
    }

    @Test fun showsTheLocalPhotosAndDeletingAnUnknownImageSaysInvalid() {
        val ids = GalleryStandIn.albums().first { it.name == "Bob" }.photos.map { it.id }
        // The album's photo ids, joined with commas, become the image's mediaIds.
        val fragment = open(ids.joinToString(","))
        val items = fragment.mViewModel.useImageList.value!!
        // Each stored media id must yield one AiSelectPhotoItem.
        assertEquals(ids.size, items.filterIsInstance<AiSelectPhotoItem>().size)

        fragment.mViewModel.readyToDeleteImage(fragment.requireActivity())
        tapDialogButton(R.string.ai_confirm)
        runUntil { org.robolectric.shadows.ShadowToast.shownToastCount() > 0 }
        // The service does not hold "train-7", so the delete ends in the invalid-image message
        // with "Bob" filled in.
        assertEquals(app.getString(R.string.ai_image_invalid).format("Bob"), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    @Test fun deletingATrainedImageToastsAndClosesThePage() {
        // A train id the service holds, with no local media ids.
        val trainId = Trained.image().aiImageToken
        val fragment = open("", trainId)
        fragment.mViewModel.readyToDeleteImage(fragment.requireActivity())
        tapDialogButton(R.string.ai_confirm)
        runUntil { fragment.requireActivity().isFinishing }
        assertTrue(toasted(R.string.ai_delete_image_success))
    }

    @Test fun deletingWhileTheServiceIsUnreachableToastsTheFailure() {
        val fragment = open("")
        // Inside this block the service cannot be reached, so the delete fails, a toast says so
        // and the page stays open.
        withoutService {
            fragment.mViewModel.readyToDeleteImage(fragment.requireActivity())
            tapDialogButton(R.string.ai_confirm)
            runUntil { toasted(R.string.ai_delete_image_fail) }
            assertFalse(fragment.requireActivity().isFinishing)
        }
    }

    /**
     * Binds a free local port; use closes the socket when the test ends.
     */
    @Test fun deleteTappedBeforeTheImageIsLoadedIsIgnored() = java.net.ServerSocket(0).use { silent ->
        // a service that takes the page's first request and never answers: the image stays unloaded
        withoutService(silent.localPort) {
            com.xiaomi.hyper.aiphoto.ai.utils.AiGlobalHelper.resetFinishState()
            // No PersonImage is stored and open is not used, because open would wait for a list
            // that never loads here.
            val activity = Robolectric.buildActivity(AiImageManagerActivity::class.java,
                Intent(app, AiImageManagerActivity::class.java).putExtra("trainId", "train-7")).setup().get()
            val fragment = activity.supportFragmentManager.fragments.filterIsInstance<AiImageManagerFragment>().first()
            fragment.mViewModel.readyToDeleteImage(activity)
            // Runs the main looper's pending tasks so that any dialog the call posted would now be
            // shown.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
            // No confirm-delete dialog appears while the image is unloaded.
            assertEquals(null, dialog(R.string.ai_confirm_delete_image_title))
        }
    }

    @Test fun noPhotosAndNoServiceAnswerShowTheNoNetworkPlaceholder() {
        val items = open("").mViewModel.useImageList.value!!
        // drop(1) skips the first item; the only item after it must be of type 5.
        assertEquals(listOf(5), items.drop(1).map { (it as AiSelectItem).type })
    }

    @Test fun updatingATrainedImageGoesThroughThePayNoticeToTheSelectPageInUpdateMode() {
        val trainId = Trained.image().aiImageToken
        com.xiaomi.hyper.aiphoto.util.UpgradeHelper.init(app) // what the app's start does once consent is given
        val fragment = open("", trainId)
        // Items after the first show that the service's photos loaded.
        assertTrue(fragment.mViewModel.useImageList.value!!.drop(1).isNotEmpty())
        fragment.requireView().findViewById<android.view.View>(R.id.next_step).performClick()
        tapDialogButton(R.string.ai_go_to_select_photo) // unpaid: the pay-later notice
        val shadow = org.robolectric.Shadows.shadowOf(fragment.requireActivity())
        // peek waits without consuming; nextStartedActivity then takes the intent.
        runUntil { shadow.peekNextStartedActivity() != null }
        val next = shadow.nextStartedActivity
        assertEquals(AiSelectPhotoActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("update_person_image", false))
        assertEquals(trainId, next.getStringExtra("trainId"))
        // the select page shows the photos the service holds, ready to update
        val select = Robolectric.buildActivity(AiSelectPhotoActivity::class.java, next).setup().get()
        val page = select.supportFragmentManager.findFragmentByTag("AiSelect") as AiSelectPhotoFragment
        // The last replayed value of selectState must reach COMPLETE before the selection is
        // counted.
        runUntil { page.mViewModel.selectState.replayCache.lastOrNull() == SelectState.COMPLETE }
        assertEquals(1, page.mViewModel.getSelectPhotoCount()) // Trained uploads one photo
    }

    @Test fun updatingAnImageTheServiceNoLongerHoldsSaysInvalidAndStays() {
        com.xiaomi.hyper.aiphoto.util.UpgradeHelper.init(app)
        val fragment = open("")
        fragment.requireView().findViewById<android.view.View>(R.id.next_step).performClick()
        val invalid = app.getString(R.string.ai_image_invalid).format("Bob")
        runUntil { org.robolectric.shadows.ShadowToast.showedToast(invalid) }
        // The loading dialog was created (!! fails otherwise) and is no longer showing.
        assertFalse(fragment.mLoadingDialog!!.isShowing)
        // No activity was started, so the page stayed.
        assertEquals(null, org.robolectric.Shadows.shadowOf(fragment.requireActivity()).nextStartedActivity)
    }
}

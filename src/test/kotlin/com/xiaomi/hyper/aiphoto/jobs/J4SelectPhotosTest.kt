/*
 * Exercises photo selection. The guide page hands off to the gallery picker, the picker's result
 * opens AiSelectPhotoActivity, and that page's fragment selects photos automatically and then
 * checks the paid right before starting the progress page. state() reads the latest selectState
 * from the view model's replay cache, and tests wait on it with runUntil. holdSelection can hold
 * selection at a fixed point by blocking each cluster query on a semaphore until the test releases
 * a permit. setUp starts the job services through startJobStandIns and clears any picks left on
 * GalleryPickerStandIn.
 */
package com.xiaomi.hyper.aiphoto.jobs

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.miui.gallery.util.AiPhotoPreferences
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.activity.AiImageProgressActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiSelectPhotoActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiSelectPhotoGuideActivity
import com.xiaomi.hyper.aiphoto.ai.fragment.AiSelectPhotoFragment
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.GalleryPickerStandIn
import standin.GalleryStandIn
import standin.ServiceStandIn
import standin.StandIns
import java.time.Duration
import java.util.concurrent.Semaphore

/** J4: the guide page, the picker, automatic selection and the way on to the pay check. */
@RunWith(RobolectricTestRunner::class)
class J4SelectPhotosTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Assigned in setUp; tests use it to mark a right as paid.
     */
    private lateinit var service: ServiceStandIn

    @Before fun setUp() {
        service = startJobStandIns()
        // picks lives on the class, so clearing it keeps the ids set by
        // manualPicksPassTheSameRules from carrying into later tests.
        GalleryPickerStandIn.picks = null
    }

    private fun openSelectPage(intent: Intent): AiSelectPhotoFragment {
        val activity = Robolectric.buildActivity(AiSelectPhotoActivity::class.java, intent).setup().get()
        // The cast succeeds only if the fragment registered under the tag "AiSelect" is an
        // AiSelectPhotoFragment.
        return activity.supportFragmentManager.findFragmentByTag("AiSelect") as AiSelectPhotoFragment
    }

    /**
     * Opens the select page on one album and passes the album id as both the server id and the
     * local id.
     */
    private fun albumIntent(album: GalleryStandIn.Album) = Intent(app, AiSelectPhotoActivity::class.java)
        .putExtra("from_album", true).putExtra("album_name", album.name)
        .putExtra("server_id_of_album", album.id.toString()).putExtra("local_id_of_album", album.id.toString())
        .putExtra("enter_source", "test")

    /**
     * Returns the last emitted state, or null if nothing has been emitted yet.
     */
    private fun AiSelectPhotoFragment.state() = mViewModel.selectState.replayCache.lastOrNull()


    @Test fun guideToPickerToSelectionToPayCheckToProgress() {
        val guide = Robolectric.buildActivity(AiSelectPhotoGuideActivity::class.java,
            Intent(app, AiSelectPhotoGuideActivity::class.java).putExtra("enter_source", "test")
                .putExtra("extra_picker_done_target_page_action", "com.miui.gallery.action.AI_SELECT_PHOTO")).setup().get()
        guide.findViewById<android.view.View>(R.id.select_photo).performClick()
        val pick = shadowOf(guide).nextStartedActivity
        assertEquals("com.miui.gallery", pick.`package`)
        // The picker is asked for at least 25 and at most 35 photos.
        assertEquals(25, pick.getIntExtra("pick-lower-bound", 0))
        assertEquals(35, pick.getIntExtra("pick-upper-bound", 0))
        assertTrue(guide.isFinishing)
        // the picker answers by starting the select page with the ids picked
        val picker = Robolectric.buildActivity(GalleryPickerStandIn::class.java, pick).setup().get()
        val done = shadowOf(picker).nextStartedActivity
        // Resolving the done intent through the package manager shows that the action the guide
        // passed leads to AiSelectPhotoActivity.
        assertTrue(app.packageManager.resolveActivity(done, 0)!!.activityInfo.name.endsWith("AiSelectPhotoActivity"))

        // setClass pins the resolved class so Robolectric can build the activity from this intent.
        val fragment = openSelectPage(done.setClass(app, AiSelectPhotoActivity::class.java))
        runUntil { fragment.state() == SelectState.COMPLETE }
        assertTrue(toasted(R.string.ai_select_photo_complete_toast))
        // Selection stops at 25, the picker's lower bound, and that count is enough to enable
        // create.
        assertEquals(25, fragment.mViewModel.getSelectPhotoCount())
        assertTrue(fragment.mCreateAiImageButton.isEnabled)

        // a paid right: the has-right dialog, then the progress page with that right
        service.markRightPaid("10001", "sku-ai-image-1")
        fragment.mCreateAiImageButton.performClick()
        tapDialogButton(R.string.ai_has_right_dialog_btn_text)
        runUntil { shadowOf(fragment.requireActivity()).peekNextStartedActivity() != null }
        val progress = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertEquals(AiImageProgressActivity::class.java.name, progress.component!!.className)
        // The progress page receives the right id and one file entry for each selected photo.
        assertEquals("right-ai-image", progress.getStringExtra("rightId"))
        assertEquals(25, progress.getStringArrayListExtra("uploadPhotoFileInfo")!!.size)
    }

    private fun alice() = GalleryStandIn.albums().first { it.name == "Alice" }

    @Test fun removingBelow25TakesCreateAwayAndTheExitDialogCloses() {
        val fragment = openSelectPage(albumIntent(alice()))
        runUntil { fragment.state() == SelectState.COMPLETE }
        // Automatic selection on this album yields 26 photos.
        assertEquals(26, fragment.mViewModel.getSelectPhotoCount())
        val photos = fragment.mViewModel.getSelectPhotoList().filterIsInstance<com.xiaomi.hyper.aiphoto.ai.bean.AiSelectPhotoItem>()
        fragment.mViewModel.removeItem(photos[0])
        // At 25 photos create stays enabled; removing one more ends in SELECT_LIST_FINISH with
        // create disabled, which makes 25 the minimum.
        runUntil { fragment.mViewModel.getSelectPhotoCount() == 25 }
        assertTrue(fragment.mCreateAiImageButton.isEnabled)
        fragment.mViewModel.removeItem(photos[1])
        runUntil { fragment.state() == SelectState.SELECT_LIST_FINISH }
        assertFalse(fragment.mCreateAiImageButton.isEnabled)

        // Finishing through the fragment shows an exit dialog instead of closing at once.
        fragment.finish()
        tapDialogButton(R.string.ai_exit)
        assertTrue(fragment.requireActivity().isFinishing)
    }

    @Test fun manualPicksPassTheSameRules() {
        // On its own, this album does not reach COMPLETE; its selection stops at
        // SELECT_LIST_FINISH.
        val fragment = openSelectPage(albumIntent(GalleryStandIn.albums().first { it.name == "Bob" }))
        runUntil { fragment.state() == SelectState.SELECT_LIST_FINISH }
        fragment.mSelectPhotoButton.performClick()
        val pick = shadowOf(fragment.requireActivity()).nextStartedActivityForResult
        // the picker hands back 3 new photos
        GalleryPickerStandIn.picks = alice().photos.take(3).map { it.id }
        val picker = Robolectric.buildActivity(GalleryPickerStandIn::class.java, Intent(pick.intent)).setup().get()
        // Feeds the picker's result code and data back to the select page as the answer to its
        // request.
        shadowOf(fragment.requireActivity()).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        runUntil { fragment.state() == SelectState.COMPLETE }
        assertEquals(7, fragment.mViewModel.getSelectPhotoCount())
        // the same picks again: none is new
        fragment.mViewModel.dealPhotoFromManualSelect(alice().photos.take(3).joinToString(",") { it.id.toString() })
        runUntil { fragment.state() == SelectState.MANUAL_SELECT_FINISH_NO_RESULT }
        assertTrue(toasted(R.string.ai_select_photo_no_result_toast))
    }

    /** Holds each candidate at its last check (its cluster query) until [gate] gives a permit. */
    private fun holdSelection(gate: Semaphore, held: (Thread) -> Unit = {}) {
        // Only queries whose last path segment is "cluster_id" are blocked; held is given the
        // blocked thread before it waits on the gate.
        GalleryStandIn.beforeQuery = { if (it.lastPathSegment == "cluster_id") { held(Thread.currentThread()); gate.acquire() } }
    }

    @Test fun selectionStillRunningAfter20sTimesOut() {
        val gate = Semaphore(0)
        holdSelection(gate)
        val fragment = openSelectPage(albumIntent(alice()))
        // Waits until a selecting thread is blocked on the gate, so the countdown runs while
        // selection cannot finish.
        runUntil { gate.hasQueuedThreads() }
        // At 19 s the state is still SELECTING; two more seconds carry the clock past the 20 s
        // limit even though each tick lands a frame late.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19))
        assertEquals(SelectState.SELECTING, fragment.state())
        // the once-a-second ticks run a frame late each
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(SelectState.TIMEOUT, fragment.state())
        assertTrue(toasted(R.string.ai_select_photo_over_time_toast))
        assertFalse(fragment.mCreateAiImageButton.isEnabled)
        // After the timeout create is disabled, but manual picking stays available.
        assertTrue(fragment.mSelectPhotoButton.isEnabled)
        // Clearing the hook and releasing a permit lets the blocked thread leave, so it does not
        // outlive the test.
        GalleryStandIn.beforeQuery = null
        gate.release()
    }

    @Test fun theExitDialogPausesSelectionAndCancelResumesIt() {
        val gate = Semaphore(0)
        var selecting: Thread? = null
        // Keeps the selecting thread so the test can later see when it has left startSelect.
        holdSelection(gate) { selecting = it }
        val fragment = openSelectPage(albumIntent(alice()))
        runUntil { gate.hasQueuedThreads() }
        // Pressing back shows the exit dialog, which pauses selection.
        fragment.requireActivity().onBackPressed()
        // paused: the countdown stands still and the photo in hand is the last one checked
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(SelectState.SELECTING, fragment.state())
        // countDownTime still reads 20 after 30 idle seconds, so the countdown is paused as well.
        assertEquals(20, fragment.mViewModel.countDownTime.replayCache.last())
        GalleryStandIn.beforeQuery = null
        gate.release()
        // Waits until no frame on the selecting thread's stack belongs to startSelect; the photo
        // that was in hand is then counted, and it is the only one.
        runUntil { selecting!!.stackTrace.none { it.methodName.startsWith("startSelect") } }
        assertEquals(1, fragment.mViewModel.getSelectPhotoCount())

        // Cancelling the exit dialog resumes selection, which completes with all 26 photos.
        tapDialogButton(R.string.ai_cancel, DialogInterface.BUTTON_NEGATIVE)
        runUntil { fragment.state() == SelectState.COMPLETE }
        assertEquals(26, fragment.mViewModel.getSelectPhotoCount())
    }

    /** The face check reads a photo already within its size cap as it is and leaves it to the caller. */
    @Test fun theFaceCheckLeavesASmallPhotoToItsCaller() {
        // PhotoFilterUtil is initialised before the face check runs.
        com.xiaomi.hyper.aiphoto.ai.utils.PhotoFilterUtil.init()
        val photo = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
        com.miui.gallery.ai.preprocess.PreProcessManager.getInstance().checkBitmap(photo, null)
        // A 64×48 bitmap is within the size cap, so checkBitmap leaves it unrecycled.
        assertFalse(photo.isRecycled)
    }
}

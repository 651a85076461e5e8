/*
 * Follows the progress page from its intent through upload, training and polling to the page it
 * ends on. progressIntent builds the intent from gallery files with SHA-256 hex digests and
 * 1-based indexes. open builds AiImageProgressActivity and returns its AiImageProgressFragment,
 * and endedWith waits for the activity to finish and checks which page it started. Tests steer the
 * outcome through the service object from startJobStandIns: they mark a right paid, make it refuse
 * upload blocks, or hold its monitor so its answers wait. Stored images are read back through
 * AiImageDBHelper to check the status each step leaves, and pauseFrames in setUp is why some
 * checks move the clock on one frame.
 */
package com.xiaomi.hyper.aiphoto.jobs

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import com.miui.gallery.util.AiPhotoPreferences
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.activity.AiCreationRecordActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiImageCreateFailActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiImageProgressActivity
import com.xiaomi.hyper.aiphoto.ai.activity.AiPersonAlbumActivity
import com.xiaomi.hyper.aiphoto.ai.bean.AiUploadBaseImageInfo
import com.xiaomi.hyper.aiphoto.ai.bean.CreationRecord
import com.xiaomi.hyper.aiphoto.ai.bean.PersonImage
import com.xiaomi.hyper.aiphoto.ai.fragment.AiImageProgressFragment
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageDBHelper
import com.xiaomi.hyper.aiphoto.ai.utils.IntentUtils
import com.xiaomi.hyper.aiphoto.ai.utils.RefreshDataCountDownTimer
import com.xiaomi.hyper.aiphoto.ai.utils.RequestUtils
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImageProgressViewModel.ImageProgressState
import com.xiaomi.hyper.aiphoto.dao.GalleryEntityManager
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
import standin.GalleryStandIn
import standin.ServiceStandIn
import standin.StandIns
import java.security.MessageDigest
import java.time.Duration

/** J5: the chosen photos zipped, uploaded block by block, trained and polled to the end. */
@RunWith(RobolectricTestRunner::class)
class J5UploadTrainTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceStandIn

    @Before fun setUp() {
        service = startJobStandIns()
        pauseFrames()
    }

    /**
     * By default uses the first 25 photos of the first album; each meta entry holds the path, the
     * length, the SHA-256 digest as lowercase hex (byte 0x0a gives "0a"), and a 1-based index.
     */
    private fun progressIntent(rightId: String, files: List<java.io.File> = GalleryStandIn.albums().first().photos.take(25).map { it.file }): Intent {
        val meta = ArrayList(files.mapIndexed { i, f ->
            AiUploadBaseImageInfo(f.absolutePath, f.length(),
                MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { b -> "%02x".format(b) }, i + 1L)
        })
        return Intent(app, AiImageProgressActivity::class.java)
            .putExtra("uploadPhotoFileInfo", ArrayList(files.map { it.absolutePath }))
            .putExtra("uploadPhotoMetaDataInfo", meta).putExtra("uploadFileName", "")
            .putExtra("album_name", "Alice").putExtra("trainId", "").putExtra("face_album_cover", files[0].absolutePath)
            .putExtra("rightId", rightId).putExtra("album_id", "1,1").putExtra("enter_source", "test")
    }

    private fun open(intent: Intent): AiImageProgressFragment {
        val activity = Robolectric.buildActivity(AiImageProgressActivity::class.java, intent).setup().get()
        // Takes the first AiImageProgressFragment among the activity's fragments.
        return activity.supportFragmentManager.fragments.filterIsInstance<AiImageProgressFragment>().first()
    }

    /** The page has finished and started [page] (or none); gives the intent that started it. */
    private fun endedWith(fragment: AiImageProgressFragment, page: Class<*>?): Intent? {
        val activity = fragment.requireActivity()
        runUntil { activity.isFinishing }
        // Compares class names; both sides are null when the page is expected to start nothing.
        return shadowOf(activity).nextStartedActivity.also { assertEquals(page?.name, it?.component?.className) }
    }

    private fun images() = AiImageDBHelper.queryPeopleImageList()

    @Test fun theTrainPollTimerFiresOnceThoughThePageIsPausedAndResumedAfter() {
        var finished = 0
        // A 1000 ms timer that counts its onFinish calls.
        val timer = object : RefreshDataCountDownTimer<String>(1000L) { override fun onFinish(data: String?) { finished++ } }
        val controller = Robolectric.buildActivity(androidx.activity.ComponentActivity::class.java).setup()
        // The timer observes the activity's lifecycle, so pause and resume reach it.
        controller.get().lifecycle.addObserver(timer)
        timer.readyStart("t1")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Pausing and resuming after the timer has fired must not fire it again, so finished stays
        // at 1.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, finished)
    }

    @Test fun uploadsTrainsAndTurnsPreWorkIntoRecords() {
        service.markRightPaid("10001", "sku-ai-image-1")
        val page = open(progressIntent("right-ai-image"))
        val vm = page.mViewModel
        runUntil(60000) { vm.getImageProgress().value == ImageProgressState.CREATING_IMAGE }
        // While the page is creating, the single stored image has status 111.
        assertEquals(111, images().single().status)
        // the page collects the state behind the next frame
        waitFor(Duration.ofMillis(17)) { page.mImageProgressTitle.text.toString() == app.getString(R.string.ai_creating_image_title) }
        assertEquals(app.getString(R.string.ai_creating_image_tip), page.mImageProgressTip.text.toString())
        // polled at once, then every 60 s: queued, training, done
        val dealing = app.getString(R.string.ai_deal_tile_text)
        // Waits for the first poll, which replaces the dealing text with a message of its own.
        runUntil { vm.getWaitMsg().value.let { it.isNotEmpty() && it != dealing } }
        // Each round expects one poll 60 s after the last: the message is unchanged at 59 s, and
        // by 61 s either a new message has arrived or training has finished.
        repeat(3) {
            val before = vm.getWaitMsg().value
            if (vm.getImageProgress().value != ImageProgressState.FINISH_SUCCESS) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
                assertEquals(before, vm.getWaitMsg().value)
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
                runUntil { vm.getImageProgress().value == ImageProgressState.FINISH_SUCCESS || vm.getWaitMsg().value.let { it.isNotEmpty() && it != before } }
            }
        }
        runUntil { vm.getImageProgress().value == ImageProgressState.FINISH_SUCCESS }
        // Success moves the stored image to status 95, ends on the creation records, and leaves a
        // CreationRecord stored.
        runUntil { images().single().status == 95 }
        endedWith(page, AiCreationRecordActivity::class.java)
        assertTrue(GalleryEntityManager.getInstance().query(CreationRecord::class.java, null, null).isNotEmpty())
    }

    @Test fun withoutARightTheUploadIsRefused() {
        val page = open(progressIntent("right-ai-image"))
        // With no paid right the upload ends in FINISH_UPLOAD_NO_RIGHT, and the page finishes
        // without starting another.
        runUntil(60000) { page.mViewModel.getImageProgress().value == ImageProgressState.FINISH_UPLOAD_NO_RIGHT }
        endedWith(page, null)
        // the toast waits behind the next frame
        waitFor(Duration.ofMillis(17)) { toasted(R.string.ai_photo_upload_fail) }
    }

    @Test fun uploadWithoutAnyPhotoEndsAsIllegalPhotos() {
        service.markRightPaid("10001", "sku-ai-image-1")
        val dir = java.nio.file.Files.createTempDirectory("not-photos").toFile()
        // Twenty-five text files with .jpg names, none of which holds image data.
        val files = (1..25).map { java.io.File(dir, "p$it.jpg").apply { writeText("not a photo $it") } }
        val page = open(progressIntent("right-ai-image", files))
        runUntil(60000) { page.mViewModel.getImageProgress().value == ImageProgressState.FINISH_FAIL_ILLEGAL_PHOTO }
        // Photos that are not photos open the fail page with failReason 1.
        assertEquals(1, endedWith(page, AiImageCreateFailActivity::class.java)!!.getIntExtra("failReason", 0))
    }

    /** A first upload whose blocks the service refuses: the image is left at 101 (meta taken, under 1 h old). */
    private fun uploadLeftAt101(): PersonImage {
        service.markRightPaid("10001", "sku-ai-image-1")
        // Refusal is switched on only for this first upload and turned off again once it has
        // failed, so later uploads in the same test go through.
        service.refuseBlocks = true
        val page = open(progressIntent("right-ai-image"))
        runUntil(60000) { page.mViewModel.getImageProgress().value == ImageProgressState.FINISH_UPLOAD_FILE_FAIL }
        service.refuseBlocks = false
        endedWith(page, null)
        return images().single().also { assertEquals(101, it.status) }
    }

    /** Taps a dialog button; its message waits behind the next frame, so the clock moves one frame on. */
    private fun tap(resId: Int, which: Int = DialogInterface.BUTTON_POSITIVE) {
        tapDialogButton(resId, which)
        // 17 ms moves the clock on one frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17))
    }

    /** The progress page's intent as the app makes it for a stored image. */
    private fun resumeIntent(image: PersonImage): Intent {
        // Lets the app build the intent from the image token, then takes it from the application's
        // list of started activities.
        IntentUtils.jumpToImageProgressPage(app, image.imageToken, "test")
        return shadowOf(app).nextStartedActivity
    }

    @Test fun anUploadLeftAt101ResumesThroughTheRecreateDialog() {
        val vm = open(resumeIntent(uploadLeftAt101())).mViewModel
        // Confirming recreate uploads again and reaches CREATING_IMAGE with status 111.
        tap(R.string.ai_recreate_image_confirm_text_btn)
        runUntil(60000) { vm.getImageProgress().value == ImageProgressState.CREATING_IMAGE }
        assertEquals(111, images().single().status)
        // then polled as a new upload is: queued
        runUntil { vm.getWaitMsg().value.let { it.isNotEmpty() && it != app.getString(R.string.ai_deal_tile_text) } }
    }

    @Test fun declinedRecreateCancelsTheImageAndGoesBackToChoosePhotos() {
        val page = Robolectric.buildActivity(AiImageProgressActivity::class.java, resumeIntent(uploadLeftAt101())).setup().get()
        // Declining deletes the stored image; 100 ms later the page has started the person album
        // and is finishing.
        tap(R.string.ai_recreate_image_cancel_text_btn, DialogInterface.BUTTON_NEGATIVE)
        runUntil { images().isEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(AiPersonAlbumActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
        assertTrue(page.isFinishing)
    }

    @Test fun theAbandonDialogCancelsTheUploadUnderWay() {
        val image = uploadLeftAt101()
        val controller = Robolectric.buildActivity(AiImageProgressActivity::class.java, resumeIntent(image))
        // the service answers nothing until the page is gone: the upload stays under way
        synchronized(service) {
            val page = controller.setup().get()
            tap(R.string.ai_recreate_image_confirm_text_btn)
            page.onBackPressed()
            // The negative button on the first abandon dialog continues the upload, so the page
            // stays open.
            tap(R.string.ai_continue_create_btn, DialogInterface.BUTTON_NEGATIVE)
            assertFalse(page.isFinishing)
            page.onBackPressed()
            // A second back press followed by confirming cancellation ends the page.
            tap(R.string.ai_confirm_cancel_image_btn)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            assertTrue(page.isFinishing)
            controller.pause().stop().destroy()
        }
        // Once the monitor is released, the image is gone locally and the service reports its
        // token as ERROR_INVALID_IMAGE.
        runUntil { images().isEmpty() && RequestUtils.queryTrainState(image.imageToken).mError == ServiceStandIn.ERROR_INVALID_IMAGE }
    }
}

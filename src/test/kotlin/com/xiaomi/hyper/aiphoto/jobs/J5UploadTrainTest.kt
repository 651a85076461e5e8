package com.xiaomi.hyper.aiphoto.jobs

import android.content.Intent
import com.miui.gallery.util.AiPhotoPreferences
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.activity.AiImageProgressActivity
import com.xiaomi.hyper.aiphoto.ai.bean.AiUploadBaseImageInfo
import com.xiaomi.hyper.aiphoto.ai.bean.CreationRecord
import com.xiaomi.hyper.aiphoto.ai.fragment.AiImageProgressFragment
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageDBHelper
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImageProgressViewModel
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImageProgressViewModel.ImageProgressState
import com.xiaomi.hyper.aiphoto.dao.GalleryEntityManager
import org.junit.Assert.assertEquals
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

    private fun open(intent: Intent): AiImageProgressViewModel {
        val activity = Robolectric.buildActivity(AiImageProgressActivity::class.java, intent).setup().get()
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<AiImageProgressFragment>().first()
        return fragment.mViewModel
    }

    private fun images() = AiImageDBHelper.queryPeopleImageList()

    @Test fun uploadsTrainsAndTurnsPreWorkIntoRecords() {
        service.markRightPaid("10001", "sku-ai-image-1")
        val vm = open(progressIntent("right-ai-image"))
        runUntil(60000) { vm.getImageProgress().value == ImageProgressState.CREATING_IMAGE }
        assertEquals(111, images().single().status)
        // polled at once, then every 60 s: queued, training, done
        val dealing = app.getString(R.string.ai_deal_tile_text)
        runUntil { vm.getWaitMsg().value.let { it.isNotEmpty() && it != dealing } }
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
        runUntil { images().single().status == 95 }
        assertTrue(GalleryEntityManager.getInstance().query(CreationRecord::class.java, null, null).isNotEmpty())
    }

    @Test fun withoutARightTheUploadIsRefused() {
        val vm = open(progressIntent("right-ai-image"))
        runUntil(60000) { vm.getImageProgress().value == ImageProgressState.FINISH_UPLOAD_NO_RIGHT }
    }

    @Test fun uploadWithoutAnyPhotoEndsAsIllegalPhotos() {
        service.markRightPaid("10001", "sku-ai-image-1")
        val dir = java.nio.file.Files.createTempDirectory("not-photos").toFile()
        val files = (1..25).map { java.io.File(dir, "p$it.jpg").apply { writeText("not a photo $it") } }
        val vm = open(progressIntent("right-ai-image", files))
        runUntil(60000) { vm.getImageProgress().value == ImageProgressState.FINISH_FAIL_ILLEGAL_PHOTO }
    }
}

package com.xiaomi.hyper.aiphoto.jobs

import android.content.Intent
import android.view.View
import com.miui.gallery.util.StorageUtils
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.activity.AiPhotoPageActivity
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.hyper.aiphoto.ai.utils.StorageConstants
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Photo
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Theme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import standin.ServiceStandIn
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/** J13: the photo page saves the shown picture, watermarked, as a JPEG under DCIM/AiCreative. */
@RunWith(RobolectricTestRunner::class)
class J13PhotoPageTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun saveWritesAJpegUnderDcimAiCreative() {
        Trained.image()
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        val name = AiGalleryUtil.savePicToFileInSha1 { it.write(jpeg.toByteArray()) }
        val photos = arrayListOf(Photo(0, "${StorageConstants.RELATIVE_PATH_AI_CREATION}/$name", "creation-1", false))
        val activity = Robolectric.buildActivity(AiPhotoPageActivity::class.java, Intent(app, AiPhotoPageActivity::class.java)
            .putParcelableArrayListExtra("data", photos).putExtra("current_index", 0)
            .putExtra("theme", Theme("t-studio", "Portrait", "Studio portrait", "")).putExtra("source", "test")).setup().get()
        val dir = File(StorageUtils.getPathInPriorStorage(StorageConstants.RELATIVE_DIRECTORY_AI_CREATIVE))
        waitFor { activity.findViewById<miuix.viewpager2.widget.ViewPager2>(R.id.ai_photo_view).adapter?.itemCount == 1 }
        activity.findViewById<View>(R.id.ai_photo_save).performClick()
        waitFor { dir.listFiles()?.any { it.name.endsWith(".jpg") } == true }
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.ai_creation_save_success_msg), ShadowToast.getTextOfLatestToast())
    }
}

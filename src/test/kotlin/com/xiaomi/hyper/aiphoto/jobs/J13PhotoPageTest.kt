package com.xiaomi.hyper.aiphoto.jobs

import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import com.miui.gallery.util.StorageUtils
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.activity.AiPhotoPageActivity
import com.xiaomi.hyper.aiphoto.ai.bean.CreationRecord
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.hyper.aiphoto.ai.utils.StorageConstants
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiCreationList
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiCreationPreViewViewModel
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiCreationResult
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Photo
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Theme
import com.xiaomi.hyper.aiphoto.dao.GalleryEntityManager
import com.xiaomi.hyper.aiphoto.util.GsonUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import standin.ServiceStandIn
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/** J13: the photo page saves the shown picture, watermarked, as a JPEG under DCIM/AiCreative, and enhances it to HD. */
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

    /** Real JPEG decoding (the picture is read, sent and the answer decoded): native graphics. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun enhanceSavesTheHdPictureAndMarksItInTheRecord() {
        startJobStandIns()
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        val name = AiGalleryUtil.savePicToFileInSha1 { it.write(jpeg.toByteArray()) }!!
        val record = CreationRecord("creation-hd", "train-1", "Studio portrait", "Portrait", 0,
            GsonUtils.toJson(AiCreationList(listOf(AiCreationResult(0, name, false, AiCreationPreViewViewModel.STATE_SUCCESS)))), "t-studio", 1)
        GalleryEntityManager.getInstance().insert(record)
        val photos = arrayListOf(Photo(0, "${StorageConstants.RELATIVE_PATH_AI_CREATION}/$name", "creation-hd", false))
        val activity = Robolectric.buildActivity(AiPhotoPageActivity::class.java, Intent(app, AiPhotoPageActivity::class.java)
            .putParcelableArrayListExtra("data", photos).putExtra("current_index", 0)
            .putExtra("theme", Theme("t-studio", "Portrait", "Studio portrait", "")).putExtra("source", "test")).setup().get()
        // the bar shows once the picture is loaded; a tap sends it and stores the answer (twice the size)
        val bar = { activity.findViewById<View>(R.id.photo_generation) }
        waitFor { bar()?.isShown == true }
        bar()!!.performClick()
        val stored = { GsonUtils.safefromJson(GalleryEntityManager.getInstance().find(CreationRecord::class.java,
            "creation_id = ?", arrayOf("creation-hd")).extraInfo, AiCreationList::class.java).imageInfo.single() }
        waitFor { stored().isHd }
        val hd = BitmapFactory.decodeFile("${StorageConstants.RELATIVE_PATH_AI_CREATION}/${stored().imageUrl}")
        assertEquals(128, hd.width)
        waitFor { !bar()!!.isShown }
    }
}

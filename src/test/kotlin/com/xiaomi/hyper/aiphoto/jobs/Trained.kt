package com.xiaomi.hyper.aiphoto.jobs

import com.xiaomi.hyper.aiphoto.ai.bean.AiUploadBaseFileInfo
import com.xiaomi.hyper.aiphoto.ai.bean.AiUploadFile
import com.xiaomi.hyper.aiphoto.ai.utils.AiUploadFileUtil
import com.xiaomi.hyper.aiphoto.ai.utils.RequestUtils
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImage
import org.robolectric.RuntimeEnvironment
import standin.ServiceStandIn
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Future
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

/**
 * Starts the stand-ins, grants use access (test code only) and trains an AI image through the
 * app's upload path (paid right → RequestUtils.uploadMeta → AiUploadFileUtil blocks → train state).
 */
object Trained {
    lateinit var service: ServiceStandIn

    fun image(): AiImage {
        val app = RuntimeEnvironment.getApplication()
        service = startJobStandIns() // no AI image or record stored: the service's ids start anew
        // what the app's start does once consent is given (InitializerByCta)
        com.miui.gallery.storage.StorageSolutionProvider.init(app)
        return AiImage(1, "Alice", "", 90, upload("Alice"))
    }

    /**
     * Uploads one more AI image of [name] to the started service and polls its state [polls] times
     * (3: trained; 0: still queued); without [photo] the service refuses it as illegal photos.
     */
    fun upload(name: String, photo: Boolean = true, polls: Int = 3): String {
        service.markRightPaid("10001", "sku-ai-image-1")
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { it.putNextEntry(ZipEntry("1.jpg")); if (photo) it.write(jpeg()) }
        }.toByteArray()
        val block = File(RuntimeEnvironment.getApplication().cacheDir, "block1").apply { writeBytes(zip) }
        val file = AiUploadFile(block.path, zip.size.toLong(), "sha1", arrayListOf(),
            listOf(AiUploadBaseFileInfo(block.path, zip.size.toLong(), "hash", 1)))
        val meta = RequestUtils.uploadMeta(file, name, "", "p1", "right-ai-image").mData
        val futures = ArrayList<Future<*>>()
        AiUploadFileUtil.readyUploadFile(file, meta, futures, null)
        futures.forEach { it.get() }
        repeat(polls) { RequestUtils.queryTrainState(meta.trainId) }
        return meta.trainId
    }
}

/** A plain [size] × [size] JPEG. */
fun jpeg(size: Int = 64): ByteArray =
    ByteArrayOutputStream().also { ImageIO.write(BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

/** The name of a [jpeg] of [size] saved where the app keeps its created pictures. */
fun savedPicture(size: Int = 64): String =
    com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil.savePicToFileInSha1 { it.write(jpeg(size)) }!!

/** The CreationRecord rows of the AI image [token]. */
fun records(token: String): List<com.xiaomi.hyper.aiphoto.ai.bean.CreationRecord> =
    com.xiaomi.hyper.aiphoto.dao.GalleryEntityManager.getInstance()
        .query(com.xiaomi.hyper.aiphoto.ai.bean.CreationRecord::class.java, "image_token = ?", arrayOf(token)).orEmpty()

/** Whether a shown TextView under [v] reads [text]. */
fun shows(v: android.view.View, text: String): Boolean = v.isShown && when (v) {
    is android.widget.TextView -> v.text.toString() == text
    is android.view.ViewGroup -> (0 until v.childCount).any { shows(v.getChildAt(it), text) }
    else -> false
}

/** The shown dialog titled with the app's string [title]. */
fun dialog(title: Int): androidx.appcompat.app.AlertDialog? {
    val text = RuntimeEnvironment.getApplication().getString(title)
    return org.robolectric.shadows.ShadowDialog.getShownDialogs()
        .lastOrNull { it.isShowing && shows(it.window!!.decorView, text) } as? androidx.appcompat.app.AlertDialog
}

/** Waits for the dialog titled [title] and taps its positive button. */
fun confirm(title: Int) {
    waitFor { dialog(title) != null }
    dialog(title)!!.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
}

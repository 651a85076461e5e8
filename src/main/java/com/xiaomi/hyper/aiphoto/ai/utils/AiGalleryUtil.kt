package com.xiaomi.hyper.aiphoto.ai.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Outline
import android.os.Build
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.util.Base64
import android.view.View
import android.view.ViewOutlineProvider
import android.view.WindowManager
import androidx.activity.result.ActivityResultLauncher
import androidx.core.view.WindowCompat
import com.miui.gallery.analytics.TrackController
import com.miui.gallery.preference.PreferenceHelper
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.ext.dp2px
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiCreationPreViewViewModel
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiCreationResult
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Theme
import com.xiaomi.hyper.aiphoto.cloud.AsyncResult
import com.xiaomi.hyper.aiphoto.depend.ext.Picker
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.security.DigestOutputStream
import java.security.MessageDigest

/**
 * Helpers shared by the AI pages: the use access, created-picture files, the Gallery picker and a
 * few view settings.
 */
object AiGalleryUtil {
    private const val TAG = "AiGalleryUtil"
    private const val KEY_USE_ACCESS = "ai_use_access"

    /** Service error: the prompt of a free creation did not pass content review. */
    const val ERROR_ILLEGAL_PROMPT = 10403

    /** True once the AI service has granted this user access (RequestUtils.requestVersionAndCheck). */
    fun hasUseAccess(): Boolean = PreferenceHelper.getBoolean(KEY_USE_ACCESS, false)

    fun conferUseAccess() {
        PreferenceHelper.putBoolean(KEY_USE_ACCESS, true)
    }

    fun deleteAccess() {
        PreferenceHelper.putBoolean(KEY_USE_ACCESS, false)
    }

    fun deleteFile(file: File): Boolean = file.exists() && file.delete()

    /** Deletes created pictures by the file names savePicToFileInSha1 returned. */
    fun deleteFileWithSha1(names: List<String>) {
        names.filter { it.isNotEmpty() }.forEach {
            deleteFile(File(StorageConstants.RELATIVE_PATH_AI_CREATION, it))
        }
    }

    /**
     * Writes a picture into the ai_creation folder under the SHA-1 of its bytes; returns the file
     * name, or null when writing failed.
     */
    fun savePicToFileInSha1(write: (OutputStream) -> Unit): String? {
        val dir = File(StorageConstants.RELATIVE_PATH_AI_CREATION)
        if (!dir.exists() && !dir.mkdirs()) {
            return null
        }
        val temp = File(dir, "${System.nanoTime()}.tmp")
        return try {
            val digest = MessageDigest.getInstance("SHA-1")
            DigestOutputStream(FileOutputStream(temp), digest).use { write(it) }
            val name = digest.digest().joinToString("") { "%02x".format(it) } + ".jpg"
            val target = File(dir, name)
            if (target.exists()) temp.delete() else if (!temp.renameTo(target)) return null
            name
        } catch (e: Exception) {
            DefaultLogger.e(TAG, "savePicToFileInSha1: $e")
            temp.delete()
            null
        }
    }

    /** Saves base64 pictures; a picture that can't be read or saved gives a failed slot. */
    fun imageBase64ToCreationResult(images: List<String>): List<AiCreationResult> {
        return images.mapIndexed { index, base64 ->
            val bytes = try {
                Base64.decode(base64, Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                null
            }
            val name = if (bytes == null || BitmapFactory.decodeByteArray(bytes, 0, bytes.size) == null) {
                null
            } else {
                savePicToFileInSha1 { it.write(bytes) }
            }
            if (name == null) {
                AiCreationResult(index, "", false, AiCreationPreViewViewModel.STATE_FAILED)
            } else {
                AiCreationResult(index, name, false, AiCreationPreViewViewModel.STATE_SUCCESS)
            }
        }
    }

    /**
     * Reply of RequestUtils.create or AiOpenApiUtils.doRequest: success runs onSuccess, an invalid
     * image or a refused prompt gets its own toast, anything else the network toast.
     */
    fun handleCreateResult(
        result: AsyncResult<*>, context: Context, theme: Theme?, name: String?,
        onSuccess: (AsyncResult<*>) -> Unit
    ) {
        when (result.mError) {
            0 -> onSuccess(result)
            RequestUtils.ERROR_IMAGE_INVALID ->
                AiToastUtils.makeText(context, context.getString(R.string.ai_image_invalid).format(name))
            ERROR_ILLEGAL_PROMPT ->
                AiToastUtils.makeText(context, context.getString(R.string.ai_free_creation_illegal_text_toast))
            else -> AiToastUtils.makeText(context, context.getString(R.string.ai_network_failed))
        }
    }

    fun trackFreeFailReason(reason: String) {
        TrackController.trackStats(hashMapOf("tip" to "1386.10.1.1.35486", "fail_reason" to reason))
    }

    /**
     * Opens the Gallery picker for min..max photos, with the page action the picker starts when
     * done and the media ids already chosen.
     */
    fun goToPickerGallery(
        activity: Activity, launcher: ActivityResultLauncher<Intent>?, min: Int, max: Int,
        doneAction: String?, mediaIds: String?
    ) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            `package` = "com.miui.gallery"
            type = "image/*"
            putExtra("pick-lower-bound", min)
            putExtra("pick-upper-bound", max)
            putExtra("pick-need-id", true)
            putExtra("picker_media_type", Picker.MediaType.IMAGE.ordinal)
            putExtra("picker_result_type", Picker.ResultType.ID.ordinal)
            putExtra("extra_picker_done_target_page_action", doneAction)
            putExtra("media_ids", mediaIds)
        }
        try {
            if (launcher != null) launcher.launch(intent) else activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            DefaultLogger.e(TAG, "goToPickerGallery: no picker $e")
        }
    }

    /** The theme name followed by the scene name in the smaller text size given. */
    fun getMergedThemeTitle(sceneTextSize: Int, context: Context, themeName: String, sceneName: String): CharSequence {
        val title = SpannableStringBuilder(themeName).append(" · ")
        val start = title.length
        title.append(sceneName)
        title.setSpan(AbsoluteSizeSpan(sceneTextSize), start, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return title
    }

    fun safeGetListValue(list: List<String>?, index: Int): String? = list?.getOrNull(index)

    /** Clips the view to a rectangle with corners of radiusDp. */
    fun setRoundRect(view: View, radiusDp: Int) {
        val radius = radiusDp.dp2px().toFloat()
        view.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, radius)
            }
        }
        view.clipToOutline = true
    }

    /** Light (dark icons) or dark navigation bar. */
    fun setNavigation(activity: Activity, light: Boolean) {
        WindowCompat.getInsetsController(activity.window, activity.window.decorView)
            .isAppearanceLightNavigationBars = light
    }

    /** Gesture navigation instead of the button bar. */
    fun isFullScreenGestureNav(context: Context): Boolean =
        Settings.Secure.getInt(context.contentResolver, "navigation_mode", 0) == 2

    /** Whether windows can blur what is behind them. */
    fun isSupportBlur(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false
        }
        val windowManager = context.getSystemService(WindowManager::class.java)
        return windowManager?.isCrossWindowBlurEnabled == true
    }
}

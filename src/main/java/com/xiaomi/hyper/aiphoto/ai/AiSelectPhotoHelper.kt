package com.xiaomi.hyper.aiphoto.ai

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.ai.activity.AiImageProgressActivity
import com.xiaomi.hyper.aiphoto.ai.bean.AiCloudPhotoItem
import com.xiaomi.hyper.aiphoto.ai.bean.AiSelectPhotoItem
import com.xiaomi.hyper.aiphoto.ai.bean.AiUploadBaseImageInfo
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.hyper.aiphoto.ai.utils.IntentUtils
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiSelectPhotoViewModel
import java.lang.ref.WeakReference

/**
 * The photo selection page's links to other screens and to the Gallery: the picker for more
 * photos (its result goes back to the view model), the photos of the AI image being updated, the
 * picker's result ids, and the progress page that uploads the chosen photos.
 */
class AiSelectPhotoHelper(viewModel: AiSelectPhotoViewModel) {

    companion object {
        private const val TAG = "AiSelectPhotoHelper"
        private const val MAX_PHOTO_COUNT = 35

        /** Smallest share of the photo's width a face must cover to be used. */
        private const val MIN_FACE_SCALE = 0.05f
    }

    private val mViewModel = WeakReference(viewModel)
    private var mPickerLauncher: ActivityResultLauncher<Intent>? = null

    /** Registers the picker whose picked ids go to the view model; undone by release(). */
    fun init(activity: FragmentActivity) {
        mPickerLauncher?.unregister()
        mPickerLauncher = activity.activityResultRegistry.register(
            "$TAG@${System.identityHashCode(this)}", ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode != Activity.RESULT_OK) return@register
            val ids = joinIds(result.data?.extras?.get("pick-result-data"))
            if (ids.isNotEmpty()) {
                mViewModel.get()?.dealPhotoFromManualSelect(ids)
            }
        }
    }

    fun release() {
        mPickerLauncher?.unregister()
        mPickerLauncher = null
    }

    /** The ids the Gallery picker passed with its done action, joined by commas. */
    fun getResultIds(arguments: Bundle?): String = joinIds(arguments?.get("pick-result-data"))

    /** The training photos of the AI image being updated, known by their sha256 only. */
    fun getExistMediaIds(arguments: Bundle?): List<AiCloudPhotoItem> {
        val trainId = arguments?.getString("trainId", "") ?: ""
        val hashes = (arguments?.getSerializable("image_use_media_ids") as? List<*>).orEmpty()
        return hashes.mapNotNull { it?.toString()?.takeIf { hash -> hash.isNotEmpty() } }
            .mapIndexed { index, hash -> AiCloudPhotoItem(index, hash, trainId, 1) }
    }

    /**
     * A photo whose face, as the Gallery's people data places it, is too small to train on.
     * Photos without face data are left to the face check of PhotoFilterUtil.
     */
    fun hasIllegalFace(cloudId: Long): Boolean {
        val photo = AiPersonAlbumDataHelper.queryPhotoByIds(cloudId.toString()).firstOrNull() ?: return false
        if (photo.faceScaleW <= 0f || photo.faceScaleH <= 0f) return false
        return photo.faceScaleW < MIN_FACE_SCALE || photo.faceScaleH < MIN_FACE_SCALE
    }

    /** Opens the picker for the photos still free, up to 35 in all. */
    fun readyToSelectOtherPhoto(activity: FragmentActivity, albumName: String, ids: String?,
                                isFromPersonAlbum: Boolean, isUpdate: Boolean) {
        val selected = mViewModel.get()?.getSelectPhotoCount() ?: 0
        val max = (MAX_PHOTO_COUNT - selected).coerceAtLeast(1)
        DefaultLogger.d(TAG, "readyToSelectOtherPhoto: album $albumName, update $isUpdate, up to $max")
        if (isFromPersonAlbum) {
            val intent = IntentUtils.getPersonAlbumPickerIntent(albumName, ids, 1, max)
            val launcher = mPickerLauncher
            if (launcher != null) launcher.launch(intent) else IntentUtils.startActivity(activity, intent)
        } else {
            AiGalleryUtil.goToPickerGallery(activity, mPickerLauncher, 1, max, null, ids)
        }
    }

    /** Opens the progress page, which zips and uploads the chosen photos to train the AI image. */
    fun jumpToCreateImagePage(activity: FragmentActivity, albumName: String?, avatarPath: String?,
                              peopleId: String, trainId: String, rightId: String) {
        val viewModel = mViewModel.get() ?: return
        val name = albumName ?: ""
        val photos = viewModel.getSelectPhotoList().filterIsInstance<AiSelectPhotoItem>()
        val metaList = ArrayList<AiUploadBaseImageInfo>()
        photos.forEach {
            metaList.add(AiUploadBaseImageInfo(filePath = it.localPath, size = it.size ?: 0, sha256 = it.sha256,
                cloudId = it.cloudId, uri = it.uri))
        }
        // Photos of the updated image that stay in it are already in the cloud.
        viewModel.getSelectCloudList().forEach {
            metaList.add(AiUploadBaseImageInfo(sha256 = it.sha256, isFromCloud = true, flag = 1))
        }
        val paths = ArrayList(photos.map { it.localPath }.filter { !TextUtils.isEmpty(it) })
        val intent = Intent(activity, AiImageProgressActivity::class.java).apply {
            putExtra("uploadPhotoFileInfo", paths)
            putExtra("uploadPhotoMetaDataInfo", metaList)
            putExtra("uploadFileName", viewModel.getUploadFileName(name))
            putExtra("album_name", name)
            putExtra("trainId", trainId)
            putExtra("face_album_cover", avatarPath ?: "")
            putExtra("rightId", rightId)
            putExtra("album_id", peopleId)
            putExtra("enter_source", "精选页")
        }
        IntentUtils.startActivity(activity, intent)
    }

    private fun joinIds(value: Any?): String = when (value) {
        is LongArray -> value.joinToString(",")
        is Collection<*> -> value.filterNotNull().joinToString(",")
        is Array<*> -> value.filterNotNull().joinToString(",")
        is String -> value
        else -> ""
    }
}

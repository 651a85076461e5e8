package com.xiaomi.hyper.aiphoto.ai

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.AiPhotoApp
import com.xiaomi.hyper.aiphoto.ai.activity.AiImageProgressActivity
import com.xiaomi.hyper.aiphoto.ai.bean.AiCloudPhotoItem
import com.xiaomi.hyper.aiphoto.ai.bean.AiSelectPhotoItem
import com.xiaomi.hyper.aiphoto.ai.bean.AiUploadBaseImageInfo
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.hyper.aiphoto.ai.utils.IntentUtils
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiSelectPhotoViewModel
import com.xiaomi.hyper.aiphoto.provider.GalleryContract
import com.xiaomi.hyper.aiphoto.util.SafeDBUtil

/**
 * The Gallery side of the photo selection page: reading the photo ids handed over, opening the
 * picker for more photos (its result goes back to the view model) and starting the upload with
 * the chosen photos.
 */
class AiSelectPhotoHelper(private val viewModel: AiSelectPhotoViewModel) {
    private var mLauncher: ActivityResultLauncher<Intent>? = null

    /** Registers for the picker's result; must run before the activity is started. */
    fun init(activity: FragmentActivity) {
        mLauncher = try {
            activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                val ids = result.data?.getLongArrayExtra(KEY_PICK_RESULT)?.joinToString(",")
                if (result.resultCode == Activity.RESULT_OK && !ids.isNullOrEmpty()) {
                    viewModel.dealPhotoFromManualSelect(ids)
                }
            }
        } catch (e: IllegalStateException) {
            DefaultLogger.w(TAG, "init: $e")
            null
        }
    }

    fun release() {
        mLauncher?.unregister()
        mLauncher = null
    }

    /** The photo ids the Gallery picker handed to this page, comma separated. */
    fun getResultIds(arguments: Bundle?): String =
        arguments?.getLongArray(KEY_PICK_RESULT)?.joinToString(",") ?: ""

    /** The photos of the AI image being updated, already in the cloud (by sha256). */
    fun getExistMediaIds(arguments: Bundle?): List<AiCloudPhotoItem> {
        val trainId = arguments?.getString("trainId") ?: return emptyList()
        val hashes = arguments.getSerializable("image_use_media_ids") as? List<*> ?: return emptyList()
        return hashes.mapIndexedNotNull { index, hash ->
            (hash as? String)?.let { AiCloudPhotoItem(index, it, trainId, 1) }
        }
    }

    /** A photo that shows more than one face cannot train the image of one person. */
    fun hasIllegalFace(cloudId: Long): Boolean {
        val faces = SafeDBUtil.safeQuery(
            AiPhotoApp.sGetAndroidContext(), GalleryContract.PeopleFace.PERSON_ITEMS_URI,
            arrayOf("_id"), "photo_id = ?", arrayOf(cloudId.toString()), null
        ) { cursor -> cursor?.count ?: 0 }
        return faces > 1
    }

    fun readyToSelectOtherPhoto(activity: FragmentActivity, albumName: String, ids: String?,
                                isFromPersonAlbum: Boolean, isUpdate: Boolean) {
        DefaultLogger.d(TAG, "readyToSelectOtherPhoto: person album $isFromPersonAlbum, update $isUpdate")
        if (isFromPersonAlbum) {
            val intent = IntentUtils.getPersonAlbumPickerIntent(albumName, ids, MIN_COUNT, MAX_COUNT)
            mLauncher?.launch(intent) ?: IntentUtils.startActivity(activity, intent)
        } else {
            AiGalleryUtil.goToPickerGallery(activity, mLauncher, MIN_COUNT, MAX_COUNT, null, ids)
        }
    }

    /**
     * Starts training with the chosen photos: local ones are zipped and uploaded, those already in
     * the cloud (of an updated image) are only named.
     */
    fun jumpToCreateImagePage(activity: Activity, albumName: String?, avatarPath: String?, peopleId: String,
                              trainId: String, rightId: String?) {
        val metaList = ArrayList<AiUploadBaseImageInfo>()
        val fileList = ArrayList<String>()
        viewModel.getSelectPhotoList().filterIsInstance<AiSelectPhotoItem>().forEach {
            metaList.add(AiUploadBaseImageInfo(filePath = it.localPath, size = it.size ?: 0, sha256 = it.sha256,
                cloudId = it.cloudId, uri = it.uri))
            fileList.add(it.localPath)
        }
        viewModel.getSelectCloudList().forEach {
            metaList.add(AiUploadBaseImageInfo(sha256 = it.sha256, isFromCloud = true, flag = it.flag))
        }
        val intent = Intent(activity, AiImageProgressActivity::class.java).apply {
            putExtra("uploadPhotoFileInfo", fileList)
            putExtra("uploadPhotoMetaDataInfo", metaList)
            putExtra("uploadFileName", "")
            putExtra("album_name", albumName)
            putExtra("trainId", trainId)
            putExtra("face_album_cover", avatarPath)
            putExtra("rightId", rightId)
            putExtra("album_id", peopleId)
            putExtra("enter_source", activity.intent?.getStringExtra("enter_source"))
        }
        IntentUtils.startActivity(activity, intent)
    }

    companion object {
        private const val TAG = "AiSelectPhotoHelper"
        private const val KEY_PICK_RESULT = "pick-result-data"
        private const val MIN_COUNT = 25
        private const val MAX_COUNT = 35
    }
}

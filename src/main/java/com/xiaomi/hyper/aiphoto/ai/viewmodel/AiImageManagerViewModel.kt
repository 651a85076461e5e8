/*
 * Loads the header and photo list for one training id and publishes it through a StateFlow, then
 * handles deleting and updating that AI image. initData must run first, because it fills mTrainId,
 * mPersonImage and mMediaSha256, and the other methods read these. It first asks the server for
 * the training set. If the set's status counts as effective, the cloud photos are shown; if not,
 * it falls back to the local photos, and then to a single empty-page item. The delete path goes
 * from readyToDeleteImage through a confirm dialog to doDelete, and readyUpdateAiImage leads to
 * the update page.
 */
package com.xiaomi.hyper.aiphoto.ai.viewmodel

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.miui.gallery.analytics.TrackController
import com.miui.gallery.util.BaseBuildUtil
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.AiPhotoApp
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.AiPersonAlbumDataHelper
import com.xiaomi.hyper.aiphoto.ai.bean.AiCloudPhotoItem
import com.xiaomi.hyper.aiphoto.ai.bean.AiSelectHeaderItem
import com.xiaomi.hyper.aiphoto.ai.bean.AiSelectItem
import com.xiaomi.hyper.aiphoto.ai.bean.PersonImage
import com.xiaomi.hyper.aiphoto.ai.bean.TrainingSet
import com.xiaomi.hyper.aiphoto.ai.bean.TYPE_EMPTY_PAGE_NO_NETWORK
import com.xiaomi.hyper.aiphoto.ai.bean.TYPE_EMPTY_PAGE_OLD_VERSION
import com.xiaomi.hyper.aiphoto.ai.ext.launch
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageDBHelper
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageStatusUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiIntentUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiLoadingDialogManager
import com.xiaomi.hyper.aiphoto.ai.utils.AiThreadManager
import com.xiaomi.hyper.aiphoto.ai.utils.AiToastUtils
import com.xiaomi.hyper.aiphoto.ai.utils.IntentUtils
import com.xiaomi.hyper.aiphoto.ai.utils.RequestUtils
import com.xiaomi.hyper.aiphoto.permission.RequestPermissionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import miuix.appcompat.app.AlertDialog
import miuix.appcompat.app.ProgressDialog

class AiImageManagerViewModel : ViewModel() {
    /**
     * Stays null until initData reads the record for mTrainId from the database; the delete and
     * update entry points return early while it is null.
     */
    private var mPersonImage: PersonImage? = null
    /**
     * Sent as train_id in every tracking map, so events fired before initData carry no token.
     */
    val aiImageToken get() = mPersonImage?.imageToken ?: ""

    /**
     * Holds mixed item types: the header item always comes first, followed by photo items or one
     * empty-page item; it stays null until initData publishes.
     */
    private val _useImageList = MutableStateFlow<MutableList<Any>?>(null)
    val useImageList: StateFlow<MutableList<Any>?> get() = _useImageList

    private var mTrainId = ""

    /**
     * Filled only from cloud photos and passed to the update page; when the local fallback is used
     * it stays empty.
     */
    private var mMediaSha256 = mutableListOf<String>()


    @SuppressLint("StringFormatInvalid")
    fun initData(arguments: Bundle) {
        // Cleared so that calling initData again does not append hashes from an earlier load.
        mMediaSha256.clear()
        val trainId = arguments.getString("trainId", "")
        // getString with a default can still return null if the key is present with a null value,
        // so the elvis keeps mTrainId non-null.
        mTrainId = trainId ?: ""
        DefaultLogger.d(TAG, "initData:train id is $mTrainId")
        launch {

            // Set inside the first async block and read only after its await, so the write is
            // seen; any failed request (non-zero mError or null data) counts as no network.
            var isNoNetwork = false
            val deferredTrainingSet = async(Dispatchers.IO) {
                val result = RequestUtils.getModelImages(mTrainId)
                if (result.mError == 0 && result.mData != null) {
                    return@async result.mData as TrainingSet
                }
                isNoNetwork = true
                return@async null
            }
            // The request is awaited before the database query is started, so the two IO jobs run
            // one after the other, not in parallel.
            val trainingSet = deferredTrainingSet.await()
            val list = mutableListOf<Any>()

            val deferredPersonImage = async(Dispatchers.IO) {
                AiImageDBHelper.queryByTrainId(mTrainId)
            }

            val personImage = deferredPersonImage.await()

            mPersonImage = personImage

            TrackController.trackView(
                mapOf(
                    "tip" to "1386.7.0.1.35478",
                    "train_id" to aiImageToken
                )
            )

            list.add(
                AiSelectHeaderItem(
                    personImage.imagePeopleName,
                    personImage.avatarName
                )
            )

            var needShowOldData = false

            // A null trainingSet gives a null status, which leaves needShowOldData false and sends
            // control to the local fallback.
            val status = trainingSet?.status
            if (status != null) {
                needShowOldData = AiImageStatusUtils.isEffective(status.toInt())
            }

            var photos = mutableListOf<AiCloudPhotoItem>()

            if (needShowOldData) {
                photos = async(Dispatchers.IO) {
                    // trainingSet is non-null here, because needShowOldData can only be true after
                    // a status was read from it.
                    cloudToPhoto(trainingSet!!)
                }.await()
            }

            if (photos.isNotEmpty()) {
                list.addAll(photos)
                _useImageList.value = list

                // Hashes are recorded only on this cloud path and are later handed to the update
                // page.
                mMediaSha256.addAll(photos.map { it.sha256 })
            } else {
                // No usable cloud photos, fall back to the locally stored ones
                val loadImageData = async(Dispatchers.IO) {
                    // A null mediaIds is passed on as an empty id string.
                    AiPersonAlbumDataHelper.queryPhotoByIds(personImage.mediaIds ?: "")
                }

                val localImages = loadImageData.await()

                if (localImages.isNotEmpty()) {
                    list.addAll(localImages)
                    _useImageList.value = list
                } else {
                    // For example, if the request failed and no local photos exist, the published
                    // list is [header, no-network item], size 2; if the request succeeded but gave
                    // nothing usable, the second item is the old-version page.
                    list.add(if (isNoNetwork) AiSelectItem(TYPE_EMPTY_PAGE_NO_NETWORK) else AiSelectItem(TYPE_EMPTY_PAGE_OLD_VERSION))
                    _useImageList.value = list
                    Log.i(TAG, "initData: image list size is ${list.size}")
                }
            }
        }
    }

    @SuppressLint("StringFormatInvalid")
    fun readyToDeleteImage(context: Context) {
        // A tap before initData has stored mPersonImage is ignored.
        val item = AiImageDBHelper.imageDoTOVo(mPersonImage ?: return, 0)
        // Deletion is refused while the record is marked as updating or already has a follow-up
        // token; the toast names the image.
        if (item.isUpdate || item.afterImageToken.isNotEmpty()) {
            val errorMsg = context.resources.getString(R.string.ai_image_invalid_in_update, item.name);
            AiToastUtils.makeText(context,errorMsg);
            return;
        }
        TrackController.trackClick(
            mapOf(
                "tip" to "1386.7.2.1.35480",
                "element_name" to "回收站",
                "train_id" to aiImageToken
            )
        )
        // Only the positive button goes on to doDelete; cancel just records a click, and showing
        // the dialog records an exposure.
        AlertDialog.Builder(context, R.style.AIDialog).setTitle(R.string.ai_confirm_delete_image_title)
            .setMessage(R.string.ai_confirm_delete_image_message)
            .setPositiveButton(
                R.string.ai_confirm
            ) { dialog, which ->
                TrackController.trackClick(
                    mapOf(
                        "tip" to "1386.7.3.1.35513",
                        "train_id" to aiImageToken,
                        "element_name" to "删除确认弹窗-删除"
                    )
                )
                doDelete(context)
            }
            .setNegativeButton(
                R.string.ai_cancel
            ) { dialog, which -> TrackController.trackClick(
                mapOf(
                    "tip" to "1386.7.3.1.35513",
                    "train_id" to aiImageToken,
                    "element_name" to "删除确认弹窗-取消"
                )
            ) }
            .setOnShowListener {
                TrackController.trackExpose(
                    mapOf(
                        "tip" to "1386.7.3.1.35512",
                        "train_id" to aiImageToken
                    )
                )
            }
            .show()
    }


    /**
     * Shows a loading dialog, calls the delete request off the main thread, and reacts to the
     * response code.
     */
    private fun doDelete(context: Context) {
        val progressDialog = AiLoadingDialogManager.getLoadingDialog(
            context,
            context.getString(R.string.ai_delete_image_progress_message)
        )
        progressDialog.show()
        launch {
            val response = async(Dispatchers.Default) {
                val deleteImage = RequestUtils.deleteImage(mTrainId)
                // The dialog is dismissed on the main thread inside the background job, before the
                // code is checked, so it closes whatever the outcome.
                withContext(Dispatchers.Main) {
                    progressDialog.dismiss()
                }
                deleteImage
            }.await()
            // Code 0 means the delete succeeded, and the activity is finished through the main
            // handler; 10402 only shows the invalid-image toast with no tracking; any other code
            // is tracked as a failure with that code.
            if (response.code == 0) {
                trackDeleteResult(true, 0)
                AiToastUtils.makeText(context, R.string.ai_delete_image_success)
                AiThreadManager.mainHandler.post { AiIntentUtils.finishActivity(context) }
            } else if (response.code == 10402){
                val errorMsg = context.getString(R.string.ai_image_invalid).format(mPersonImage?.imagePeopleName);
                AiToastUtils.makeText(context,errorMsg);
            } else {
                trackDeleteResult(false, response.code)
                AiToastUtils.makeText(context, R.string.ai_delete_image_fail)
            }
        }
    }

    /**
     * Runs the cloud check on IO, then calls back in viewModelScope. A false result shows the
     * invalid toast and runs invalidAction; a true result runs validAction.
     */
    fun checkImageValid(validAction: () -> Unit, invalidAction: suspend () -> Unit) {
        viewModelScope.launch {
            val result = async(Dispatchers.IO) {
                val result = AiImageStatusUtils.isImageInValidInCloud(mTrainId)
                result
            }.await()
            if (!result) {
                val errorMsg =
                    AiPhotoApp.sGetAndroidContext().getString(R.string.ai_image_invalid)
                        .format(mPersonImage?.imagePeopleName)
                AiToastUtils.makeText(AiPhotoApp.sGetAndroidContext(), errorMsg)
                invalidAction.invoke()
            } else {
                validAction.invoke()
            }
        }
    }


    fun readyUpdateAiImage(fragmentActivity: FragmentActivity, fromOldEntrance: Boolean, loadingDialog: ProgressDialog?) {
        // Nothing happens until initData has loaded the record.
        mPersonImage?:let {
            return;
        }
        val item = AiImageDBHelper.imageDoTOVo(mPersonImage!!, 0)
        if (item.isUpdate || item.afterImageToken.isNotEmpty()) {
            val errorMsg = fragmentActivity.resources.getString(R.string.ai_image_invalid_in_update, item.name);
            // The caller's loading dialog is dismissed only if it is showing, so a hidden or null
            // dialog is left alone.
            loadingDialog?.apply {
                if (!isShowing) return@apply
                dismiss()
            }
            AiToastUtils.makeText(fragmentActivity,errorMsg);
            return;
        }
        // The international build goes through ensureJumpToCreateImage in viewModelScope. Other
        // builds run readyToCreateImage in the activity's lifecycleScope, dismiss the dialog on a
        // network error or finish, and jump on confirm.
        if (BaseBuildUtil.isInternational()) {
            AiIntentUtils.ensureJumpToCreateImage(
                fragmentActivity,
                viewModelScope,
                true,
                dialog = loadingDialog
            ) {
                // From the old entrance, external storage permission is requested before the jump
                // and true is passed; otherwise it jumps straight away with false.
                if (fromOldEntrance) RequestPermissionManager.getInstance()
                    .ensureRequestExternalPermission(fragmentActivity
                    ) {
                        IntentUtils.jumpToUpdateImagePage(
                            fragmentActivity,
                            mPersonImage!!,
                            mTrainId,
                            mMediaSha256,
                            true
                        )
                    } else {
                    IntentUtils.jumpToUpdateImagePage(
                        fragmentActivity,
                        mPersonImage!!,
                        mTrainId,
                        mMediaSha256,
                        false
                    )
                }
            }
        } else {
            fragmentActivity.lifecycleScope.launch {
                AiIntentUtils.readyToCreateImage(fragmentActivity, false, "管理页", netExceptionAction = {
                    loadingDialog?.apply {
                        if (!isShowing) return@apply
                        dismiss()
                    }
                }, netFinishAction = {
                    loadingDialog?.apply {
                        if (!isShowing) return@apply
                        dismiss()
                    }
                }, dialogConfirmAction = {
                    if (fromOldEntrance) RequestPermissionManager.getInstance()
                        .ensureRequestExternalPermission(fragmentActivity, {
                            IntentUtils.jumpToUpdateImagePage(
                                fragmentActivity,
                                mPersonImage!!,
                                mTrainId,
                                mMediaSha256,
                                true
                            )
                        }) else {
                        IntentUtils.jumpToUpdateImagePage(
                            fragmentActivity,
                            mPersonImage!!,
                            mTrainId,
                            mMediaSha256,
                            false
                        )
                    }
                })
            }
        }
    }

    /**
     * Reverses the server image order before indexing, so images [a, b, c] become items (0, c),
     * (1, b), (2, a), each tagged with mTrainId and 1.
     */
    private fun cloudToPhoto(items: TrainingSet): MutableList<AiCloudPhotoItem> {
        return mutableListOf<AiCloudPhotoItem>().also {
            items.images.reversed().forEachIndexed { index, item ->
                it.add(AiCloudPhotoItem(index, item.hash, mTrainId, 1))
            }
        }
    }


    /**
     * Reports the delete result as an exposure event; on success the reason is 0, otherwise it is
     * the server response code.
     */
    private fun trackDeleteResult(isSuccess: Boolean, reason: Int) {
        val tipsMap = hashMapOf<String, Any>(
            "tip" to "1386.22.0.1.35516",
            "status" to if (isSuccess) "成功" else "失败",
            "reason" to reason,
            "train_id" to aiImageToken
        )
        TrackController.trackExpose(tipsMap)
    }

    companion object {
        private const val TAG = "AiImageManagerViewModel"
    }

}

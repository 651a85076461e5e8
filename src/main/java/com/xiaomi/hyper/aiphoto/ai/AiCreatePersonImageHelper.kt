/*
 * Uploads a person's photos to build an AI image and reports how the upload went.
 * createPersonImage starts a new image and reCreateImage uploads a stored one again; both reset
 * the timer and byte counter, then run on the IO dispatcher. Each run zips and splits the photos
 * and gets upload metadata, either fresh from the server or reused from the stored image, and
 * passes it to readyUploadFile. readyUploadFile uploads the blocks as tracked futures and counts
 * their callbacks to start the finish step. On failure, the futures are cancelled, the zip is
 * removed, the result is tracked, and the view model is told if it is still alive.
 */
package com.xiaomi.hyper.aiphoto.ai

import android.content.Intent
import android.text.TextUtils

import androidx.fragment.app.FragmentActivity

import com.miui.gallery.analytics.TrackController
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.ai.activity.AiPersonAlbumActivity
import com.xiaomi.hyper.aiphoto.ai.bean.AiUploadBaseImageInfo
import com.xiaomi.hyper.aiphoto.ai.bean.AiUploadFile
import com.xiaomi.hyper.aiphoto.ai.bean.PersonImage
import com.xiaomi.hyper.aiphoto.ai.bean.UploadMeta
import com.xiaomi.hyper.aiphoto.ai.utils.AiGlobalHelper
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageDBHelper
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageDataWrapUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageStatusUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiJumpGuideHelper
import com.xiaomi.hyper.aiphoto.ai.utils.AiThreadManager
import com.xiaomi.hyper.aiphoto.ai.utils.AiTrackUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiUploadFileUtil
import com.xiaomi.hyper.aiphoto.ai.utils.IntentUtils
import com.xiaomi.hyper.aiphoto.ai.utils.RequestUtils
import com.xiaomi.hyper.aiphoto.ai.utils.ZipUtils
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImageProgressViewModel
import com.xiaomi.hyper.aiphoto.cloud.AsyncResult

import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds per-run state (timer, byte counter, recreate flag, train ids) that the entry points reset
 * or set before launching their background work.
 */
class AiCreatePersonImageHelper(viewModel: AiImageProgressViewModel) {

    companion object {
        private const val TAG = "AiCreatePersonImageHelper"
    }

    /**
     * Filled by AiUploadFileUtil.readyUploadFile and cancelled by cancelUploadFileTask; it is
     * never cleared, so futures from earlier runs stay in it.
     */
    private val uploadFileFutureList = arrayListOf<Future<*>>()

    /**
     * A weak reference, so get() yields null once the view model is gone, and failures are then
     * not passed to it.
     */
    internal val mViewModel: WeakReference<AiImageProgressViewModel> = WeakReference(viewModel)

    /**
     * Wall-clock start in milliseconds; every duration reported to tracking is measured from it.
     */
    private var startTime: Long = 0

    /**
     * Sum of the sizes reported by block callbacks with status 1; it is atomic because
     * readyUploadFile's callback adds to it.
     */
    private var uploadFileSize = AtomicLong(0)

    /**
     * When true, readyUploadFile skips uploadMetaFinish, because the stored image is reused
     * instead of being recorded again.
     */
    private var isRecreateImage = false

    /**
     * The server's trainId from the last accepted metadata; cancelUpload uses it when no original
     * train id is given.
     */
    private var mCurrentImageTrainId: String? = null

    /** Train id of the AI image being updated; null or empty when a new image is created. */
    private var mOriginalTrainId: String? = null

    /**
     * Read by uploadMetaInIo and uploadFileFinishInIo, so it must be set before the metadata step
     * runs.
     */
    private var mPeopleId: String = ""

    /**
     * Zips and splits the photos, asks the server for upload keys and uploads the blocks.
     */
    private suspend fun createPersonImageInBackground(uploadMetaDataInfoList: ArrayList<AiUploadBaseImageInfo>,
                                                      uploadFileInfoList: ArrayList<String>, albumName: String,
                                                      uploadFileName: String, helper: AiCreatePersonImageHelper,
                                                      extraInfo: String?, peopleId: String, avatarPath: String,
                                                      viewModelScope: CoroutineScope, rightId: String) {
        val aiUploadFile = ZipUtils.compressAndSplit(uploadMetaDataInfoList, uploadFileInfoList, albumName, uploadFileName)
        // A null zip means compressing or splitting failed; the run ends with error code -1 and
        // the elapsed time, and no upload starts.
        if (aiUploadFile == null) {
            helper.uploadFail(AsyncResult.create(-1), uploadFileName, null, (System.currentTimeMillis() - startTime).toInt())
            return
        }
        val result = RequestUtils.uploadMeta(aiUploadFile, albumName, extraInfo, peopleId, rightId)
        // The zip's file name without its extension becomes the upload file name used in failure
        // reports; album time and address are passed as null.
        helper.readyUploadFile(result, aiUploadFile, albumName, null, null, avatarPath,
            File(aiUploadFile.filePath).nameWithoutExtension, viewModelScope)
    }

    /**
     * Uploads the photos of a stored AI image again, reusing its zip and upload keys when they
     * are still valid.
     */
    private suspend fun reCreateImageInBackground(personImage: PersonImage, aiUploadFileList: ArrayList<AiUploadBaseImageInfo>,
                                                  helper: AiCreatePersonImageHelper, rightId: String,
                                                  viewModelScope: CoroutineScope) {
        val albumName = personImage.imagePeopleName ?: ""
        // Set on the helper because the later finish steps read mPeopleId, not the PersonImage.
        helper.mPeopleId = personImage.peopleId ?: ""
        // An update keeps the token of the image it updates; a new image gets its token anew.
        helper.mOriginalTrainId = personImage.imageToken.takeIf { AiImageDataWrapUtils.isUpdateImage(personImage.extras) }
        val uploadFileName = AiImageDataWrapUtils.getUploadFileNameFromExtra(personImage.extras)
        // Null and empty paths are dropped, so only real files are zipped.
        val paths = aiUploadFileList.mapNotNull { it.filePath }.filter { it.isNotEmpty() }
        val aiUploadFile = ZipUtils.compressAndSplit(aiUploadFileList, ArrayList(paths), albumName, uploadFileName)
        if (aiUploadFile == null) {
            helper.uploadFail(AsyncResult.create(-1), uploadFileName, null, (System.currentTimeMillis() - startTime).toInt())
            return
        }
        // The original train id goes to the server as extra info when new metadata has to be
        // requested.
        val result = helper.getRecreateImageUploadMeta(personImage, aiUploadFile, helper.mOriginalTrainId, rightId)
        helper.readyUploadFile(result, aiUploadFile, albumName, null, null,
            AiImageDataWrapUtils.getRealDefaultAvatar(personImage.avatarName ?: ""),
            File(aiUploadFile.filePath).nameWithoutExtension, viewModelScope)
    }

    /**
     * Hands the train id and people id stored on the helper, plus the given strings with null
     * turned into empty strings, to the train-id-first uploadMetaFinish overload; album time and
     * address are not passed on.
     */
    private fun uploadMetaInIo(albumTime: String?, helper: AiCreatePersonImageHelper, aiUploadFile: AiUploadFile,
                               uploadMetaData: UploadMeta, uploadFileName: String?, albumName: String?,
                               albumAddress: String?, avatarPath: String?) {
        helper.uploadMetaFinish(helper.mOriginalTrainId, aiUploadFile, uploadMetaData, uploadFileName ?: "",
            albumName ?: "", helper.mPeopleId, avatarPath ?: "")
    }

    /**
     * Hands off to the train-id-first uploadFileFinish overload and always returns null.
     */
    private suspend fun uploadFileFinishInIo(albumTime: String?, albumName: String?, avatarPath: String?,
                                             uploadMetaData: UploadMeta, helper: AiCreatePersonImageHelper): Any? {
        helper.uploadFileFinish(helper.mOriginalTrainId, albumName ?: "", helper.mPeopleId, uploadMetaData)
        return null
    }

    /**
     * Called once every block is uploaded: reports the upload and records the finished image.
     */
    private suspend fun createAlbumAfterAllBlocks(helper: AiCreatePersonImageHelper, result: AsyncResult<UploadMeta>,
                                                  albumName: String, avatarPath: String, albumTime: String?,
                                                  aiUploadFileInfo: AiUploadFile) {
        // Reports success with the elapsed milliseconds and the bytes counted from successful
        // block callbacks, then runs the finish step with the server metadata.
        helper.trackUploadStatus("成功", (System.currentTimeMillis() - helper.startTime).toInt(), aiUploadFileInfo,
            helper.uploadFileSize.get())
        helper.uploadFileFinish(result.mData, albumName, avatarPath, albumTime)
    }

    /**
     * Used when the split produced no blocks; it runs the same finish step as the last-block case.
     */
    private suspend fun createAlbumFromUpload(helper: AiCreatePersonImageHelper, result: AsyncResult<UploadMeta>,
                                              albumName: String, avatarPath: String, albumTime: String?,
                                              aiUploadFileInfo: AiUploadFile) {
        createAlbumAfterAllBlocks(helper, result, albumName, avatarPath, albumTime, aiUploadFileInfo)
    }

    /**
     * 准备创建相册，创建相册前的工作
     */
    fun createPersonImage(albumName: String, peopleId: String, avatarPath: String, uploadMetaDataInfoList: ArrayList<AiUploadBaseImageInfo>,
                          uploadFileInfoList: ArrayList<String>, extraInfo: String?, uploadFileName: String,
                          rightId: String, viewModelScope: CoroutineScope) {
        DefaultLogger.w(TAG, "createPersonImage: start")
        // The timer, byte counter and recreate flag are reset on each run. Durations are measured
        // from startTime in milliseconds.
        startTime = System.currentTimeMillis()
        uploadFileSize.set(0)
        isRecreateImage = false
        // extraInfo serves both as the original train id for the finish steps and as the extra
        // info sent with the metadata request.
        mOriginalTrainId = extraInfo
        mPeopleId = peopleId

        // Returns at once; zipping, the network request and the uploads all happen in the launched
        // IO coroutine, which is tied to the given scope.
        viewModelScope.launch(Dispatchers.IO) {
            createPersonImageInBackground(uploadMetaDataInfoList, uploadFileInfoList, albumName, uploadFileName,
                (this@AiCreatePersonImageHelper), extraInfo, peopleId, avatarPath, viewModelScope, rightId)
        }
    }

    /**
     * 准备创建相册，创建相册前的工作
     */
    fun reCreateImage(personImage: PersonImage, aiUploadFileList: ArrayList<AiUploadBaseImageInfo>, rightId: String,
                      viewModelScope: CoroutineScope) {
        DefaultLogger.w(TAG, "reCreateImage: ready to reCreateImage!!!")
        // Stays true unless getRecreateImageUploadMeta has to request fresh metadata;
        // mOriginalTrainId and mPeopleId are set later, in the background step.
        isRecreateImage = true
        startTime = System.currentTimeMillis()
        uploadFileSize.set(0)
        viewModelScope.launch(Dispatchers.IO) {
            reCreateImageInBackground(personImage, aiUploadFileList, this@AiCreatePersonImageHelper, rightId, viewModelScope)
        }

    }

    /**
     * 以逗号拼接待上传图片的云端id
     */
    internal fun buildMedias(uploadImageList: ArrayList<AiUploadBaseImageInfo>): String {
        // Example: cloud ids 11, 12 and 13 give "11,12,13"; an empty list gives an empty string.
        val iterator = uploadImageList.iterator()
        if (!iterator.hasNext()) {
            return ""
        }
        val builder = StringBuilder(iterator.next().cloudId.toString())
        while (iterator.hasNext()) {
            builder.append(",")
            builder.append(iterator.next().cloudId.toString())
        }
        return builder.toString()
    }

    /**
     * 优先复用已保存的上传元数据；训练状态异常或元数据缺失时取消当前形象并重新上传元数据
     */
    private fun getRecreateImageUploadMeta(personImage: PersonImage, aiUploadFile: AiUploadFile, extraInfo: String?,
                                           rightId: String): AsyncResult<UploadMeta> {
        val uploadMetaFromExtra = AiImageDataWrapUtils.getUploadMetaFromExtra(personImage.extras)
        // Stored metadata is reused straight away only when the train id has not timed out and the
        // metadata exists.
        if (AiImageStatusUtils.isTrainIdOverTime(personImage) || uploadMetaFromExtra == null) {
            val trainStateResult = RequestUtils.queryTrainState(AiImageDataWrapUtils.getTrainIdFromExtra(personImage.extras ?: ""))
            // Any of these leads to a fresh upload: the query failed, it returned no data, the
            // training has failed, or no stored metadata exists.
            if (trainStateResult.mError != 0 || trainStateResult.mData == null
                || AiImageStatusUtils.isFailed(AiImageStatusUtils.dealTrainState(trainStateResult.mData.status))
                || uploadMetaFromExtra == null) {
                // The stale image is cancelled in the database before new metadata is requested,
                // so the old and new entries do not both stay active.
                AiImageDBHelper.cancelCurrentImage(personImage)
                val result = RequestUtils.uploadMeta(aiUploadFile, personImage.imagePeopleName, extraInfo, personImage.peopleId, rightId)
                if (result.mError == 0 && result.mData != null) {
                    // With fresh metadata this counts as a new image, so readyUploadFile will
                    // record it through uploadMetaFinish.
                    isRecreateImage = false
                }
                return result
            }
            // The training is still valid here, so the stored metadata is read again and returned
            // as a success.
            return AsyncResult.create(0, AiImageDataWrapUtils.getUploadMetaFromExtra(personImage.extras))
        }
        return AsyncResult.create(0, uploadMetaFromExtra)
    }

    private suspend fun uploadMetaFinish(uploadMetaData: UploadMeta, albumName: String?, albumTime: String?,
                                         albumAddress: String?, avatarPath: String?, uploadFileName: String?,
                                         aiUploadFile: AiUploadFile) {
        withContext(Dispatchers.IO) {
            uploadMetaInIo(albumTime, this@AiCreatePersonImageHelper, aiUploadFile, uploadMetaData, uploadFileName, albumName, albumAddress, avatarPath)
        }
    }

    private suspend fun uploadFileFinish(uploadMetaData: UploadMeta, albumName: String?, avatarPath: String?,
                                         albumTime: String?): Any? {
        DefaultLogger.w(TAG, "uploadFileFinish: cost time is ${System.currentTimeMillis() - startTime}")
        AiGlobalHelper.notifyFinish()
        AiGlobalHelper.notifyUploadState(true)
        return withContext(Dispatchers.IO) {
            uploadFileFinishInIo(albumTime, albumName, avatarPath, uploadMetaData, this@AiCreatePersonImageHelper)
        }
    }

    private suspend fun readyUploadFile(result: AsyncResult<UploadMeta>, aiUploadFileInfo: AiUploadFile, albumName: String,
                                        albumTime: String?, albumAddress: String?, avatarPath: String,
                                        uploadFileName: String, viewModelScope: CoroutineScope) {
        // 一个信号量，用于判断是否所有的block都已经上传完
        val semaphore = AtomicInteger(0)
        if (result.mError == 0 && result.mData != null) {
            DefaultLogger.w(TAG, "createPersonImage: ready upload file ,blockSize is ${aiUploadFileInfo.blockInfo.size}")
            // Kept so that cancelUpload can cancel the image the server just accepted.
            mCurrentImageTrainId = result.mData.trainId
            if (!isRecreateImage) {
                uploadMetaFinish(result.mData, albumName, albumTime, albumAddress, avatarPath, uploadFileName, aiUploadFileInfo)
            }

            // The callback receives one result per block; upload futures are added to
            // uploadFileFutureList so that a failure or cancelUpload can stop them.
            AiUploadFileUtil.readyUploadFile(aiUploadFileInfo, result.mData, uploadFileFutureList) {
                if (it != null) {
                    // it 为Pair<Int, Long>类型，first为本次block上传状态，second为文件大小
                    if (it.first == -1) {
                        // A failed block reports failure right away and is not counted, so the
                        // count can no longer reach the block count.
                        uploadFail(result, uploadFileName, null, (System.currentTimeMillis() - startTime).toInt())
                    } else {
                        // With zero blocks the count below can never equal the size (the first
                        // count is already 1), so this branch is the only way to finish.
                        if (aiUploadFileInfo.blockInfo.isEmpty() && it.first == 1) {
                            viewModelScope.launch {
                                createAlbumFromUpload(this@AiCreatePersonImageHelper, result, albumName, avatarPath, albumTime, aiUploadFileInfo)
                            }
                        }
                        // Example: with 3 blocks, the third callback that is not a failure brings
                        // the count to 3 and starts the finish step once; callbacks with a null
                        // result are not counted.
                        if (semaphore.addAndGet(1) == aiUploadFileInfo.blockInfo.size) {
                            viewModelScope.launch {
                                createAlbumAfterAllBlocks(this@AiCreatePersonImageHelper, result, albumName, avatarPath, albumTime,
                                    aiUploadFileInfo)
                            }
                        }
                        // Only status 1 adds bytes; other non-failure statuses still count toward
                        // finishing.
                        if (it.first == 1) {
                            uploadFileSize.getAndAdd(it.second)
                        }
                    }
                }
                // The callback always returns true.
                return@readyUploadFile true
            }
        } else {
            // Rejected or empty metadata ends the run before any block is uploaded, and the
            // server's error code is logged.
            uploadFail(result, uploadFileName, null, (System.currentTimeMillis() - startTime).toInt())
            DefaultLogger.w(TAG, "createPersonImage: upload meta is refused, ${result.mError}")
        }
    }

    fun getCurrentTrainId(): String {
        // Returns an empty string when no metadata has been accepted yet.
        return mCurrentImageTrainId ?: ""
    }

    fun setCurrentTrainId(mCurrentImageTrainId: String?) {
        this.mCurrentImageTrainId = mCurrentImageTrainId
    }

    fun cancelUpload(originalTrainId: String) {
        AiThreadManager.requestPool.submit {
            // An empty original train id falls back to the current one; the database cancel runs
            // on the request pool, off the caller's thread.
            AiImageDBHelper.cancelCurrentImage((if (TextUtils.isEmpty(originalTrainId)) mCurrentImageTrainId else originalTrainId) ?: "")
        }
        // The futures are cancelled right away on the calling thread, without waiting for the
        // database cancel.
        cancelUploadFileTask()
    }

    /**
     * 已有人物相册时进入相册页，否则进入选图引导页
     */
    fun readyToSelectPhoto(activity: FragmentActivity) {
        // Users who already have a person album go to the album page, tagged with the progress
        // source; otherwise they go to the photo selection guide.
        if (AiPersonAlbumDataHelper.hasPersonAlbum(activity)) {
            IntentUtils.startActivity(activity, Intent(activity, AiPersonAlbumActivity::class.java).apply {
                putExtra("enter_source", AiTrackUtils.AI_PROGRESS_SOURCE)
            })
        } else {
            AiJumpGuideHelper.getInstance().jumpToSelectGuidePage(activity, "com.miui.gallery.action.AI_SELECT_PHOTO")
        }
        // The calling activity is finished on both paths.
        activity.finish()
    }

    private fun cancelUploadFileTask() {
        try {
            if (uploadFileFutureList.isNotEmpty()) {
                uploadFileFutureList.forEach {
                    if (!it.isDone) {
                        // cancel(true) also interrupts uploads already running; finished futures
                        // are skipped, and any exception during cancelling is ignored.
                        it.cancel(true)
                    }
                }
            }
        } catch (e: Throwable) {
            // do nothing
        }
    }

    private fun uploadFail(result: AsyncResult<UploadMeta>, uploadFileName: String? = null, aiUploadFileInfo: AiUploadFile? = null,
                           duration: Int) {
        cancelUploadFileTask()
        ZipUtils.deleteUploadFileByTrainId()
        // Every caller in this class passes null file info, so the photo counts are left out and
        // the reported upload size is 0.
        trackUploadStatus("失败", duration, aiUploadFileInfo, aiUploadFileInfo?.let { uploadFileSize.get() } ?: 0L)
        // The view model gets the original result, so it sees the server's error code or -1 for a
        // local zip failure.
        mViewModel.get()?.refuseUpload(result)
    }

    private fun trackUploadStatus(status: String, duration: Int, aiUploadFileInfo: AiUploadFile?, uploadFileSize: Long) {
        val params = hashMapOf<String, Any>("tip" to "1386.4.0.1.35571",
            "status" to status, "duration" to duration).apply {
            aiUploadFileInfo?.let {
                val allPhotoNumber = it.imageList.size
                // Images with flag 0 are counted as uploaded; for example, 5 images with 2 flagged
                // 0 give photo_number 5 and photo_number_upload 2.
                val uploadPhotoNumber = it.imageList.filter { aiUploadMetaDataInfo ->
                    aiUploadMetaDataInfo.flag == 0
                }.size
                val allPhotoSize = it.fileSize
                put("photo_number", allPhotoNumber)
                put("photo_number_upload", uploadPhotoNumber)
                put("file_size", allPhotoSize)
                put("upload_file_size", uploadFileSize)
            }
        }
        TrackController.trackStatus(params)
    }

}

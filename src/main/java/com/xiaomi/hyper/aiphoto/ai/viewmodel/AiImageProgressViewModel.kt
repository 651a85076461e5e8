/*
 * Drives the screen that shows progress while a person image is created from uploaded photos,
 * exposing four StateFlows: shuffled photo rows, the current ImageProgressState, a waiting
 * message, and a flag asking the user to confirm re-creation. initData picks one of two paths from
 * the argument Bundle: a fresh creation that hands the photo lists to AiCreatePersonImageHelper,
 * or a resume that loads the stored PersonImage, rebuilds its photo list from local and cloud
 * sources, and then either polls the training state or moves to re-creation. Upload outcomes
 * arrive through refuseUpload and uploadFileSuccess, and polling runs through queryTrainState
 * together with the lazy countdown timer, whose finish triggers the next query. mArguments,
 * mTrainId, mPersonImage and mUploadFileList are shared by these paths, so initData has to run
 * before confirmRecreate or cancelUpload read them.
 */
package com.xiaomi.hyper.aiphoto.ai.viewmodel

import android.os.Bundle
import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.miui.gallery.analytics.TrackController
import com.miui.gallery.util.BaseBuildUtil
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.AiPhotoApp
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.AiCreatePersonImageHelper
import com.xiaomi.hyper.aiphoto.ai.AiPersonAlbumDataHelper
import com.xiaomi.hyper.aiphoto.ai.bean.AiUploadBaseImageInfo
import com.xiaomi.hyper.aiphoto.ai.bean.PersonImage
import com.xiaomi.hyper.aiphoto.ai.bean.TrainState
import com.xiaomi.hyper.aiphoto.ai.bean.UploadMeta
import com.xiaomi.hyper.aiphoto.ai.ext.launch
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageDBHelper
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageDataWrapUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiPreWorkUtils
import com.xiaomi.hyper.aiphoto.ai.utils.RefreshDataCountDownTimer
import com.xiaomi.hyper.aiphoto.ai.utils.RequestUtils
import com.xiaomi.hyper.aiphoto.ai.utils.TimeUtils
import com.xiaomi.hyper.aiphoto.cloud.AsyncResult
import com.xiaomi.hyper.aiphoto.util.FileUtils
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as its own lifecycle observer: the owner has to add it to a lifecycle for onCreate to
 * register the countdown timer, and onDestroy removes only this object from that lifecycle.
 */
class AiImageProgressViewModel : ViewModel(), DefaultLifecycleObserver {

    companion object {
        private const val TAG = "AiImageProgressViewModel"
    }

    /**
     * 加载步骤
     */
    enum class ImageProgressState {
        /**
         * 默认状态
         */
        NONE,

        /**
         * 传输文件
         */
        DEAL_FILE,

        /**
         * 生成人像
         */
        CREATING_IMAGE,

        /**
         * 生成成功
         */
        FINISH_SUCCESS,

        /**
         * 生成失败
         */
        FINISH_FAIL,

        /**
         * 生成失败，非人像
         */
        FINISH_FAIL_ILLEGAL_PHOTO,

        /**
         * 传文件失败
         */
        FINISH_UPLOAD_FILE_FAIL,

        /**
         * 传文件失败，无上传权限
         */
        FINISH_UPLOAD_NO_RIGHT

    }

    // 是否手动取消上传，手动取消后上传失败不做处理
    private var isManualCancel = false

    /**
     * Rows of shuffled photos keyed line0, line1 and so on; stays null until notifyUpdateUI first
     * runs.
     */
    private val _lineData = MutableStateFlow<Map<String, ArrayList<AiUploadBaseImageInfo>>?>(null)
    /**
     * Starts at NONE and is written both from the main scope and from blocks run with
     * Dispatchers.IO; updateImageProgress is the path that can re-emit an unchanged final state.
     */
    private val _imageProgress = MutableStateFlow(ImageProgressState.NONE)
    /**
     * An empty string means no wait text; dealTrainState clears it before choosing a new message.
     */
    private val _waitMsg = MutableStateFlow("")
    /**
     * Becomes true only in ensureRecreateImage when direct re-creation is not requested; nothing
     * in this class sets it back to false.
     */
    private val _confirmReCreateImage = MutableStateFlow(false)

    /**
     * Photo list handed to re-creation; it is always replaced wholesale with clear then addAll,
     * never merged.
     */
    private val mUploadFileList = ArrayList<AiUploadBaseImageInfo>()
    /**
     * Created on first use with a period of 60 * 1000 ms, one minute; on finish with a non-null
     * train id it queries the state again, and queryTrainState rearms it, which forms the polling
     * loop.
     */
    private val mCountDownTime by lazy {
        object : RefreshDataCountDownTimer<String>(60 * 1000L) {
            override fun onFinish(trainId: String?) {
                if (trainId != null) {
                    queryTrainState(trainId)
                }
            }
        }
    }
    /**
     * Handles create, re-create, cancel and photo selection, and keeps a current train id that
     * confirmRecreate falls back to.
     */
    private val mCreateImageHelper = AiCreatePersonImageHelper(this)

    // 记录是否来自精选页面，如果是，则不重新选择照片而直接关闭页面
    private var isFromSelectPhotoPage = true

    // 当前生成图片的名字
    private var mImageName = ""

    // 当前训练的 id
    private var mTrainId = ""
    /**
     * Bundle from the last initData call; empty before that, so reads of trainId or rightId fall
     * back to their defaults.
     */
    private var mArguments = Bundle()
    /**
     * Set by the resume path of initData or by uploadPersonImage; confirmRecreate loads it lazily
     * while it is still null.
     */
    private var mPersonImage : PersonImage? = null

    /**
     * 获取当前生成图片的名字
     */
    fun getImageName() = mImageName

    /**
     * 获取当前训练的 id
     */
    fun getTrainId() = mTrainId

    /**
     * 用户确认重新生成图片
     */
    fun confirmRecreate() {
        // The file-processing state is shown at once, before the IO work below starts.
        _waitMsg.value = AiPhotoApp.sGetAndroidContext().getString(R.string.ai_deal_tile_text)
        _imageProgress.value = ImageProgressState.DEAL_FILE

        launch({
            // The Bundle's trainId wins; the helper's current train id, which ensureRecreateImage
            // sets to the image token, is used only when the Bundle has none.
            if (mPersonImage == null) {
                mPersonImage = AiImageDBHelper.queryByTrainId(mArguments.getString("trainId", null) ?: mCreateImageHelper.getCurrentTrainId())
            }

            // A null image and an empty token both count as missing, which sends the flow back to
            // a full creation from the Bundle extras.
            if (mPersonImage?.imageToken.isNullOrEmpty()) {
                // 数据异常时重新走创建流程
                readyToCreatePersonImage(mArguments)
            } else {
                mPersonImage?.apply {
                    mCreateImageHelper.reCreateImage(this, mUploadFileList, mArguments.getString("rightId", ""), viewModelScope)
                }
            }
        }, Dispatchers.IO)

    }

    /**
     * Reached only for a stored image with status 101. With recreate_image_direct set it
     * re-creates at once; otherwise it stores the image token as the helper's current train id and
     * raises the confirm flag, so a later confirmRecreate can find the image by that id.
     */
    private fun ensureRecreateImage(arguments: Bundle, personImage: PersonImage, uploadFileList: ArrayList<AiUploadBaseImageInfo>) {
        _imageProgress.value = ImageProgressState.DEAL_FILE
        _waitMsg.value = AiPhotoApp.sGetAndroidContext().getString(R.string.ai_deal_tile_text)

        if (arguments.getBoolean("recreate_image_direct", false)) {
            mCreateImageHelper.reCreateImage(personImage, uploadFileList, arguments.getString("rightId", ""), viewModelScope)
        } else {
            mCreateImageHelper.setCurrentTrainId(personImage.getImageToken())
            _confirmReCreateImage.value = true
        }
    }

    /**
     * 是否正在传输文件
     */
    fun isDealingFile() = _imageProgress.value == ImageProgressState.DEAL_FILE

    /**
     * Both serializable lists are cast without a null check, so the Bundle must carry
     * uploadPhotoFileInfo and uploadPhotoMetaDataInfo; every string key falls back to an empty
     * string.
     */
    private fun readyToCreatePersonImage(arguments: Bundle) {
        val uploadFileList = arguments.getSerializable("uploadPhotoFileInfo") as ArrayList<String>
        val uploadMetaList = arguments.getSerializable("uploadPhotoMetaDataInfo") as ArrayList<AiUploadBaseImageInfo>

        val uploadFileName = arguments.getString("uploadFileName", "")
        val imageName = arguments.getString("album_name", "")
        mTrainId = arguments.getString("trainId", "")
        val avatarPath = arguments.getString("face_album_cover", "")
        mImageName = imageName
        val rightId = arguments.getString("rightId", "")
        val albumId = arguments.getString("album_id", "")
        DefaultLogger.d(TAG, "initData:image name is $imageName,upload list size ${uploadMetaList.size}")

        // The re-creation list and the UI rows are filled before the helper starts, so the rows
        // are available while the upload runs.
        mUploadFileList.clear()
        mUploadFileList.addAll(uploadMetaList)
        notifyUpdateUI(uploadMetaList)

        mCreateImageHelper.createPersonImage(imageName, albumId, avatarPath, uploadMetaList, uploadFileList, mTrainId, uploadFileName, rightId, viewModelScope)
        
        // 埋点上报：训练开始
        TrackController.trackView(HashMap<String, String>().apply {
            put("tip", "1386.4.0.1.35474")
            put("train_id", mTrainId)
            put("enter_source", arguments.getString("enter_source", ""))
        })
    }

    /**
     * Builds 5 rows on folding devices and 3 otherwise, each a separately shuffled copy of the
     * whole list; with 30 photos on a folding device that gives line0 to line4, each holding all
     * 30 in its own order. LinkedHashMap keeps the rows in index order.
     */
    private fun notifyUpdateUI(uploadFileList: ArrayList<AiUploadBaseImageInfo>) {
        val lineCount = if (BaseBuildUtil.isFoldingDevice()) {
            5
        } else {
            3
        }

        val lineData = LinkedHashMap<String, ArrayList<AiUploadBaseImageInfo>>()

        for (i in 0 until lineCount) {
            val lineList = ArrayList<AiUploadBaseImageInfo>()
            lineList.addAll(uploadFileList)
            Collections.shuffle(lineList)
            lineData["line$i"] = lineList
        }

        _lineData.value = lineData
    }

    /**
     * Returns an empty string when either value is null. With a queue count of 0 only the
     * remaining time is shown; with, say, 3 the plural queue text built from 3 is joined with the
     * remaining-time text through ai_create_image_queue_time.
     */
    private fun getQueueTime(queueCount: Int?, remainedTime: Int?): String {
        if (null == queueCount || null == remainedTime) {
            return ""
        }

        if (queueCount == 0) {
            return getRemainTimeStr(remainedTime)
        }

        return AiPhotoApp.sGetAndroidContext().resources.run {
            getString(
                    R.string.ai_create_image_queue_time,
                    getQuantityString(R.plurals.ai_create_image_queue, queueCount, queueCount),
                    getRemainTimeStr(remainedTime)
            )
        }
    }

    /**
     * A null time gives an empty string instead of calling TimeUtils.
     */
    private fun getRemainTimeStr(remainedTime: Int?): String {
        return remainedTime?.run { TimeUtils.getProgressRemainTime(this) } ?: ""
    }

    /**
     * The request runs on Dispatchers.Default. The timer is reset and restarted as soon as the
     * request returns, before its error code is checked, so the countdown is rearmed even when a
     * query fails; only mError 0 with non-null data reaches dealTrainState.
     */
    private fun queryTrainState(trainId: String) {
        launch({
            withContext(Dispatchers.Default) {
                val queryResult = async {
                    RequestUtils.queryTrainState(trainId).also {
                        mCountDownTime.reset()
                        mCountDownTime.readyStart(trainId)
                    }
                }.await()
                if (queryResult.mError == 0) {
                    queryResult.mData?.apply { dealTrainState(this, trainId) }
                }
            }
        })
    }

    /**
     * 处理训练状态
     */
    private fun dealTrainState(trainState: TrainState, trainId: String) {
        DefaultLogger.w(TAG, "queryTrainState:trainStatus is ${trainState.status}")
        // Cleared first, so a status outside the handled cases leaves no stale wait text.
        _waitMsg.value = ""
        when (trainState.status) {
            // Statuses 0 to 2 show the queue position plus the remaining time, while 3 and 4 show
            // only the remaining time.
            0, 1, 2 -> {
                _waitMsg.value = getQueueTime(trainState.queueCount, trainState.remainedTime)
            }

            3, 4 -> {
                _waitMsg.value = getRemainTimeStr(trainState.remainedTime)
            }

            // The database record is updated and handleNoPreWork runs before FINISH_SUCCESS is
            // set, so observers react only after both steps are done.
            5 -> {
                launch({
                    AiImageDBHelper.updateImageLoadingState(5, trainId)
                    AiPreWorkUtils.handleNoPreWork(trainId)
                    _imageProgress.value = ImageProgressState.FINISH_SUCCESS
                }, Dispatchers.IO)
            }

            12 -> {
                // 这里对人脸图不合法做特殊处理
                launch({
                    AiImageDBHelper.cancelCurrentImage(trainId)
                    _imageProgress.value = ImageProgressState.FINISH_FAIL_ILLEGAL_PHOTO
                }, Dispatchers.IO)
            }

            // Cancels the stored image the same way as status 12 but reports the general failure
            // state.
            13, 14, 15 -> {
                launch({
                    AiImageDBHelper.cancelCurrentImage(trainId)
                    _imageProgress.value = ImageProgressState.FINISH_FAIL
                }, Dispatchers.IO)
            }
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)

        // Attaches the countdown to the owner's lifecycle so it receives the same lifecycle events
        // as this observer.
        owner.lifecycle.addObserver(mCountDownTime)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)

        owner.lifecycle.removeObserver(this)
    }

    /**
     * show_image_progress selects the resume path, which shows CREATING_IMAGE immediately and
     * loads the rest in a coroutine; otherwise the fresh creation path starts synchronously in
     * DEAL_FILE.
     */
    fun initData(arguments: Bundle) {
        val isReCreateImage: Boolean = arguments.getBoolean("show_image_progress", false)

        // Compared with the literal enter_source value; a missing key gives an empty string and
        // therefore false.
        isFromSelectPhotoPage =
            TextUtils.equals("精选页", arguments.getString("enter_source", ""))

        mArguments = arguments

        if (isReCreateImage) {
            _imageProgress.value = ImageProgressState.CREATING_IMAGE
            // 获取imageName，显示进度布局并开始轮训
            mTrainId = arguments.getString("trainId", "")
            launch({
                val personImage = async(Dispatchers.IO) {
                    // A record found by train id with status 92 is passed over in favour of
                    // queryByAfterTrainId with the same id.
                    val trainingImage = AiImageDBHelper.queryByTrainId(mTrainId).run {
                        takeIf { status != 92 }
                    } ?: AiImageDBHelper.queryByAfterTrainId(mTrainId)
                    trainingImage
                }.await()
                mPersonImage = personImage
                mImageName = personImage.imagePeopleName
                // 埋点上报：开始训练
                val isUpdateImage =
                    AiImageDataWrapUtils.isUpdateImage(personImage.extras) || AiImageDataWrapUtils.isCloudUpdateImage(
                        personImage.extras
                    )
                TrackController.trackView(HashMap<String, String>().apply {
                    put("tip", "1386.4.0.1.35474")
                    put("train_id", personImage.imageToken)
                    put("enter_source", arguments.getString("enter_source", ""))
                    // action_type reports 更新 when either update check on the extras passes,
                    // otherwise 新建.
                    put("action_type", "更新".takeIf { isUpdateImage } ?: "新建")
                })


                val metaInfoList = async(Dispatchers.IO) {
                    AiPersonAlbumDataHelper.queryPhotoByIds(personImage.mediaIds)
                }.await()

                val uploadFileList = ArrayList<AiUploadBaseImageInfo>()

                // Only entries with a positive id are kept; each kept file is hashed with SHA-256
                // from its local path, which is why this runs on IO.
                async(Dispatchers.IO) {
                    metaInfoList.forEach {
                        if (it.id > 0) {
                            uploadFileList.add(
                                AiUploadBaseImageInfo(
                                    filePath = it.localPath,
                                    size = it.size ?: 0,
                                    sha256 = FileUtils.getSha256(it.localPath),
                                    cloudId = it.cloudId,
                                    isFromCloud = false,
                                    uri = it.uri
                                )
                            )
                        }
                    }
                }.await()

                // Fewer than 25 local photos, empty included, trigger the cloud lookup; cloud
                // hashes are appended rather than swapped in, so 18 local photos and 30 cloud
                // images give 48 entries. A nonzero mError or missing data appends nothing.
                if (uploadFileList.isEmpty() || uploadFileList.size < 25) {

                    DefaultLogger.d(
                        TAG,
                        "no local data with size ${uploadFileList.size}, try cloud "
                    )

                    // 尝试从云端获取
                    val cloudImageInfoList = async(Dispatchers.IO) {
                        val result = RequestUtils.getModelImages(mTrainId)
                        if (result.mError == 0) result.mData?.images else null
                    }.await()

                    cloudImageInfoList?.apply {
                        this.forEach {
                            uploadFileList.add(
                                AiUploadBaseImageInfo(
                                    sha256 = it.hash,
                                    isFromCloud = true
                                )
                            )
                        }
                    }

                    DefaultLogger.d(
                        TAG,
                        "cloud data ${uploadFileList.size}"
                    )
                }
                // The list is replaced only after both sources are gathered, so observers see one
                // complete list.
                mUploadFileList.clear()
                mUploadFileList.addAll(uploadFileList)
                notifyUpdateUI(uploadFileList)

                // Status 101 goes to the re-creation decision; any other status resumes polling at
                // once.
                if (personImage.status == 101) {
                    // 需要重新生成时，弹出重新生成图像弹框或直接重新生成
                    ensureRecreateImage(arguments, personImage, uploadFileList)
                } else {
                    _waitMsg.value =
                        AiPhotoApp.sGetAndroidContext().getString(R.string.ai_deal_tile_text)
                    _imageProgress.value = ImageProgressState.CREATING_IMAGE
                    queryTrainState(mTrainId)
                }
            })
        } else {
            _waitMsg.value = AiPhotoApp.sGetAndroidContext().getString(R.string.ai_deal_tile_text)
            _imageProgress.value = ImageProgressState.DEAL_FILE
            readyToCreatePersonImage(arguments)
        }
    }


    fun getLineData(): StateFlow<Map<String, ArrayList<AiUploadBaseImageInfo>>?> {
        return _lineData
    }

    fun getImageProgress(): StateFlow<ImageProgressState> {
        return _imageProgress
    }

    fun getWaitMsg(): StateFlow<String> {
        return _waitMsg
    }

    fun getConfirmReCreateImage(): StateFlow<Boolean> {
        return _confirmReCreateImage
    }

    /**
     * 取消传输文件
     */
    fun cancelUpload() {
        DefaultLogger.w(TAG, "cancelUpload: cancel upload file and create image!")
        isManualCancel = true

        // Uses the trainId from the Bundle, not mTrainId, and passes an empty string when it is
        // absent. The flag is set before the helper call, so a failure reported during
        // cancellation is ignored by refuseUpload.
        mCreateImageHelper.cancelUpload(mArguments.getString("trainId", null) ?: "")
    }

    /**
     * 上传失败或无上传权限
     */
    fun refuseUpload(uploadMeta: AsyncResult<*>) {
        DefaultLogger.w(TAG, "refuseUpload: is cancel by manual $isManualCancel")
        // Error 70005 always reports FINISH_UPLOAD_NO_RIGHT, even after a manual cancel; any other
        // error is reported only when the user did not cancel.
        if (uploadMeta.mError == 70005) {
            updateImageProgress(ImageProgressState.FINISH_UPLOAD_NO_RIGHT)
        } else {
            if (!isManualCancel) {
                updateImageProgress(ImageProgressState.FINISH_UPLOAD_FILE_FAIL)
            }
        }
    }

    /**
     * 文件传输成功
     */
    fun uploadFileSuccess(uploadMeta: UploadMeta) {
        DefaultLogger.w(TAG, "uploadFileSuccess:trainId is ${uploadMeta.trainId}")
        // Polls with the train id from the upload result rather than mTrainId.
        _imageProgress.value = ImageProgressState.CREATING_IMAGE
        queryTrainState(uploadMeta.trainId)
    }

    /**
     * 重新选择照片，如果来自精选页面，则直接关闭当前页面
     */
    fun reSelectPhoto(activity: FragmentActivity) {
        if (isFromSelectPhotoPage) {
            activity.finish()
        } else {
            mCreateImageHelper.readyToSelectPhoto(activity)
        }
    }

    private fun updateImageProgress(newImageProgressState: ImageProgressState) {
        // MutableStateFlow drops a value equal to the current one, so a repeated final state would
        // never reach collectors; passing through NONE for 100 ms makes the same state emit again,
        // for example a second FINISH_UPLOAD_FILE_FAIL after a retry.
        if (_imageProgress.value == newImageProgressState) {
            viewModelScope.launch(block = {
                _imageProgress.value = ImageProgressState.NONE
                delay(100)
                _imageProgress.value = newImageProgressState
            })
        } else {
            _imageProgress.value = newImageProgressState
        }
    }

    /**
     * Lets the caller supply the image so that confirmRecreate skips its database lookup.
     */
    fun uploadPersonImage(personImage: PersonImage) {
        mPersonImage = personImage
    }


}

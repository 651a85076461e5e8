/*
 * Picks photos for an AI image from a person album or a given id list, screens them one by one and
 * publishes the growing result, countdown and state as flows. selectPhoto loads candidates on IO
 * into selectItemList, and startSelect walks a copy of that queue, appending each accepted photo
 * to the shared _itemList (a header plus 35 placeholders at first) and removing every processed
 * photo from the queue. A main-looper Handler ticks _countDownTime down once a second and ends the
 * run as a timeout at zero, while dealSelectState turns the number of accepted photos into the
 * final state. Lifecycle callbacks pause and resume the loop through volatile flags.
 * dealPhotoFromManualSelect reruns the loop in manual mode on ids the user picked, and
 * readyToCreateImage goes through a pay check before opening the create page.
 */
package com.xiaomi.hyper.aiphoto.ai.viewmodel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.miui.gallery.analytics.TrackController
import com.miui.gallery.util.BaseBuildUtil
import com.miui.gallery.util.BitmapUtils
import com.miui.gallery.util.face.FaceRegionRectF
import com.miui.gallery.util.logger.DefaultLogger
import com.miui.gallery.util.logger.logw
import com.xiaomi.hyper.aiphoto.AiPhotoApp
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.AiPersonAlbumDataHelper
import com.xiaomi.hyper.aiphoto.ai.AiSelectPhotoHelper
import com.xiaomi.hyper.aiphoto.ai.bean.AiCloudPhotoItem
import com.xiaomi.hyper.aiphoto.ai.bean.AiSelectHeaderItem
import com.xiaomi.hyper.aiphoto.ai.bean.AiSelectItem
import com.xiaomi.hyper.aiphoto.ai.bean.AiSelectPhotoItem
import com.xiaomi.hyper.aiphoto.ai.bean.TYPE_CLOUD_ITEM
import com.xiaomi.hyper.aiphoto.ai.bean.TYPE_PHOTO_ITEM
import com.xiaomi.hyper.aiphoto.ai.bean.TYPE_PLACE_HOLDER
import com.xiaomi.hyper.aiphoto.ai.ext.launch
import com.xiaomi.hyper.aiphoto.ai.pay.IPayResultListener
import com.xiaomi.hyper.aiphoto.ai.pay.PayHelper
import com.xiaomi.hyper.aiphoto.ai.pay.PayUtils
import com.xiaomi.hyper.aiphoto.ai.pay.bean.PayOrderInfo
import com.xiaomi.hyper.aiphoto.ai.utils.AiSelectFilterSimilarHelper
import com.xiaomi.hyper.aiphoto.ai.utils.AiToastUtils
import com.xiaomi.hyper.aiphoto.ai.utils.PhotoFilterUtil
import com.xiaomi.hyper.aiphoto.depend.ext.DownloadType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import java.util.concurrent.CopyOnWriteArrayList

class AiSelectPhotoViewModel : ViewModel(), DefaultLifecycleObserver,
    IPayResultListener {

    companion object {}

    /**
     * Each state says whether screening is running and whether an image may be created;
     * isCanCreateImage and canNotifyUser are vars on shared enum constants, so every apply below
     * changes the value seen by every holder of that constant.
     */
    enum class SelectState(
        val isSelecting: Boolean,
        var isCanCreateImage: Boolean,
        var canNotifyUser: Boolean = true
    ) {
        SELECTING(
            isSelecting = true,
            isCanCreateImage = false,
        ),
        SELECT_LIST_FINISH(
            isSelecting = false,
            isCanCreateImage = false,
        ),
        COMPLETE(
            isSelecting = false,
            isCanCreateImage = true,
        ),
        TIMEOUT(
            isSelecting = false,
            isCanCreateImage = false,
        ),
        MANUAL_SELECT_FINISH(
            isSelecting = false,
            isCanCreateImage = false,
        ),
        MANUAL_SELECT_FINISH_NO_RESULT(
            isSelecting = false,
            isCanCreateImage = false,
        ),
        NONE(
            isSelecting = false,
            isCanCreateImage = false,
        )
    }


    /**
     * Volatile because the screening loop reads this flag on a background dispatcher while the
     * countdown handler and onDestroy set it from the main thread.
     */
    @Volatile
    private var stopSelect = false

    /**
     * Set by pauseSelect and cleared by resumeSelect; the loop checks it before each item, so a
     * pause takes effect at the next photo, not mid-photo.
     */
    @Volatile
    private var pauseSelect = false
    private val _selectState = MutableStateFlow(SelectState.NONE)
    val selectState: SharedFlow<SelectState> = _selectState

    /**
     * Comma-joined cloud ids of the person album, filled only on the person-album paths and passed
     * on by readyToSelectOtherPhoto.
     */
    private var _ids: String? = null

    private val _removeItem = MutableStateFlow<AiSelectItem?>(null)
    val removeItem: SharedFlow<AiSelectItem?> = _removeItem

    /**
     * Seconds left for automatic screening, lowered by one per handler tick;
     * dealPhotoFromManualSelect puts it back to 20.
     */
    private val _countDownTime = MutableStateFlow(20)
    val countDownTime: SharedFlow<Int> = _countDownTime

    /**
     * Queue of candidates not yet screened; startSelect removes each photo once handled, so after
     * a pause resumeSelect continues with only the rest.
     */
    private val selectItemList = arrayListOf<AiSelectItem>()

    // Copy-on-write lists: the selection loop adds on a background thread while the main thread
    // removes items and reads the list.
    private val _itemList = MutableStateFlow<CopyOnWriteArrayList<AiSelectItem>?>(null)
    val itemList: SharedFlow<CopyOnWriteArrayList<AiSelectItem>?> = _itemList

    private val _rightItem = MutableStateFlow<AiSelectItem?>(null)
    val rightItem: SharedFlow<AiSelectItem?> = _rightItem

    /**
     * The helper receives this view model as its argument.
     */
    private val mSelectPhotoHelper: AiSelectPhotoHelper = AiSelectPhotoHelper(this)
    private val mSimilarHelper: AiSelectFilterSimilarHelper = AiSelectFilterSimilarHelper()

    private var mArguments: Bundle? = null
    /**
     * Candidate count before screening, reported as photo_number by the tracking calls.
     */
    private var mOriginalPhotoCount: Int = 0

    private var isFromPersonAlbum: Boolean = false
    /**
     * Reference face passed to PhotoFilterUtil.filterPhoto; decoded lazily in manual mode and
     * recycled in onDestroy.
     */
    internal var tempFaceBitmap: Bitmap? = null
    private var hasStart: Boolean = false
    private var mAvatarPath: String? = null
    private var isManualPause = false
    /**
     * Local path of the first photo accepted from a person album, later decoded into
     * tempFaceBitmap for manual screening.
     */
    private var firstFacePhotoPath: String? = null
    private val mPayHelper: PayHelper by lazy { PayHelper(this) }

    private val _imageName = MutableStateFlow("")
    val imageName: SharedFlow<String> = _imageName

    private val _payResult = MutableSharedFlow<PayHelper.PayEvent>()
    val payResult: SharedFlow<PayHelper.PayEvent> = _payResult

    private var mUploadFileName: String = ""

    /**
     * Message 200 is the countdown tick: each tick drops the count by one and reschedules itself a
     * second later, so from 20 the run stops with a timeout after about 20 seconds unless paused,
     * which removes pending ticks.
     */
    private val mCountDownHandler: Handler by lazy {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when (msg.what) {
                    200 -> {
                        removeMessages(msg.what)
                        _countDownTime.value -= 1
                        if (_countDownTime.value > 0) {
                            sendEmptyMessageDelayed(200, 1000L)
                        } else {
                            stopSelect(true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: cloud ids 11 and 42 give _ids "11,42"; an empty list gives an empty string.
     */
    private fun buildPhotoIds(photoList: List<AiSelectPhotoItem>) {
        _ids = TextUtils.join(",",
            photoList.map {
                it.cloudId.toString()
            }.toTypedArray())
    }

    fun init(activity: FragmentActivity) {
        mSelectPhotoHelper.init(activity)
    }

    private fun getAlbumName(): String {
        return mArguments?.getString("album_name")
            ?: AiPhotoApp.sGetAndroidContext().getString(R.string.people_page_unname)
    }

    /**
     * Collects only AiSelectPhotoItem entries, skipping the header and placeholders; returns an
     * empty list while _itemList is null.
     */
    fun getSelectPhotoList(): List<AiSelectItem> {
        val photoList = arrayListOf<AiSelectItem>()
        _itemList.value?.forEach {
            if (it is AiSelectPhotoItem) {
                photoList.add(it)
            }
        }
        return photoList
    }

    /**
     * Counts items of photo or cloud type; the header and the placeholders never count, so a fresh
     * list of one header and 35 placeholders gives 0.
     */
    fun getSelectPhotoCount(): Int {
        var count = 0
        _itemList.value?.forEach {
            if (it.type == TYPE_PHOTO_ITEM || it.type == TYPE_CLOUD_ITEM) {
                count += 1
            }
        }
        return count
    }

    fun getSelectCloudList(): List<AiCloudPhotoItem> {
        val cloudList = arrayListOf<AiCloudPhotoItem>()
        _itemList.value?.forEach {
            if (it is AiCloudPhotoItem) {
                cloudList.add(it)
            }
        }
        return cloudList
    }

    /**
     * Returns the existing media items whose sha256 matches no cloud item currently in the list,
     * that is, the ones the user has dropped or that were never shown.
     */
    fun getUnSelectCloudList(): List<AiCloudPhotoItem> {
        // 已选择的照片使用sha256去重
        val cloudItems = mSelectPhotoHelper.getExistMediaIds(mArguments)
        val needUploadList = arrayListOf<AiCloudPhotoItem>()
        cloudItems.forEach { cloud ->
            val find = getSelectCloudList().find {
                it.sha256 == cloud.sha256
            } != null
            if (!find) {
                needUploadList.add(cloud)
            }
        }
        return needUploadList
    }

    /**
     * Built once and cached: the first call stores current millis plus "_" plus the album name's
     * hashCode, and later calls return that same name even for another album name.
     */
    fun getUploadFileName(albumName: String): String {
        if (mUploadFileName.isEmpty()) {
            mUploadFileName = System.currentTimeMillis().toString() + "_" + albumName.hashCode()
        }
        return mUploadFileName
    }

    /**
     * A downLoadType that names no DownloadType constant makes enumValueOf throw
     * IllegalArgumentException; a missing or empty one gives a null report type.
     */
    private fun generateHeadInfo(arguments: Bundle): AiSelectItem {
        val dateReportType =
            if (!TextUtils.isEmpty(arguments.getString("downLoadType", ""))) {
                enumValueOf<DownloadType>(
                    arguments.getString(
                        "downLoadType",
                        ""
                    )!!
                )
            } else {
                null
            }
        mAvatarPath = arguments.getString("face_album_cover")
        val headInfoItem = AiSelectHeaderItem(
            arguments.getString("album_name"),
            mAvatarPath,
            Uri.parse(
                arguments.getString(
                    "downloadUri",
                    Uri.EMPTY.toString()
                )
            ),
            dateReportType,
            arguments.getParcelable<FaceRegionRectF>("face_position_rect"),
            10,
            0,
            arguments.getLong("fileSize"),
            exifOrientation = arguments.getInt("exifOrientation", 1)
        )
        return headInfoItem
    }

    /**
     * Shows the header and 35 placeholders before any photo is accepted; accepted photos are
     * appended after the placeholders.
     */
    private fun initDefaultItem(arguments: Bundle) {
        val items = CopyOnWriteArrayList<AiSelectItem>()
        items.add(generateHeadInfo(arguments))
        for (i in 0 until 35) {
            items.add(AiSelectItem(TYPE_PLACE_HOLDER))
        }
        _itemList.value = items
    }

    /**
     * Runs on the IO dispatcher from selectPhoto: it loads candidates, records their count,
     * refills the queue and screens it in this same coroutine.
     */
    internal fun readyPhotoAndSelect(arguments: Bundle, context: Context) {
        initDefaultItem(arguments)
        _selectState.value = SelectState.SELECTING
        var cloudList = mutableListOf<AiSelectPhotoItem>()
        // Person-album runs query by server and local album id and keep the ids for
        // readyToSelectOtherPhoto; other runs query the ids the helper reads from the arguments.
        if (isFromPersonAlbum) {
            val serverId = arguments.getString("server_id_of_album", "")
            val localId = arguments.getString("local_id_of_album", "")
            cloudList = AiPersonAlbumDataHelper.queryPeopleAlbumContent(
                context,
                serverId,
                localId
            ).toMutableList()
            buildPhotoIds(cloudList)
        } else {
            val list =
                AiPersonAlbumDataHelper.queryPhotoByIds(mSelectPhotoHelper.getResultIds(arguments))
            cloudList.addAll(list)
        }
        mOriginalPhotoCount = cloudList.size
        selectItemList.clear()
        selectItemList.addAll(cloudList)
        startSelect(cloudList)
    }

    /**
     * A photo counts as already shown when any photo item in _itemList has the same cloudId; an
     * empty or null list means nothing is selected.
     */
    private fun isSelectedItem(item: AiSelectPhotoItem): Boolean {
        val selectList = _itemList.value
        if (selectList.isNullOrEmpty()) return false
        return selectList.find {
            (it is AiSelectPhotoItem && it.cloudId == item.cloudId)
        } != null
    }

    // 直接显示已有
    internal fun readyUpdatePhoto(arguments: Bundle) {
        // Shows the photos already used without screening, padding with placeholders up to 35, so
        // 30 existing items get 5 placeholders and 40 get none.
        val cloudItems = mSelectPhotoHelper.getExistMediaIds(arguments)
        val itemList = CopyOnWriteArrayList<AiSelectItem>()
        val headInfoItem = AiSelectHeaderItem(
            albumName = arguments.getString("album_name"),
            selectPhotoCount = cloudItems.size
        )
        itemList.add(headInfoItem)

        itemList.addAll(cloudItems)
        if (cloudItems.size < 35) {
            for (index in cloudItems.size until 35) {
                itemList.add(AiSelectItem(TYPE_PLACE_HOLDER))
            }
        }
        // The list is published first because getSelectPhotoCount below reads _itemList to set
        // isCanCreateImage.
        _itemList.value = itemList
        _selectState.value = SelectState.COMPLETE.apply {
            canNotifyUser = false
            isCanCreateImage = (getSelectPhotoCount() >= 25)
        }
    }

    /**
     * Update runs read existing photos and, for person albums, first wait for the album ids; other
     * runs start a fresh screening. Both paths run on IO.
     */
    fun selectPhoto(context: Context, arguments: Bundle) {
        mArguments = arguments
        isFromPersonAlbum = arguments.getBoolean("from_album", false)
        val updatePersonAlbum = arguments.getBoolean("update_person_image", false)
        launch {
            withContext(Dispatchers.IO) {
                if (!updatePersonAlbum) {
                    readyPhotoAndSelect(arguments, context)
                } else {
                    if (isFromPersonAlbum) {
                        async {
                            getAllPhotosByPeopleId(context, arguments)
                        }.await()
                    }
                    readyUpdatePhoto(arguments)
                }
            }
        }
    }

    /**
     * "123,45" queries server id 123 with local id 45; a string without a comma, or one starting
     * with a comma, is used whole as the server id with an empty local id.
     */
    internal fun getAllPhotosByPeopleId(context: Context, bundle: Bundle) {
        val idString = bundle.getString("server_id_of_album", "")
        val cloudList = if (idString.indexOf(",") > 0) {
            val idArray = idString.split(",")
            AiPersonAlbumDataHelper.queryPeopleAlbumContent(context, idArray[0], idArray[1])
        } else {
            AiPersonAlbumDataHelper.queryPeopleAlbumContent(context, idString, "")
        }
        buildPhotoIds(cloudList)
    }

    /**
     * Removes only the first photo item whose cloudId matches and returns at once, so the loop
     * never continues after the list changes; non-photo items return false.
     */
    private fun removeFromList(item: AiSelectItem?, list: MutableList<AiSelectItem>): Boolean {
        if (item is AiSelectPhotoItem) {
            for (selected in list) {
                if (selected is AiSelectPhotoItem && selected.cloudId == item.cloudId) {
                    DefaultLogger.i(
                        "AiSelectPhotoViewModel",
                        "removeFromList: remove item id is ${selected.cloudId}"
                    )
                    return list.remove(selected)
                }
            }
        }
        return false
    }

    /**
     * Screens photos in order: an item is accepted only if it is not shown yet, has no illegal
     * face, passes PhotoFilterUtil and has no similar photo; each accepted one is appended to
     * _itemList and published as rightItem. needResetCountDown only controls whether a tick is
     * scheduled; it leaves the seconds left untouched.
     */
    internal fun startSelect(itemList: List<AiSelectItem>?, needResetCountDown: Boolean = true) {
        if (itemList.isNullOrEmpty()) return
        _selectState.value = SelectState.SELECTING
        if (needResetCountDown) {
            mCountDownHandler.sendEmptyMessageDelayed(200, 1000L)
        }
        // Iterating over a copy lets selectItemList lose items inside the loop, and when the
        // caller passes selectItemList itself the loop is not disturbed.
        val tempList = arrayListOf<AiSelectItem>()
        tempList.addAll(itemList)

        var isLast = false
        var jumpToDeal = false
        // Cleared first so collectors see only photos accepted in this run.
        _rightItem.value = null
        for ((index, item) in tempList.withIndex()) {
            // Breaking leaves the unprocessed items in selectItemList, so resumeSelect picks up
            // where the loop stopped; the last item counts only once it is reached here.
            if (stopSelect || pauseSelect) break
            if (index == tempList.size - 1) {
                isLast = true
            }

            if (item is AiSelectPhotoItem) {
                val isRightPhoto = !isSelectedItem(item) && !mSelectPhotoHelper.hasIllegalFace(
                    item.cloudId
                ) && PhotoFilterUtil.filterPhoto(item, tempFaceBitmap)
                if (!isRightPhoto) {
                    "is not right photo ${item.localPath}".logw("AiSelectPhotoViewModel")
                } else {
                    val hasSimilarPhoto = mSimilarHelper.hasSimilarPhoto(item.cloudId)
                    if (hasSimilarPhoto) {
                        "has similar photo ${item.cloudId}".logw("AiSelectPhotoViewModel")
                    } else {
                        if (isFromPersonAlbum && TextUtils.isEmpty(firstFacePhotoPath)) {
                            firstFacePhotoPath = item.localPath
                        }
                        _itemList.value?.add(item)
                        _rightItem.value = item
                        // In manual mode accepted photos are also recorded so dealSelectState can
                        // compare them with the ids the user picked.
                        if (isDealManualPhoto()) {
                            manualFitSelectItems.add(item)
                        }
                    }
                }
                // 移除操作方法放在最后，要不会影响遍历
                selectItemList.remove(item)
                // 当选中的图片达到最大数量时，就不继续筛选
                if (getSelectPhotoCount() >= 35) {
                    jumpToDeal = true
                    break
                }
            }
        }
        // The result is settled only when the loop reached the last item or filled 35 photos; a
        // run broken by pause or stop leaves the state for resumeSelect, the countdown or
        // stopSelect to settle.
        if (isLast || jumpToDeal) {
            // 稍作延时后再处理选择结果
            launch {
                withContext(Dispatchers.Default) {
                    delay(100)
                    dealSelectState()
                    if (!isDealManualPhoto()) {
                        selectFinishTrack(_selectState.value)
                    } else {
                        selectManualPhotoTrack()
                    }
                }
            }
        }
    }

    /**
     * NONE is set first so the StateFlow emits even when the new state is the same constant as
     * before. With 25 or more photos the run is COMPLETE; otherwise 24 photos give
     * SELECT_LIST_FINISH after a normal end and TIMEOUT after the countdown ran out.
     */
    private fun dealSelectState(selectTimeOut: Boolean = false) {
        mCountDownHandler.removeMessages(200)
        _selectState.value = SelectState.NONE
        // Manual mode compares picked ids with accepted ones: 5 picked and 5 accepted gives
        // COMPLETE, 3 of 5 gives MANUAL_SELECT_FINISH, and 0 gives MANUAL_SELECT_FINISH_NO_RESULT.
        if (isDealManualPhoto()) {
            if (manualSelectItems.size == manualFitSelectItems.size) {
                _selectState.value = SelectState.COMPLETE.apply {
                    canNotifyUser = true
                    isCanCreateImage = getSelectPhotoCount() >= 25
                }
            } else if (manualFitSelectItems.size > 0) {
                _selectState.value = SelectState.MANUAL_SELECT_FINISH.apply {
                    isCanCreateImage = getSelectPhotoCount() >= 25
                }
            } else {
                _selectState.value = SelectState.MANUAL_SELECT_FINISH_NO_RESULT.apply {
                    isCanCreateImage = getSelectPhotoCount() >= 25
                }
            }
        } else {
            val itemCount = getSelectPhotoCount()
            _selectState.value = if (itemCount >= 25) {
                SelectState.COMPLETE.apply {
                    canNotifyUser = true
                    isCanCreateImage = true
                }
            } else {
                if (!selectTimeOut) {
                    SelectState.SELECT_LIST_FINISH.apply {
                        isCanCreateImage = false
                    }
                } else {
                    SelectState.TIMEOUT
                }
            }
        }
    }

    /**
     * Ignored unless screening is running; stopping the ticks keeps the remaining seconds for the
     * resume.
     */
    fun pauseSelect(isManualPause: Boolean = false) {
        if (!_selectState.value.isSelecting) return
        mCountDownHandler.removeMessages(200)
        pauseSelect = true
        this.isManualPause = isManualPause
    }

    /**
     * Both flags are cleared even when nothing is running, so a later onStart is not blocked by an
     * old manual pause.
     */
    fun resumeSelect() {
        pauseSelect = false
        isManualPause = false
        if (!_selectState.value.isSelecting) return
        launch {
            withContext(Dispatchers.Default) {
                // Restarts with the unscreened rest of the queue and reschedules the countdown
                // tick from the seconds left.
                startSelect(selectItemList)
            }
        }
    }

    fun isDealManualPhoto() = startDealManualSelectPhoto

    /**
     * The stop flag stays set until dealPhotoFromManualSelect clears it, so a later resumeSelect
     * finds the loop stopping at once.
     */
    fun stopSelect(selectTimeOut: Boolean) {
        stopSelect = true
        mCountDownHandler.removeMessages(200)
        dealSelectState(selectTimeOut)
    }

    /**
     * 35 is the same limit at which startSelect stops screening.
     */
    fun canAddPhoto(): Boolean {
        return getSelectPhotoCount() < 35
    }

    private fun getEnterSource(): String {
        return mArguments?.getString("enter_source")
            ?: "picker"
    }

    private fun getTrackType(state: SelectState): String {
        return when (state) {
            SelectState.COMPLETE -> "算法精选结束去确认"
            SelectState.TIMEOUT -> "精选超时去手动选择"
            else -> "去手动编辑"
        }
    }

    /**
     * Page status, result and original count are added only when the arguments say
     * update_person_image is false; with no arguments at all they are left out.
     */
    internal fun selectFinishTrack(selectState: AiSelectPhotoViewModel.SelectState) {
        val options = hashMapOf<String, Any>()
        options["tip"] = "1386.3.0.1.35472"
        options["ai_image_name"] = getAlbumName()
        options["enter_source"] = getEnterSource()
        if (mArguments?.getBoolean("update_person_image", false) == false) {
            options["page_status"] = getTrackType(selectState)
            // 只有算法精选在结束后上报，其他情况统一在点击时上报
            options["status"] =
                if (selectState == SelectState.COMPLETE) "成功" else "失败"
            options["photo_number"] = mOriginalPhotoCount
        }
        TrackController.trackView(options)
    }

    /**
     * Ids the user picked by hand, split from the comma string given to dealPhotoFromManualSelect.
     */
    private val manualSelectItems = arrayListOf<String>()
    internal val manualFitSelectItems = CopyOnWriteArrayList<AiSelectItem>()
    internal var startDealManualSelectPhoto = false

    /**
     * Runs on IO: it resets the state, queries the picked ids and, when any photos come back,
     * replaces the queue and screens them in manual mode.
     */
    fun dealPhotoFromManualSelect(ids: String) {
        launch {
            withContext(Dispatchers.IO) {
                _selectState.value = SelectState.NONE
                val list = AiPersonAlbumDataHelper.queryPhotoByIds(ids)
                manualSelectItems.clear()
                for (id in ids.split(",")) {
                    manualSelectItems.add(id)
                }
                if (list.isEmpty()) {
                    _selectState.value = SelectState.MANUAL_SELECT_FINISH_NO_RESULT.apply {
                        isCanCreateImage = getSelectPhotoCount() >= 25
                    }
                } else {
                    selectItemList.clear()
                    selectItemList.addAll(list)
                    if (selectItemList.isNotEmpty()) {
                        // The reference face is decoded once from the first accepted person-album
                        // photo, if there was one and no bitmap exists yet.
                        if (!firstFacePhotoPath.isNullOrEmpty() && tempFaceBitmap == null) {
                            tempFaceBitmap = PhotoFilterUtil.safeDecodeBitmap(firstFacePhotoPath!!)
                        }
                    }
                    // 重置一下时间
                    _countDownTime.value = 20
                    // Both flags must be set before startSelect: a leftover stop flag would end
                    // the loop at once, and without manual mode accepted photos would not reach
                    // manualFitSelectItems.
                    stopSelect = false
                    startDealManualSelectPhoto = true
                    manualFitSelectItems.clear()
                    startSelect(selectItemList)
                }
            }
        }
    }

    /**
     * Writing into the arguments makes getAlbumName and the tracking calls report the new name.
     */
    fun setImageName(imageName: String) {
        mArguments?.putString("album_name", imageName)
        _imageName.value = imageName
    }

    /**
     * Status is "成功" from 25 photos; algorithm runs report the original candidate count and state,
     * manual runs the current photo count.
     */
    fun trackClick(elementName: String) {
        val options = hashMapOf<String, Any>()
        val selectCount = getSelectPhotoCount()
        options["tip"] =
            if (isDealManualPhoto()) "1386.13.0.1.35495" else "1386.3.1.1.35473"
        options["ai_image_name"] = getAlbumName()
        options["enter_source"] = getEnterSource()
        options["element_name"] = elementName
        options["status"] =
            if (selectCount >= 25) "成功" else "失败"

        if (!isDealManualPhoto()) {
            // 从算法筛选的报点参数按照最初的筛选状态上报
            options["photo_number"] = mOriginalPhotoCount
            options["page_status"] = getTrackType(_selectState.value)
        } else {
            options["photo_number"] = selectCount
        }
        TrackController.trackClick(options)
    }

    internal fun selectManualPhotoTrack() {
        val options = hashMapOf<String, Any>()
        val selectCount = getSelectPhotoCount()
        options["tip"] = "1386.13.0.1.35494"
        options["ai_image_name"] = getAlbumName()
        options["enter_source"] = getEnterSource()
        options["photo_number"] = selectCount
        options["status"] =
            if (selectCount >= 25) "成功" else "失败"
        TrackController.trackView(options)
    }


    /**
     * Without a jump url on a non-international build the pay helper confirms the user's right
     * first and its callback opens the page with the url it returns; otherwise the page opens
     * directly with the given url or an empty one.
     */
    fun readyToCreateImage(
        activity: FragmentActivity,
        albumName: String?,
        peopleId: String,
        trainId: String,
        source: String,
        jumpUrl: String?,
        isManual: Boolean
    ) {
        if (TextUtils.isEmpty(jumpUrl) && !BaseBuildUtil.isInternational()) {
            mPayHelper.confirmPayRight(
                activity,
                source,
                isDealManualPhoto(),
                getTrackType(_selectState.value),
                isManual,
                viewModelScope
            ) { finalJumpUrl ->
                mSelectPhotoHelper.jumpToCreateImagePage(
                    activity,
                    albumName,
                    mAvatarPath,
                    peopleId,
                    trainId,
                    finalJumpUrl
                )
            }
        } else {
            mSelectPhotoHelper.jumpToCreateImagePage(
                activity,
                albumName,
                mAvatarPath,
                peopleId,
                trainId,
                jumpUrl ?: ""
            )
        }
    }

    fun readyToSelectOtherPhoto(activity: FragmentActivity, albumName: String?, isUpdate: Boolean) {
        mSelectPhotoHelper.readyToSelectOtherPhoto(
            activity,
            albumName ?: "",
            _ids,
            isFromPersonAlbum,
            isUpdate
        )
    }

    /**
     * The item is dropped from the manual results as well as the shown list. removeItem is set to
     * null first so the flow emits even when the same item is removed twice; below 25 photos the
     * state falls back to SELECT_LIST_FINISH.
     */
    fun removeItem(removeItem: AiSelectItem?) {
        _itemList.value?.apply {
            removeFromList(removeItem, manualFitSelectItems)
            DefaultLogger.i("AiSelectPhotoViewModel", "removeItem: remove result is ${remove(removeItem)}")
            _removeItem.value = null
            _removeItem.value = removeItem
            if (getSelectPhotoCount() < 25) {
                // 更新当前状态
                _selectState.value = SelectState.SELECT_LIST_FINISH.apply {
                    isCanCreateImage = false
                }
            }
            if (removeItem is AiSelectPhotoItem) mSimilarHelper.removeItem(removeItem.cloudId)
        }
    }

    /**
     * Unlike getSelectPhotoCount, only photo-type items are returned; cloud items are left out.
     */
    private fun getSelectedItems(): ArrayList<AiSelectItem> {
        val photos = arrayListOf<AiSelectItem>()
        _itemList.value?.forEach {
            if (it.type == TYPE_PHOTO_ITEM && it is AiSelectPhotoItem) {
                photos.add(it)
            }
        }
        return photos
    }


    /**
     * Returns true when the count differs from the existing photos, or when some selected photo
     * item has a sha256 not among them. Example: 30 existing and 30 selected with every sha256
     * matched gives false.
     */
    fun isCanUpdate(arguments: Bundle): Boolean {
        val originPhotos = mSelectPhotoHelper.getExistMediaIds(arguments)
        // 根据sha256去重
        val existHits = arrayListOf<String?>()
        originPhotos.forEach {
            existHits.add(it.sha256)
        }
        if (existHits.size != getSelectPhotoCount()) return true
        val selectedPhotos = getSelectedItems()
        val iterator = selectedPhotos.iterator()
        while (iterator.hasNext()) {
            val old = iterator.next()
            if (existHits.contains((old as AiSelectPhotoItem).sha256)) {
                iterator.remove()
            }
        }
        return selectedPhotos.isNotEmpty()
    }

    fun dealActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        mPayHelper.dealActivityResult(activity, requestCode, resultCode, data)
    }

    /**
     * Stops screening before clearing the list so the loop sees the stop flag, then drops pending
     * ticks, releases the helper, recycles the face bitmap and detaches from the owner's
     * lifecycle.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        stopSelect(false)
        _itemList.value = null
        _selectState.value = SelectState.NONE
        selectItemList.clear()
        mCountDownHandler.removeCallbacksAndMessages(null)
        mSelectPhotoHelper.release()
        BitmapUtils.recycleSilently(tempFaceBitmap)
        owner.lifecycle.removeObserver(this)
    }

    /**
     * The first start only records that the screen has started; later starts resume unless the
     * user paused by hand.
     */
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        if (hasStart && !isManualPause) {
            resumeSelect()
        }
        hasStart = true
    }

    /**
     * A manual pause is left as it is so that returning to the screen does not resume it.
     */
    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        if (!isManualPause) {
            pauseSelect()
        }
    }

    /**
     * Only a PayOrderInfo is checked against the server. A failure shows a toast and is tracked;
     * success emits PAY_SUCCESS carrying the right id, or an empty string when absent.
     */
    override fun paySuccess(data: Any?) {
        if (data is PayOrderInfo) {
            launch {
                mPayHelper.checkPayResult(data.orderId, payFail = {
                    AiToastUtils.makeText(
                        AiPhotoApp.sGetAndroidContext(),
                        R.string.pay_fail
                    )
                    PayUtils.trackPayResult("支付失败")
                }, paySuccess = {
                    launch {
                        // payResult has no replay, so only collectors active at this moment
                        // receive the event.
                        _payResult.emit(PayHelper.PayEvent.PAY_SUCCESS.apply {
                            eventData = data.rightId ?: ""
                        })
                    }
                })
            }
        }
    }

}

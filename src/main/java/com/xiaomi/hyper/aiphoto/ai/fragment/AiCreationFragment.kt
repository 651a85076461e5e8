/*
 * Shows the four result slots of one AI image creation request, plus a header with the person and
 * theme, a waiting panel and a recreate button. onInflateView reads the image, theme and request
 * id from the activity intent and builds one view holder per slot. It then observes the view
 * model's result list and waiting data, and posts a database load to a work thread. reCreate and
 * retryOneCreation first push an expected loading list to the view model, then run requests on IO
 * through doRequest. A success is stored and reloaded from the database, which reaches
 * refreshItems through the observer; refreshItems and showWaitingMessage switch between the
 * waiting panel and the button.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.request.RequestOptions
import com.miui.gallery.analytics.TrackController
import com.miui.gallery.util.concurrent.ThreadManager
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.bean.CreationRecord
import com.xiaomi.hyper.aiphoto.ai.ext.throttleClick
import com.xiaomi.hyper.aiphoto.ai.utils.AiCreateQueryManager
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageStatusUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiOpenApiUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiToastUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiTrackUtils
import com.xiaomi.hyper.aiphoto.ai.utils.BinaryDataUtils
import com.xiaomi.hyper.aiphoto.ai.utils.BindImageUtils
import com.xiaomi.hyper.aiphoto.ai.utils.IntentUtils
import com.xiaomi.hyper.aiphoto.ai.utils.StorageConstants
import com.xiaomi.hyper.aiphoto.ai.viewholder.AiPreViewItemViewHolder
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiCreationPreViewViewModel
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiCreationResult
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImage
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Photo
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Theme
import com.xiaomi.hyper.aiphoto.cloud.AsyncResult
import com.xiaomi.hyper.aiphoto.dao.GalleryEntityManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AiCreationFragment : BaseFragment() {
    /**
     * Recomputed on every refreshItems call: reset to false, then set true only when some slot is
     * STATE_LOADING; it decides whether the button comes back.
     */
    private var isExistCreating: Boolean = true
    private lateinit var mContentView: View
    private lateinit var mWaitingMessage: TextView
    private lateinit var mPersonImage: ImageView
    private lateinit var mPersonName: TextView
    private lateinit var mCreateButton: Button
    private lateinit var mPersonTheme: TextView
    private lateinit var mProgress: ProgressBar
    private lateinit var mWaitingContainer: View
    /**
     * Set from the "requestId" intent extra in onInflateView and used as the database key and
     * request uuid, so every other method depends on onInflateView having run.
     */
    lateinit var mCreationId: String
    /**
     * Makes trackFinishPageView send its page view at most once for this fragment instance, since
     * nothing here resets it.
     */
    private var mIsTracked = false
    var mTheme: Theme? = null
    /**
     * Slot index that onResume passes to updateListFormDb; it starts at INDEX_ALL.
     */
    var mRetryOneIndex: Int = AiCreateQueryManager.INDEX_ALL
    private lateinit var mImage: Array<ImageView?>
    /**
     * Holds one AiPreViewItemViewHolder per slot in imagesID order, so the list position equals a
     * result's fileNo; entries are typed Any? and cast at each use.
     */
    val mPreViewHolder: MutableList<Any?> = mutableListOf()

    companion object {
        // Layout ids of the four slots; an id's position here is the slot index used everywhere
        // else.
        private val imagesID = intArrayOf(
            R.id.image0,
            R.id.image1,
            R.id.image2,
            R.id.image3
        )
    }

    /**
     * Resolved on first use through ViewModelProvider with this fragment as owner, so the view
     * model is scoped to this fragment.
     */
    private val aiPreViewViewModel : AiCreationPreViewViewModel by lazy {
        ViewModelProvider(this)[AiCreationPreViewViewModel::class.java]
    }

    /**
     * Runs the remote call on IO with mCreationId as uuid, then passes the result to
     * handleCreateResult with a success callback; if the fragment has no context by then, the
     * result is not handled here.
     */
    private suspend fun doRequest(theme: Theme, image: AiImage, paramTag: Int, index: Int) {
        with(this) {
            val result = withContext(Dispatchers.IO) {
                AiOpenApiUtils.doRequest(
                    file = image.imageUrl,
                    showMode = paramTag,
                    uuid = mCreationId,
                    theme = theme
                )
            }
            context?.let {
                AiGalleryUtil.handleCreateResult(
                    result,
                    it,
                    theme,
                    image.name,
                    { asyncResult ->
                        lifecycleScope.launch {
                            // The callback starts a new coroutine on lifecycleScope because
                            // handleSuccess suspends; handleSuccess moves itself to IO.
                            handleSuccess(paramTag, index, asyncResult, theme)
                        }
                    }
                )
            }
        }
    }

    /**
     * 获取预期结果
     */
    fun getExpectedResults(paramTag: Int, index: Int)
        : MutableList<AiCreationResult> =
        if (paramTag == 4) {    // 全部生成
            // Tag 4 regenerates everything, so every index in indexList starts as loading without
            // reading the database.
            AiCreateQueryManager.createDefaultToAiCreationResult(
                AiCreationPreViewViewModel.STATE_LOADING,
                AiCreateQueryManager.indexList
            )
        } else {
            // For a single-slot retry, the stored results of this request are the base; addAll
            // builds a new list, but the state writes below change the element objects the query
            // returned.
            val aiCreationResult =
                AiCreateQueryManager.queryCreationImage(mCreationId)?.imageInfo
            if (aiCreationResult != null) {
                val resultList = mutableListOf<AiCreationResult>()
                resultList.addAll(aiCreationResult)
                val size = resultList.size
                // Example: stored states [success, failed, loading, success] with index 2 become
                // [success, all failed, loading, success]; a slot matching index becomes loading
                // even if it had succeeded.
                repeat(size) {
                    if (resultList[it].state != AiCreationPreViewViewModel.STATE_SUCCESS) {
                        resultList[it].state = AiCreationPreViewViewModel.STATE_ALL_FAILED
                    }
                    if(resultList[it].fileNo == index) {
                        resultList[it].state = AiCreationPreViewViewModel.STATE_LOADING
                    }
                }
                resultList
            } else {
                // With no stored record, falls back to the same all-loading list as tag 4.
                AiCreateQueryManager.createDefaultToAiCreationResult(
                    AiCreationPreViewViewModel.STATE_LOADING,
                    AiCreateQueryManager.indexList
                )
            }
        }

    /**
     * Hands the result to BinaryDataUtils with this request id and slot index on IO, then reloads
     * that slot from the database; the view model update reaches refreshItems through the aiImage
     * observer.
     */
    private suspend fun handleSuccess(
        paramTag: Int,
        index: Int,
        result: AsyncResult<*>,
        theme: Theme
    ) {
        withContext(Dispatchers.IO) {
            BinaryDataUtils.handleSuccess(
                requestResult = result,
                theme = theme,
                paramTag = paramTag,
                fileNo = index,
                requestId = mCreationId,
                context = context
            )
            // Shows the stored picture in its slot.
            aiPreViewViewModel.updateListFormDb(mCreationId, theme, index)
        }
    }

    /**
     * 通过本地数据库查询生成的图片地址
     *
     * @return 图片地址列表
     */
    fun queryCreationWithIndex(): List<String>? {
        // Looks up the record by creation_id and maps its converted image info to image URLs; the
        // result is null when the conversion or its imageInfo is null.
        val record: CreationRecord = GalleryEntityManager.getInstance().find(CreationRecord::class.java,
            "creation_id = ?", arrayOf(mCreationId))
        return AiCreateQueryManager.convertToAiCreationList(mutableListOf(record))?.imageInfo?.map {
            it.imageUrl
        }
    }

    /**
     * Images whose status is not creatable only get a toast; no state changes and no request is
     * made.
     */
    fun reCreate(theme: Theme, image: AiImage) {
        if(!AiImageStatusUtils.isCreatable(image.status)) {
            AiToastUtils.makeText(context, activity?.getString(R.string.ai_image_not_creatable))
            return // 不可生成
        }
        // Marks all slots loading before any request so the UI changes at once; the button stays
        // hidden until refreshItems finds no loading slot.
        aiPreViewViewModel.updateListRightNow(getExpectedResults(4, 0))
        mCreateButton.visibility = View.INVISIBLE
        mWaitingContainer.visibility = View.VISIBLE
        lifecycleScope.launch(Dispatchers.IO) {
            // The four requests run one after another in a single coroutine, since each doRequest
            // suspends until its call returns; slot i is requested with tag 4 and index i.
            repeat(4) {
                doRequest(theme, image, 4, it)
            }
        }
    }

    /**
     * 刷新Item显示
     * @param creation 创建记录
     */
    fun refreshItems(creation: List<AiCreationResult>, image: AiImage) {
        // Only successful slots become Photo entries, with the relative storage path prefixed;
        // this list is what the photo page pages through when a slot is tapped.
        val photos =
            creation.filter { it.state == AiCreationPreViewViewModel.STATE_SUCCESS }
                .map {
                    Photo(
                        fileNo = it.fileNo,
                        imageUrl = "${StorageConstants.RELATIVE_PATH_AI_CREATION}/${it.imageUrl}",
                        creationId = mCreationId,
                        isHd = it.isHd
                    )
                }
        // Slots in an unknown state show loading but do not set this flag, so they do not keep the
        // waiting panel open.
        isExistCreating = false
        var successCount = 0
        creation.forEach {
            when (it.state) {
                AiCreationPreViewViewModel.STATE_ALL_FAILED -> {
                    (mPreViewHolder[it.fileNo] as AiPreViewItemViewHolder).allFailed()
                }
                // The photo page opens at this slot's position within photos, not at its fileNo:
                // with slots 0 and 2 successful, tapping slot 2 opens position 1.
                AiCreationPreViewViewModel.STATE_SUCCESS -> {
                    (mPreViewHolder[it.fileNo] as AiPreViewItemViewHolder).success(it.imageUrl) {
                        IntentUtils.jumpToPhotoPage(requireContext(), photos,
                            photos.indexOfFirst { photo -> photo.fileNo == it.fileNo }, mTheme!!,
                            AiTrackUtils.AI_NORMAL_CRATION_SOURCE)
                    }
                    successCount++
                }
                // A failed slot gets a retry action that carries the image, this fragment and the
                // slot's result.
                AiCreationPreViewViewModel.STATE_FAILED -> {
                    (mPreViewHolder[it.fileNo] as AiPreViewItemViewHolder).failed(
                        AiCreationFragmentRetryAction(image, this, it))
                }
                AiCreationPreViewViewModel.STATE_LOADING -> {
                    (mPreViewHolder[it.fileNo] as AiPreViewItemViewHolder).loading()
                    isExistCreating = true
                }
                else -> {
                    (mPreViewHolder[it.fileNo] as AiPreViewItemViewHolder).loading()
                }
            }
        }
        // Once nothing is loading, the button returns and the secondary progress goes back to 0,
        // so the next showWaitingMessage can raise it again from the start.
        if(!isExistCreating) {
            mCreateButton.visibility = View.VISIBLE
            mWaitingContainer.visibility = View.GONE
            // 清空进度条
            mProgress.secondaryProgress = 0
        }
        // Reports finish if any slot succeeded, else loading; only the first call sends anything
        // because of mIsTracked.
        mTheme?.let { trackFinishPageView(it, if (successCount != 0) AiTrackUtils.AI_CREAION_DETAIL_FINISH else AiTrackUtils.AI_CREAION_DETAIL_LOADING, successCount) }
    }

    /**
     * Tag 1 retries one slot: getExpectedResults marks that slot loading and every other
     * unsuccessful slot all-failed before the request runs.
     */
    fun retryOneCreation(theme: Theme, image: AiImage, index: Int) {
        // 重置状态
        aiPreViewViewModel.updateListRightNow(getExpectedResults(1, index))
        mCreateButton.visibility = View.INVISIBLE
        mWaitingContainer.visibility = View.VISIBLE
        lifecycleScope.launch(Dispatchers.IO) {
            doRequest(theme, image, 1, index)
        }
    }

    /**
     * first is a queue count, second is divided by 60 for minutes, and third is a progress value
     * for the bar.
     */
    fun showWaitingMessage(
        waitingTimeData: Triple<Number, Number, Number>
    ) {
        mCreateButton.visibility = View.INVISIBLE
        mWaitingContainer.visibility = View.VISIBLE
        // A queue count of 0 shows the plain time message using second; otherwise queue and
        // minutes are combined. For example, second = 30 gives 0 minutes, which is raised to 1.
        val message = if (waitingTimeData.first.toLong().toInt() == 0) {
            resources.getQuantityString(
                R.plurals.ai_creation_wait_message_time,
                waitingTimeData.second.toLong().toInt(),
                waitingTimeData.second
            )
        } else {
            val minute =
                (waitingTimeData.second.toLong() / 60).coerceAtLeast(1L)
            resources.getString(
                R.string.ai_creation_wait_message,
                resources.getQuantityString(
                    R.plurals.ai_create_image_queue,
                    waitingTimeData.first.toLong().toInt(), waitingTimeData.first.toLong().toInt()
                ),
                resources.getQuantityString(
                    R.plurals.ai_creation_wait_time_minute,
                    minute.toInt(),
                    minute
                )
            )
        }
        mWaitingMessage.text = message

        // The secondary progress only rises, so a lower value arriving later does not move the bar
        // back; refreshItems resets it.
        if (mProgress.secondaryProgress < waitingTimeData.third.toInt()) {
            mProgress.secondaryProgress = waitingTimeData.third.toInt()
        }
        // If this is the first tracked page view, it is recorded as loading with zero pictures.
        mTheme?.let { trackFinishPageView(it, AiTrackUtils.AI_CREAION_DETAIL_LOADING, 0) }
    }

    /**
     * A blank sceneName puts the free-title label in both subject levels and picks one tip;
     * otherwise the scene and theme names are sent with the other tip.
     */
    private fun trackFinishPageView(theme: Theme, status: String, successPicCount: Int) {
        if (mIsTracked) {
            return
        }
        mIsTracked = true
        val params = HashMap<String, Any?>()
        params["page_status"] = status
        params["count"] = successPicCount
        val tip : String
        if (theme.sceneName.isBlank()) {
            tip = "1386.11.0.1.35522"
            params["subject_name_level1"] = AiTrackUtils.AI_THEME_TYPE_FREE_TITLE
            params["subject_name_level2"] = AiTrackUtils.AI_THEME_TYPE_FREE_TITLE
        } else {
            tip = "1386.11.0.1.35523"
            params["subject_name_level2"] = theme.sceneName
            params["subject_name_level1"] = theme.themeName
        }
        params["tip"] = tip
        TrackController.trackView(params)
    }

    /**
     * Sends a click event for opening a result, with elementIndex as its location and the success
     * status.
     */
    fun trackPhotoPageClick(theme: Theme, elementIndex: Int) {
        val params = HashMap<String, Any?>()
        val tip : String
        params["status"] = AiTrackUtils.AI_CREAION_DETAIL_SUCCESS
        params["element_location"] = elementIndex
        if (theme.sceneName.isBlank()) {
            tip = "1386.11.1.1.35499"
            params["subject_name_level1"] = AiTrackUtils.AI_THEME_TYPE_FREE_TITLE
            params["subject_name_level2"] = AiTrackUtils.AI_THEME_TYPE_FREE_TITLE
        } else {
            tip = "1386.11.1.1.35489"
            params["subject_name_level2"] = theme.sceneName
            params["subject_name_level1"] = theme.themeName
        }
        params["tip"] = tip
        TrackController.trackClick(params)
    }

    /**
     * paramTag 0 is recorded as recreate with count 4; any other value is recorded as a retry,
     * with the tag as location and count 1.
     */
    fun trackRetryClick(theme: Theme, paramTag: Int) {
        val params = HashMap<String, Any?>()
        val click_name: String
        val tip: String
        if (paramTag == 0) {
            click_name = AiTrackUtils.AI_CLICK_ELEMENT_NAME_RECREATE
            params["count"] = 4
        } else {
            click_name = AiTrackUtils.AI_CLICK_ELEMENT_NAME_RETRY
            params["element_location"] = paramTag
            params["count"] = 1
        }
        params["element_name"] = click_name
        if (theme.sceneName.isBlank()) {
            tip = "1386.11.2.1.35491"
            params["subject_name_level1"] = AiTrackUtils.AI_THEME_TYPE_FREE_TITLE
            params["subject_name_level2"] = AiTrackUtils.AI_THEME_TYPE_FREE_TITLE
        } else {
            tip = "1386.11.2.1.35498"
            params["subject_name_level2"] = theme.sceneName
            params["subject_name_level1"] = theme.themeName
        }
        params["tip"] = tip
        TrackController.trackClick(params)
    }


    override fun getThemeRes() = R.style.GalleryTheme_Fragment_SecondaryContent_Ai

    /**
     * Sends the back click only when a theme is loaded; the subject labels follow the same
     * blank-scene rule as the other tracking methods.
     */
    fun handleBackPress() {
        mTheme?.let {
            val params = HashMap<String, Any?>()
            val tip : String
            if (it.sceneName.isBlank()) {
                tip = "1386.11.3.1.36203"
                params["subject_name_level1"] = AiTrackUtils.AI_THEME_TYPE_FREE_TITLE
                params["subject_name_level2"] = AiTrackUtils.AI_THEME_TYPE_FREE_TITLE
            } else {
                tip = "1386.11.3.1.36202"
                params["subject_name_level2"] = it.sceneName
                params["subject_name_level1"] = it.themeName
            }
            params["tip"] = tip
            params["element_name"] = AiTrackUtils.AI_CLICK_ELEMENT_NAME_BACK
            TrackController.trackClick(params)
        }
    }

    /**
     * Applies only the top inset, as top padding on the inflated content view.
     */
    override fun onContentInsetChanged(insets: Rect?) {
        super.onContentInsetChanged(insets)
        insets?.let {
            mContentView.setPadding(0, it.top, 0, 0)
        }
    }

    override fun onInflateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        inflater?.let {
            mContentView = it.inflate(
                R.layout.ai_creation_page,
                container,
                false
            )
        }
        val activity = activity
        val image: AiImage
        // The "person_image", "theme" and "requestId" extras are required; the !! operators throw
        // if the activity or any extra is missing.
        image = activity?.intent?.getParcelableExtra<AiImage>("person_image")!!
        mTheme = activity?.intent?.getParcelableExtra<Theme>("theme")!!
        mCreationId = activity?.intent?.getStringExtra("requestId")!!
        mImage = arrayOfNulls(4)
        // Holders are added in imagesID order so that list index equals slot index, and each gets
        // a content description for the theme and image.
        repeat(4) {
            val view = mContentView.findViewById<View>(imagesID[it])
            context?.let { context ->
                AiPreViewItemViewHolder(
                    view,
                    context
                ).also { viewHolder ->
                    mPreViewHolder.add(viewHolder)
                    viewHolder.updateContentDescription(
                        mTheme!!,
                        image
                    )
                }
            }
        }
        mWaitingMessage = mContentView.findViewById(R.id.ai_creation_loading_text)
        mWaitingMessage.text = requireContext().getString(R.string.ai_deal_tile_text)
        mWaitingContainer = mContentView.findViewById(R.id.ai_creation_page_loading)
        mCreateButton = mContentView.findViewById(R.id.create)
        mProgress = mContentView.findViewById(R.id.generation_loading)
        // Both observers are registered before the database load is posted, so the first loaded
        // list reaches refreshItems.
        aiPreViewViewModel.apply {
            aiImage.observe(this@AiCreationFragment, Observer {
                refreshItems(it, image)
            })
            waitingTime.observe(this@AiCreationFragment, Observer {
                showWaitingMessage(it)
            })
            // The initial load of all slots runs on the work handler thread rather than the main
            // thread.
            ThreadManager.getWorkHandler().post {
                updateListFormDb(
                    mCreationId,
                    mTheme!!,
                    AiCreateQueryManager.INDEX_ALL
                )
            }
        }
        mPersonImage = mContentView.findViewById(R.id.person_image)
        mPersonName = mContentView.findViewById(R.id.person_title)
        mPersonTheme = mContentView.findViewById(R.id.person_subtitle)
        // Posting queues the header binding on the view's message queue; a non-empty scene gets a
        // merged title sized from a dimension resource, otherwise just the theme name.
        mPersonImage.post {
            BindImageUtils.bindProfileImage(
                image.imageUrl,
                mPersonImage,
                RequestOptions()
            )
            mPersonName.text = image.name
            mPersonTheme.text = context?.let {
                if (mTheme!!.sceneName.isNotEmpty()) {
                    AiGalleryUtil.getMergedThemeTitle(
                        it.resources
                            .getDimensionPixelSize(R.dimen.cleaner_item_description_text),
                        it,
                        mTheme!!
                            .themeName,
                        mTheme!!.sceneName
                    )
                } else {
                    mTheme!!.themeName
                }
            }
        }
        mCreateButton.setText(activity?.getString(R.string.ai_creation_recreate_button))
        // Recreate always uses the theme and image read from the intent above.
        mCreateButton.throttleClick {
            reCreate(mTheme!!, image)
        }
        actionBar?.title = activity?.getString(R.string.ai_entrance_title)
        return mContentView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home button is tracked as a back click, then the default handling still runs.
        if(android.R.id.home == item.itemId) {
            handleBackPress()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Stops each of the four slot animations while the fragment is paused; the loop assumes all
     * four holders exist.
     */
    override fun onPause() {
        super.onPause()
        repeat(4) {
            (mPreViewHolder[it] as AiPreViewItemViewHolder).stopAnim()
        }
    }

    /**
     * Reloads from the database using mRetryOneIndex so results finished while paused show up,
     * then restarts the four slot animations.
     */
    override fun onResume() {
        super.onResume()
        ThreadManager.getWorkHandler().post {
            aiPreViewViewModel.updateListFormDb(
                mCreationId,
                mTheme!!,
                mRetryOneIndex
            )
        }
        repeat(4) {
            (mPreViewHolder[it] as AiPreViewItemViewHolder).startAnim()
        }
    }
}

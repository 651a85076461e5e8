/*
 * Shows the AI image home page: a horizontal picker of the user's AI images, a banner for images
 * still being created or that failed, a list of creation records and a create button.
 * onInflateView reads the launching intent through handleNewIntent, then initView sets up the
 * record list, the picker, a cancel collector, the view model observers and the button.
 * onConfigurationChanged runs initView again, so each setup step first removes what an earlier run
 * attached. updateImageContainer fills the picker and banner and closes the loading dialog that
 * initImageData may start. onDestroy undoes the registrations made during setup and stops polling.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.RequestOptions
import com.miui.gallery.analytics.TrackController
import com.miui.gallery.util.BaseBuildUtil
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.AiPhotoApp
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.adapter.AiCreationRecordAdapter
import com.xiaomi.hyper.aiphoto.ai.adapter.AiImagePickAdapter
import com.xiaomi.hyper.aiphoto.ai.adapter.DeleteListener
import com.xiaomi.hyper.aiphoto.ai.ext.throttleClick
import com.xiaomi.hyper.aiphoto.ai.utils.ActionBarHelper
import com.xiaomi.hyper.aiphoto.ai.utils.AiCreateQueryManager
import com.xiaomi.hyper.aiphoto.ai.utils.AiGlobalHelper
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageDataWrapUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageStatusUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiLoadingDialogManager
import com.xiaomi.hyper.aiphoto.ai.utils.AiTrackUtils
import com.xiaomi.hyper.aiphoto.ai.utils.BindImageUtils
import com.xiaomi.hyper.aiphoto.ai.utils.IntentUtils
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImage
import com.xiaomi.hyper.aiphoto.ai.widget.HorizontalItemSpacingDecoration
import com.xiaomi.hyper.aiphoto.ai.widget.ImageMessageView
import com.xiaomi.hyper.aiphoto.depend.ext.GlideOptions
import com.xiaomi.hyper.aiphoto.util.CommonUtil
import com.xiaomi.hyper.aiphoto.util.ScreenUtils
import com.xiaomi.hyper.aiphoto.util.UpgradeHelper
import com.xiaomi.hyper.aiphoto.widget.SingleChoiceRecyclerView
import com.xiaomi.mipush.sdk.MiPushMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import miuix.appcompat.app.ProgressDialog
import org.json.JSONObject
import java.io.Serializable

/**
 * Implements DeleteListener so the record adapter can report that every record is gone, which
 * hides the record title.
 */
class AiCreationRecordFragment: BaseFragment(), DeleteListener {
    companion object {
        private const val TAG = "AiCreationRecordFragment"
        /**
         * View ids of the two-box banner slots, used in the same order as the banner data.
         */
        @JvmStatic
        private val twoMsgBox = arrayOf(R.id.msg_box_two_0,R.id.msg_box_two_1)
        /**
         * View ids of the three-box banner slots; only the first three banner entries are shown
         * even when more exist.
         */
        @JvmStatic
        private val threeMsgBox = arrayOf(R.id.msg_box_three_1,R.id.msg_box_three_2,R.id.msg_box_three_3)
    }

    /**
     * addImageList detaches this helper and replaces it with a fresh one, so only one helper is
     * attached to the picker at a time.
     */
    private var mPagerSnapHelper = AiPagerSnapHelper(this)

    private lateinit var mContentView: View
    private lateinit var mSpringBackLayout : View
    private lateinit var mRecordList: RecyclerView
    lateinit var mImageList: SingleChoiceRecyclerView
    private lateinit var mCreateButton: Button
    /**
     * Entry source sent with the tracking events; handleNewIntent sets it to the push source or to
     * the intent's "source" extra.
     */
    private lateinit var mSource: String

    lateinit var mImagePickAdapter: AiImagePickAdapter
    lateinit var mCreationAdapter: AiCreationRecordAdapter

    internal lateinit var mRecordTitle: TextView
    private lateinit var mMsgContainer: View
    private lateinit var mDefaultRequestOptions: RequestOptions
    /**
     * Pending job that shows the loading dialog; updateImageContainer cancels it once data
     * arrives.
     */
    private var showDialogJob: Job? = null
    /**
     * Created in onCreate only when the fragment has an activity.
     */
    internal var mLoadingDialog: ProgressDialog? = null
    /**
     * Set by trackPageView and cleared in onPause; while false, no banner exposure events are
     * sent.
     */
    private var mExposed = false
    /**
     * Built once in onInflateView and reused by every addImageList call; onMultiWindowModeChanged
     * notifies it.
     */
    lateinit var mCenterLayoutManager: CenterLayoutManager


    /**
     * Copy of the entries last shown in the banner, replaced on each non-empty refresh; an empty
     * refresh leaves it unchanged.
     */
    internal val mBannerImages by lazy(BannerImagesInitializer())
    internal val creationRecord by lazy(CreationRecordInitializer(this))
    internal val imageViewModel by lazy(ImageViewModelInitializer(this))

    /**
     * 添加底部创作按钮
     */
    private fun addCreateButton(){
        mCreateButton = mContentView.findViewById(R.id.create)
        mCreateButton.throttleClick(block = CreateButtonClickListener(this))
    }

    /**
     * 添加底部照片选择列表
     */
    private fun addImageList(){
        mMsgContainer = mContentView.findViewById(R.id.message_container)
        mImageList = mContentView.findViewById(R.id.image_container)
        mImageList.layoutManager = mCenterLayoutManager
        // Both spacing arguments are half the screen width minus 92dp; e.g. a 1080px wide screen
        // at density 3 gives 540 - 276 = 264px.
        val itemSpacingDecorator = HorizontalItemSpacingDecoration(ScreenUtils.getScreenWidth()/2 - CommonUtil.dpToPx(92),ScreenUtils.getScreenWidth()/2 - CommonUtil.dpToPx(92))
        // Only index 0 is removed, which is the decoration added by an earlier run, so repeated
        // initView calls keep a single spacing decoration.
        if(mImageList.itemDecorationCount > 0){
            mImageList.removeItemDecorationAt(0)
        }
        mImageList.addItemDecoration(itemSpacingDecorator)
        // The adapter starts empty with index 0 selected; updateImageContainer supplies the real
        // data.
        mImagePickAdapter = AiImagePickAdapter(arrayListOf(), 0, lifecycleScope)
        mImageList.adapter = mImagePickAdapter
        mImagePickAdapter.itemSelectChangeListener = ImageSelectionChangeListener(this)
        // Detaches the old helper from its list before a new helper is attached to the new picker
        // setup.
        mPagerSnapHelper.attachToRecyclerView(null)
        mPagerSnapHelper = AiPagerSnapHelper(this)
        mPagerSnapHelper.attachToRecyclerView(mImageList)
    }

    /**
     * 添加下方创作记录列表
     */
    private fun addRecordList(){
        context?.run {
            // Created only while a context is available; the fragment itself is passed as the
            // DeleteListener.
            mCreationAdapter = AiCreationRecordAdapter(ArrayList(), this, this@AiCreationRecordFragment)
            mRecordList.adapter = mCreationAdapter
        }
        refreshLayout()
        // initView runs again on each configuration change: the earlier observer is removed first.
        creationRecord.creationRecord.removeObservers(this)
        creationRecord.creationRecord.observe(this, Observer (RecordListObserver(this)))
    }

    /**
     * 确定加载图片元信息
     */
    private fun initImageData(showLoading: Boolean){
        // The dialog is shown only when a model id is already pending, showLoading is true (first
        // inflate, not a configuration change) and the dialog is not already showing.
        if(isCheckImageTokenValid(imageViewModel.checkImage.value) && showLoading && !mLoadingDialog?.isShowing!!){
            showDialogJob = lifecycleScope.launch(Dispatchers.Main,block = ShowLoadingDialogTask(this@AiCreationRecordFragment))
        }
        with(imageViewModel){
            // Observers are tied to the view lifecycle so they stop with the view; those of an
            // earlier initView are removed first.
            images.removeObservers(viewLifecycleOwner)
            checkImage.removeObservers(viewLifecycleOwner)
            images.observe(viewLifecycleOwner, Observer(ImagesObserver(this@AiCreationRecordFragment)))
            checkImage.observe(viewLifecycleOwner, Observer(CheckImageObserver(this@AiCreationRecordFragment)))
        }
    }

    /**
     * Both adapters are created before initImageData registers the observers that may deliver data
     * into them.
     */
    private fun initView(showLoading: Boolean){
        addRecordList()
        addImageList()
        resignImageData()
        initImageData(showLoading)
        addCreateButton()
    }

    private fun refreshLayout() {
        // Large screens use a two-column grid with a custom span lookup; other screens use a
        // single vertical list.
        val layoutManager = if (BaseBuildUtil.isLargeScreen()) {
            GridLayoutManager(context, 2).apply {
                spanSizeLookup = RecordLayoutSpanSizeLookup(this@AiCreationRecordFragment)
            }
        } else {
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }
        mRecordList.layoutManager = layoutManager
        mRecordList.setPadding(resources.getDimensionPixelOffset(R.dimen.record_list_padding), 0, resources.getDimensionPixelOffset(R.dimen.record_list_padding), 0)
        if(BaseBuildUtil.isLargeScreen()) {
            // Removes the decoration added by an earlier call, so only one CenterItemDecoration
            // stays attached.
            if (mRecordList.itemDecorationCount > 0) {
                mRecordList.removeItemDecorationAt(0)
            }
            mRecordList.addItemDecoration(CenterItemDecoration(this@AiCreationRecordFragment))
            // The title margin is changed only on large screens, to match the grid layout.
            val layoutParams = mRecordTitle.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.marginStart = resources.getDimensionPixelOffset(R.dimen.record_list_title_padding_start)
            mRecordTitle.layoutParams = layoutParams
        }
    }


    private fun resignImageData(){
        // The block runs once the lifecycle reaches at least CREATED.
        lifecycleScope.launchWhenCreated (CancelImageCollector(this))
    }


    /**
     * A token is valid only when it is non-null and has a non-whitespace character; e.g. "  " is
     * rejected.
     */
    fun isCheckImageTokenValid(token: String?) : Boolean {
        return !token.isNullOrEmpty() && !token.isBlank()
    }

    /**
     * banner栏刷新
     */
    fun refreshMsgContainer(data: List<AiImage>){
        // An empty list hides the whole banner and leaves mBannerImages as it was.
        if(data.isEmpty()){
            mMsgContainer.visibility = View.GONE
        } else {
            mBannerImages.clear()
            mBannerImages.addAll(data)
            val oneMsg = mMsgContainer.findViewById<ImageMessageView>(R.id.msg_box_one)
            val twoMsg = mMsgContainer.findViewById<View>(R.id.msg_box_two)
            val threeMsg = mMsgContainer.findViewById<View>(R.id.msg_box_three)
            // One entry uses the single box and two entries use the paired boxes. Three or more
            // fill the three boxes from the first entries, so five entries show only data[0] to
            // data[2].
            when(data.size) {
                1 -> {
                    mMsgContainer.visibility = View.VISIBLE
                    oneMsg.visibility = View.VISIBLE
                    twoMsg.visibility = View.GONE
                    threeMsg.visibility = View.GONE
                    setIconAndNameInMsg(oneMsg, data[0])
                }
                2 -> {
                    mMsgContainer.visibility = View.VISIBLE
                    oneMsg.visibility = View.GONE
                    twoMsg.visibility = View.VISIBLE
                    threeMsg.visibility = View.GONE
                    for(i in 0 until 2){
                        setIconAndNameInMsg(twoMsg.findViewById(twoMsgBox[i]), data[i])
                    }
                }
                else -> {
                    if(data.size >= 3){
                        mMsgContainer.visibility = View.VISIBLE
                        oneMsg.visibility = View.GONE
                        twoMsg.visibility = View.GONE
                        threeMsg.visibility = View.VISIBLE
                        for(i in 0 until 3){
                            setIconAndNameInMsg(threeMsg.findViewById(threeMsgBox[i]), data[i])
                        }
                    }
                }
            }
        }
    }

    /**
     * 设置banner标题和图片
     */
    private fun setIconAndNameInMsg(view: ImageMessageView, image: AiImage){
        // Returns when the fragment is detached, because getString and requireActivity below need
        // a host.
        if (!isAdded) return
        val icon = AiImageDataWrapUtils.getRealDefaultAvatar(image.imageUrl)
        BindImageUtils.bindProfileImage(icon, view.getIconView(), mDefaultRequestOptions)
        // Only the codes listed below set a click handler and a message; any other code leaves the
        // view as it was.
        val trainState = AiImageStatusUtils.dealTrainState(image.status)
        when(trainState){
            93, 94, 101 ->{
                // only state 94 opens the fail page in retry mode
                val isRetry = trainState == 94
                view.setOnClickListener {
                    IntentUtils.jumpToCreateFailPage(requireActivity(), image.name, isRetry, image.aiImageToken)
                    trackBannerClick(image.aiImageToken, "失败")
                }
                // The failure message is formatted with the image name; the exposure event is sent
                // only if mExposed is set.
                view.setMessage(String.format(getString(R.string.ai_image_create_failed_msg),image.name))
                trackBannerExpose(image.aiImageToken, "失败")
            }
            90, 91, 95 ->{
                view.setOnClickListener {
                    // For an image being updated, the progress page opens with afterImageToken,
                    // while tracking still reports aiImageToken.
                    IntentUtils.jumpToImageProgressPage(requireActivity(),
                        if(image.isUpdate) image.afterImageToken else image.aiImageToken, "AI形象首页")
                    trackBannerClick(image.aiImageToken, "创建中")
                }
                view.setMessage(String.format(getString(R.string.ai_image_creating_msg),image.name))
                trackBannerExpose(image.aiImageToken, "创建中")
            }

        }
    }

    /**
     * Sends a banner click event with the entry source, the training token and a status label.
     */
    private fun trackBannerClick(trainId: String?, status: String?) {
        val params = HashMap<String, Any?>()
        params["tip"] = "1386.2.9.1.35569"
        params["page_type"] = AiTrackUtils.AI_TYPE_HOME
        params["enter_source"] = mSource
        params["train_id"] = trainId
        params["status"] = status
        TrackController.trackClick(params)
    }

    private fun trackBannerExpose(trainId: String?, status: String?){
        // Exposure is reported only after trackPageView has run at least once since the last
        // onPause.
        if(!mExposed) return
        DefaultLogger.d(TAG,"trackBannerExpose")
        val params = HashMap<String, Any?>()
        params["tip"] = "1386.2.9.1.35568"
        params["page_type"] = AiTrackUtils.AI_TYPE_HOME
        params["enter_source"] = mSource
        params["train_id"] = trainId
        params["status"] = status
        TrackController.trackExpose(params)
    }

    internal fun trackCreateClick(trainId: String?) {
        val params = hashMapOf<String, Any?>()
        params["tip"] = "1386.2.3.1.35471"
        params["page_type"] = AiTrackUtils.AI_TYPE_HOME
        params["element_name"] = AiTrackUtils.AI_CLICK_ELEMENT_NAME_PIC_CREATE
        params["train_id"] = trainId
        TrackController.trackClick(params)
    }

    internal fun trackPageView(count: Int) {
        // The first call after creation or onPause only marks the page as exposed and sends
        // nothing; later calls send the view event with count as ai_num.
        if (!mExposed) {
            mExposed = true
            return
        }
        DefaultLogger.d(TAG, "trackPageView: count is $count")
        val params = hashMapOf<String, Any>()
        params["tip"] = "1386.2.0.1.35468"
        params["enter_source"] = mSource
        params["ai_num"] = count
        TrackController.trackView(params)
    }

    /**
     * Keeps lastSelectAdapterItemIndex selected in the picker, and fills the banner with entries
     * whose status is in the banner or in cloud recreate.
     */
    internal fun updateImageContainer(aiImages: MutableList<AiImage>, lastSelectAdapterItemIndex: Int, banners: MutableList<AiImage>?) {
        mImagePickAdapter.updateData(aiImages, lastSelectAdapterItemIndex)
        // A null banner list leaves the banner untouched, while an empty filtered result hides it.
        banners?.run {
            val msgContainerData = banners.filter { AiImageStatusUtils.isInBanner(it.status) || AiImageStatusUtils.isInCloudRecreate(
                it
            ) }
            refreshMsgContainer(msgContainerData)
        }
        // Cancelling stops a dialog that has not appeared yet, and dismiss closes one already
        // shown.
        showDialogJob?.cancel()
        mLoadingDialog?.dismiss()
    }

    override fun getThemeRes(): Int {
        return R.style.GalleryTheme_AiHomeFragment
    }

    override fun onAllItemDelete() {
        mRecordTitle.visibility = View.GONE
    }

    fun handleNewIntent(intent: Intent) {
        // model id comes from the extras, the push message extras or the push message JSON content
        var modelId: String? = null
        // The extras value is used only when it is a String; any other type falls through to the
        // push message.
        val extraModelId = intent.extras?.get("modelId")
        if (extraModelId is String) {
            modelId = extraModelId
        } else {
            val serializableExtra: Serializable? = intent.getSerializableExtra("key_message")
            if (serializableExtra is MiPushMessage) {
                val pushModelId = serializableExtra.extra["modelId"]
                if (pushModelId is String) {
                    modelId = pushModelId
                } else {
                    val content = serializableExtra.content
                    try {
                        // A content string that is not valid JSON is logged and leaves modelId
                        // null.
                        val contentModelId = JSONObject(content).opt("modelId")
                        if (contentModelId is String) {
                            modelId = contentModelId
                        }
                    } catch (e: Exception) {
                        DefaultLogger.e("AiIntentUtils", "parsePushIntent:exception ", e)
                    }
                }
            }
        }
        // A found model id marks the entry source as push and hands the id to the view model for
        // checking.
        if (modelId != null) {
            mSource = AiTrackUtils.AI_PUSH_SOURCE
            imageViewModel.notifyCheckImageChange(modelId)
        } else {
            mSource = intent.getStringExtra("source")!!
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebuilds the views without the loading dialog; each step clears the observers,
        // decorations and snap helper from the previous build.
        initView(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AiGlobalHelper.resetCancelValueState()
        // A model id saved in onSaveInstanceState goes back to the view model, so a restored
        // fragment checks the same image.
        savedInstanceState?.run {
            getString("modelId")?.apply { imageViewModel.notifyCheckImageChange(this) }
        }

        this.activity?.let {
            mLoadingDialog = AiLoadingDialogManager.getLoadingDialog(it).apply{
                // The user can cancel the loading dialog.
                setCancelable(true)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops polling, then removes the receiver, the scroll coordination and the upgrade
        // listener.
        AiCreateQueryManager.stopPolling()
        LocalBroadcastManager.getInstance(AiPhotoApp.sGetAndroidContext()).unregisterReceiver(updateReceiver)
        actionBar?.unregisterCoordinatedScrollView(mSpringBackLayout)
        mLoadingDialog?.dismiss()
        UpgradeHelper.unregisterUpdateListener()
    }

    override fun onInflateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        inflater?.let {
            mContentView = it.inflate(R.layout.ai_creation_record_page, container, false)
        }
        mRecordList = mContentView.findViewById(R.id.recyclerViewList)
        mSpringBackLayout = mContentView.findViewById(R.id.spring_back_layout)
        mRecordTitle = mContentView.findViewById(R.id.record_title)
        // Created before initView because addImageList assigns it to the picker.
        mCenterLayoutManager =
            CenterLayoutManager(this@AiCreationRecordFragment, context, RecyclerView.HORIZONTAL, false)
        this.actionBar?.run { ActionBarHelper.setAiCreationRecordActionbar(this@AiCreationRecordFragment.requireActivity(), this) }
        // Reads the intent before initView, so mSource is set before any tracking event uses it.
        activity?.run {
            this@AiCreationRecordFragment.handleNewIntent(intent)
        }

        // Passing true lets initImageData show the loading dialog on this first build.
        initView(true)
        return mContentView
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean) {
        super.onMultiWindowModeChanged(isInMultiWindowMode)
        mCenterLayoutManager.setMultiWindowModeChanged()
    }

    override fun onPause() {
        super.onPause()
        mCreationAdapter.hideConfirmDialog()
        // After a resume, the next trackPageView call only re-arms exposure tracking.
        mExposed = false
    }

    override fun onResume() {
        super.onResume()
        // ResumeLoader runs on the IO dispatcher on every resume.
        lifecycleScope.launch(Dispatchers.IO, block = ResumeLoader(this))
        mRecordList.requestLayout()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the pending model id, which onCreate restores.
        outState.putString("modelId", imageViewModel.checkImage.value)
    }

    override fun onStop() {
        super.onStop()
        mCreationAdapter.hideConfirmDialog()
    }

    override fun onViewInflated(view: View, savedInstanceState: Bundle?) {
        super.onViewInflated(view, savedInstanceState)
        actionBar?.title = getString(R.string.ai_entrance_title)
        actionBar?.setResizable(false)
        // Circle-cropped options with a placeholder, used for the banner icons; autoClone makes
        // later changes to these options apply to a copy.
        mDefaultRequestOptions = GlideOptions.centerCropTransform().placeholder(R.drawable.ai_album_cover_place_holder).circleCrop().autoClone()

        // Listens for push-arrival broadcasts; onDestroy unregisters this receiver.
        LocalBroadcastManager.getInstance(AiPhotoApp.sGetAndroidContext()).registerReceiver(updateReceiver, IntentFilter("com.miui.gallery.action.AI_IMAGE_PUSH_ARRIVE"))
        actionBar?.registerCoordinatedScrollView(mSpringBackLayout)
    }

    /**
     * Created when the fragment is constructed, before onViewInflated registers it.
     */
    private val updateReceiver = UpdateImageReceiver(this@AiCreationRecordFragment)
}

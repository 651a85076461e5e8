/*
 * Shows the progress screen of an AI image job: up to five columns of thumbnails scroll endlessly
 * under a sliding mask while title, tip and wait text follow the view model. onViewInflated binds
 * and sizes the views, hands the arguments to the view model, starts the mask animation once the
 * mask is measured and launches four flow collectors. The line-data collector fills columns in
 * showSortGalleryList order and starts alternating auto-scrolls. The progress collector navigates
 * away and finishes the activity on terminal states. Delayed work goes through mMainHandler, whose
 * callbacks onDestroy clears.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import android.animation.ValueAnimator
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.miui.gallery.analytics.TrackController
import com.miui.gallery.glide.load.model.TrainSetModel
import com.miui.gallery.util.AccessibilityUtils
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.bean.AiUploadBaseImageInfo
import com.xiaomi.hyper.aiphoto.ai.ext.dimenPxOffset
import com.xiaomi.hyper.aiphoto.ai.ext.dp2px
import com.xiaomi.hyper.aiphoto.ai.utils.AiFileUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.hyper.aiphoto.ai.utils.AiToastUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiTrackUtils
import com.xiaomi.hyper.aiphoto.ai.utils.BindImageUtils
import com.xiaomi.hyper.aiphoto.ai.utils.IntentUtils
import com.xiaomi.hyper.aiphoto.ai.utils.RequestUtils
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImageProgressViewModel
import com.xiaomi.hyper.aiphoto.depend.ext.GlideOptions
import com.xiaomi.hyper.aiphoto.util.ScreenUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import miuix.appcompat.app.AlertDialog

class AiImageProgressFragment : AiBaseThemeFragment() {

    companion object {}

    private var mMaskAnim: ValueAnimator? = null
    private var mConfirmDialog: AlertDialog? = null
    /**
     * Rebuilt every time finish() finds a file still being processed.
     */
    internal var mExitDialog: AlertDialog? = null
    private var mSource = ""

    /**
     * Columns in layout order line1..line5; resetLineViewSize hides every index at or past the
     * configured column count.
     */
    private val scrollPicGalleryList = ArrayList<RecyclerView>()
    /**
     * Order 1, 4, 2, 5, 3: the i-th data group from the view model goes to the i-th entry here,
     * and visible entries alternate scroll direction in this order.
     */
    internal val showSortGalleryList = ArrayList<RecyclerView>()

    private lateinit var mMaskContainer: View
    private lateinit var mLineContainer1: RecyclerView
    private lateinit var mLineContainer2: RecyclerView
    private lateinit var mLineContainer3: RecyclerView
    private lateinit var mLineContainer4: RecyclerView
    private lateinit var mLineContainer5: RecyclerView

    private lateinit var mLoadingContainer: View

    internal lateinit var mWaitMsgView: TextView

    internal lateinit var mImageProgressTitle: TextView
    internal lateinit var mImageProgressTip: TextView

    internal val mViewModel: AiImageProgressViewModel by viewModels()
    /**
     * Main-looper handler for posted scrolls, dialog follow-ups and the delayed activity finish;
     * onDestroy removes all its callbacks.
     */
    internal val mMainHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * 填充数据
     */
    internal fun fillRecycleData(view: RecyclerView, list: List<AiUploadBaseImageInfo>) {
        // Adapters are set in initRecycleView, so this only skips a view that has not been
        // initialised; the list is then dropped silently.
        if (view.adapter is LinePhotoAdapter) {
            (view.adapter as LinePhotoAdapter).setData(list)
        }
    }

    private fun initBackView(contentView: View) {
        // Nothing to set up once the fragment is detached.
        activity ?: return

        contentView.findViewById<View>(R.id.back).apply {
            this.setOnClickListener {
                finish()
            }
            // Top margin is 8dp plus the platform status_bar_height, so the back button clears the
            // status bar when fitNavigationBar lets the layout draw under it; reassigning
            // layoutParams requests a new layout.
            this.layoutParams.let {
                if (it is ViewGroup.MarginLayoutParams) {
                    it.topMargin =
                        8f.dp2px().toInt() + context!!.dimenPxOffset("status_bar_height", "android")
                }

                this.layoutParams = it
            }
        }
    }

    private fun initData() {
        // Collectors begin once the lifecycle reaches CREATED; each one is further gated by its
        // own flowWithLifecycle state.
        lifecycleScope.launchWhenCreated {
            loadProgressData(this@AiImageProgressFragment)
        }
    }

    /**
     * 初始化回收视图
     */
    private fun initRecycleView(recycleView: RecyclerView) {
        recycleView.layoutManager = LinearLayoutManager(activity)
        // Square item size is read from the column's layoutParams.width, which resetLineViewSize
        // has already set to 200dp; the adapter keeps this value.
        recycleView.adapter = LinePhotoAdapter(this, recycleView.layoutParams.width)
        recycleView.addItemDecoration(LineItemDecoration())
    }

    private fun initView(contentView: View) {
        // 隐藏title
        actionBar?.hide()

        mLoadingContainer = contentView.findViewById(R.id.loading_container)

        initBackView(contentView)

        // Takes the full-screen cover out of accessibility focus.
        contentView.findViewById<View>(R.id.intercept_cover).apply {
            AccessibilityUtils.disableFocusable(this)
        }

        mWaitMsgView = contentView.findViewById(R.id.wait_msg)

        mMaskContainer = contentView.findViewById(R.id.progress_mask)

        mLineContainer1 = contentView.findViewById(R.id.line1)
        mLineContainer2 = contentView.findViewById(R.id.line2)
        mLineContainer3 = contentView.findViewById(R.id.line3)
        mLineContainer4 = contentView.findViewById(R.id.line4)
        mLineContainer5 = contentView.findViewById(R.id.line5)

        scrollPicGalleryList.add(mLineContainer1)
        scrollPicGalleryList.add(mLineContainer2)
        scrollPicGalleryList.add(mLineContainer3)
        scrollPicGalleryList.add(mLineContainer4)
        scrollPicGalleryList.add(mLineContainer5)
        //先按照奇数来的
        showSortGalleryList.add(mLineContainer1)
        showSortGalleryList.add(mLineContainer4)
        showSortGalleryList.add(mLineContainer2)
        showSortGalleryList.add(mLineContainer5)
        showSortGalleryList.add(mLineContainer3)

        mImageProgressTitle = contentView.findViewById(R.id.image_progress_title)
        mImageProgressTip = contentView.findViewById(R.id.image_progress_tip)

        // Must run before the initRecycleView loop below, because each adapter reads the column
        // width set here.
        resetLineViewSize()

        scrollPicGalleryList.forEach {

            AccessibilityUtils.disableFocusable(it)
            initRecycleView(it)
        }
    }

    private fun resetLineViewSize() {
        // The count comes from resources, so it can differ by screen configuration; it is re-read
        // on every configuration change.
        val lineCount = resources.getInteger(R.integer.progress_scroll_pic_gallery_count)
        if (scrollPicGalleryList.size > lineCount) {
            scrollPicGalleryList.run {
                // Example: count 3 with 5 columns hides indices 3 and 4 (line4, line5) and stops
                // their scrolling.
                for (i in lineCount until size) {
                    get(i).apply {
                        //不可见的需要先停止滚动
                        visibility = View.GONE
                        stopScroll()
                    }
                }
            }
        } else {
            // A count of 5 or more shows every column.
            scrollPicGalleryList.forEach {
                it.visibility = View.VISIBLE
            }
        }
        // Only a count of exactly 3 uses the normal layout; any other count uses the foldable
        // layout.
        if (lineCount == 3) resetWhenNormalSize() else resetWhenFoldLargeSize()
    }

    /**
     * 重置视图宽度（折叠屏）
     * @param isStart 间距是放在起始还是结尾 true -> start false -> end null -> 不需要设置
     *
     */
    private fun resetWH(view: View, width: Int, marginEnd: Int, isStart: Boolean? = null) {
        // isStart true writes the value to marginStart, false or null writes it to marginEnd; a
        // value of 0 leaves the existing margins untouched and only the width changes.
        view.layoutParams.apply {
            this.width = width
            if (marginEnd != 0 && this is ViewGroup.MarginLayoutParams) {
                if (isStart == true) {
                    this.marginStart = marginEnd
                } else {
                    this.marginEnd = marginEnd
                }
            }
            view.layoutParams = this
        }
    }

    /**
     * 折叠屏
     */
    private fun resetWhenFoldLargeSize() {
        val padding = 10f.dp2px()
        val screenWidth = ScreenUtils.getScreenWidth()
        val lineItemWidth = 200f.dp2px()
        // Example at 3 px per dp on a 2200 px screen: item 600, padding 30, so (2200 - 1800 - 120)
        // / 2 = 140 and overlap = 600 - 140 = 460, giving line1 marginStart -460 and line3
        // marginEnd -460.
        val overlapMargin = lineItemWidth - (screenWidth - lineItemWidth * 3 - padding * 4) / 2
        val lineItemWidthInt = lineItemWidth.toInt()
        val offsetMarginInt = overlapMargin.toInt()
        //保证占满屏幕
        resetWH(mLineContainer1, lineItemWidthInt, -offsetMarginInt, true)
        resetWH(mLineContainer3, lineItemWidthInt, -offsetMarginInt, false)
        //均分剩余屏幕
        resetWH(mLineContainer2, lineItemWidthInt, 0)
        resetWH(mLineContainer4, lineItemWidthInt, 0)
        resetWH(mLineContainer5, lineItemWidthInt, 0)
    }

    /**
     * 原有展示的尺寸
     */
    private fun resetWhenNormalSize() {
        //初始状态是三个
        val padding = 10f.dp2px()
        val screenWidth = ScreenUtils.getScreenWidth()
        val lineItemWidth = 200f.dp2px()
        //计算行与行之间的重叠
        val lineItemWidthInt = lineItemWidth.toInt()
        // Line1 gets marginStart of minus half an item, e.g. -300 px when the item is 600 px.
        resetWH(mLineContainer1, lineItemWidthInt, (-lineItemWidth / 2).toInt(), true)
        val offsetMarginInt =
            (screenWidth - padding * 2 - lineItemWidth * 1.5f - lineItemWidth).toInt()
        resetWH(mLineContainer3, lineItemWidthInt, offsetMarginInt, false)
        resetWH(mLineContainer2, lineItemWidthInt, 0)
    }


    /**
     * 二次处理图片提示窗
     */
    internal fun showConfirmRecreateImageDialog() {
        // 确认活动没有被回收
        val lifecycleActivity = activity ?: return

        // Built once and reused, so the image name in the title is the one returned when the
        // dialog is first shown.
        if (mConfirmDialog == null) {
            mConfirmDialog = AlertDialog.Builder(lifecycleActivity, R.style.AIDialog)
                .setTitle(getString(R.string.ai_recreate_image_dialog_title, mViewModel.getImageName()))
                .run {
                    setMessage(R.string.ai_recreate_image_dialog_msg)
                    setNegativeButton(R.string.ai_recreate_image_cancel_text_btn) { _, _ ->
                        mViewModel.cancelUpload()
                        // Reselection runs 100 ms later on the main looper and is dropped if
                        // onDestroy clears the handler first.
                        mMainHandler.postDelayed({
                            mViewModel.reSelectPhoto(lifecycleActivity)
                        }, 100L)
                    }
                    setPositiveButton(R.string.ai_recreate_image_confirm_text_btn) { _, _ ->
                        mViewModel.confirmRecreate()
                    }
                    // Can only be closed through one of the two buttons.
                    setCancelable(false)
                    create()
                }
        }
        val dialog = mConfirmDialog
        // Repeated requests while visible do not show it again.
        if (!dialog!!.isShowing) {
            dialog.show()
        }
    }

    private fun startMaskAnim() {
        // Slides the mask from 0 to its width and back over 10 s, forever; it relies on the width
        // being measured, which is why onViewInflated posts this call.
        mMaskAnim = ValueAnimator.ofFloat(0f, mMaskContainer.width.toFloat(), 0f)
        mMaskAnim?.run {
            repeatCount = ValueAnimator.INFINITE
            duration = 10000L
            addUpdateListener {
                mMaskContainer.translationX = it.animatedValue as Float
            }
            start()
        }
    }

    /**
     * 平滑自动滚动
     */
    internal fun startScroll(recycleView: RecyclerView, isTop: Boolean) {
        // First jump instantly to one end: near Int.MAX_VALUE when isTop, else position 0; the
        // adapter's endless count makes both positions valid once data is set.
        mMainHandler.post {
            if (isTop) {
                //直接捅到最底部
                recycleView.scrollToPosition(Int.MAX_VALUE - 1)
            } else {
                recycleView.scrollToPosition(0)
            }
        }
        //延时再执行平滑捅底部的动画
        mMainHandler.postDelayed({
            // Skipped if the fragment lost its activity during the 500 ms delay.
            val curActivity = activity ?: return@postDelayed
            recycleView.layoutManager?.run {
                val smoothScroller = StartScrollSmoothScroller(curActivity)
                // Scrolls toward the opposite end from the instant jump above.
                smoothScroller.targetPosition = if (isTop) 0 else Int.MAX_VALUE - 1
                startSmoothScroll(smoothScroller)
            }
        }, 500L)
    }

    /**
     * Click event carrying a fixed tip id, the entry source from the arguments and the clicked
     * element label.
     */
    private fun trackAbandonDialogClick(clickId: String) {
        val map = HashMap<String, String>()
        map["tip"] = "1386.4.2.1.35573"
        map["enter_source"] = mSource
        map["element_name"] = clickId
        TrackController.trackClick(map)
    }

    /**
     * Exposure event sent each time the exit dialog is shown.
     */
    private fun trackAbandonDialogExpose() {
        val map = HashMap<String, String>()
        map["tip"] = "1386.4.2.1.35572"
        map["enter_source"] = mSource
        TrackController.trackExpose(map)
    }

    fun finish() {
        // While the view model reports a file in progress, leaving requires confirmation;
        // otherwise the activity closes at once.
        if (mViewModel.isDealingFile()) {
            mExitDialog = AlertDialog.Builder(requireActivity(), R.style.AIDialog)
                .setTitle(R.string.ai_cancel_image_title)
                .run {
                    setMessage(R.string.ai_cancel_image_message)
                    setPositiveButton(R.string.ai_confirm_cancel_image_btn) { _, _ ->
                        mViewModel.cancelUpload()
                        // The activity finishes 100 ms after the cancel, unless onDestroy has
                        // cleared the handler by then.
                        mMainHandler.postDelayed({
                            activity?.finish()
                        }, 100L)
                        trackAbandonDialogClick("继续生成")
                    }
                    setNegativeButton(R.string.ai_continue_create_btn) { _, _ ->
                        trackAbandonDialogClick("我要放弃")
                    }
                }.show()
            trackAbandonDialogExpose()
        } else {
            activity?.finish()
        }
    }

    fun fitNavigationBar() {
        val curActivity = activity ?: return
        // Only without full-screen gesture navigation: both bars become translucent and
        // transparent and the layout extends under them; onCreate and onResume both call this so
        // it is reapplied on return.
        if (!AiGalleryUtil.isFullScreenGestureNav(curActivity)) {
            curActivity.window.run {
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                decorView.systemUiVisibility = decorView.systemUiVisibility or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                statusBarColor = Color.TRANSPARENT
                navigationBarColor = Color.TRANSPARENT
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-sizes the columns and restarts scrolling; isTop starts false here, so the first
        // visible column jumps to 0 and scrolls toward the far end, the next the opposite way.
        resetLineViewSize()
        var isTop = false
        showSortGalleryList.forEach {
            if (it.visibility == View.VISIBLE) {
                startScroll(it, isTop)
                isTop = !isTop
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fitNavigationBar()
        // Lets the view model react to this fragment's lifecycle events.
        lifecycle.addObserver(mViewModel)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Listeners are removed so no frame callback touches mMaskContainer after destruction.
        mMaskAnim?.run {
            removeAllUpdateListeners()
            cancel()
        }
        mMaskAnim = null
        // A null token removes every pending runnable: scroll starts, the delayed reselection and
        // the delayed finish.
        mMainHandler.removeCallbacksAndMessages(null)
    }

    override fun onInflateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Uses an inflater from the activity rather than the one passed in; the view is not
        // attached here.
        return LayoutInflater.from(activity).inflate(R.layout.layout_ai_image_progress, container, false)
    }

    override fun onResume() {
        super.onResume()
        fitNavigationBar()
    }

    override fun onStart() {
        super.onStart()
        // Null until the posted startMaskAnim runs, so the first onStart does nothing here.
        mMaskAnim?.start()
    }

    override fun onStop() {
        super.onStop()
        mMaskAnim?.pause()
    }

    override fun onViewInflated(view: View, savedInstanceState: Bundle?) {
        super.onViewInflated(view, savedInstanceState)
        initView(view)
        initData()
        // Throws if the fragment was created without arguments.
        val initFromBundle = requireArguments()
        mViewModel.initData(initFromBundle)
        // post runs after layout, when the mask width is known; a zero width would make the
        // animation move nothing.
        mMaskContainer.post {
            // run after mask width is measured.
            startMaskAnim()
        }
        mSource = requireArguments().getString("enter_source", "").toString()
    }

    /**
     * Starts the four flow collectors below, each in its own coroutine of this scope.
     */
    private fun CoroutineScope.loadProgressData(fragment: AiImageProgressFragment) {
        // Each collector runs in its own coroutine so one suspended collection cannot block the
        // others; all end with lifecycleScope.
        launch { fragment.collectImageProgress() }
        launch { fragment.collectLineData() }
        launch { fragment.collectConfirmReCreateImage() }
        launch { fragment.collectWaitMsg() }
    }

    /**
     * 生成进度：标题提示，结束后跳转并关闭页面
     */
    private suspend fun collectImageProgress() {
        // Collection pauses below STARTED; distinctUntilChanged sits after flowWithLifecycle, so a
        // value re-emitted after a restart equal to the last one is dropped.
        mViewModel.getImageProgress()
            .flowWithLifecycle(lifecycle)
            .distinctUntilChanged()
            .collectLatest {
                val curActivity = activity ?: return@collectLatest
                when (it) {
                    // Only updates text and returns early, so the page stays open.
                    AiImageProgressViewModel.ImageProgressState.CREATING_IMAGE -> {
                        mImageProgressTitle.setText(R.string.ai_creating_image_title)
                        mImageProgressTip.setText(R.string.ai_creating_image_tip)
                        return@collectLatest
                    }
                    // Success opens the creation record page, then falls through to finish the
                    // activity below.
                    AiImageProgressViewModel.ImageProgressState.FINISH_SUCCESS ->
                        IntentUtils.jumpToCreationRecordPage(curActivity, AiTrackUtils.AI_GUIDE_SOUCE)
                    // Both failure states open the failure page; the flag tells it whether the
                    // photo was rejected as illegal.
                    AiImageProgressViewModel.ImageProgressState.FINISH_FAIL_ILLEGAL_PHOTO,
                    AiImageProgressViewModel.ImageProgressState.FINISH_FAIL ->
                        IntentUtils.jumpToCreateFailPage(curActivity, mViewModel.getImageName(),
                            it == AiImageProgressViewModel.ImageProgressState.FINISH_FAIL_ILLEGAL_PHOTO)
                    // Upload failures only show a toast before the activity is finished.
                    AiImageProgressViewModel.ImageProgressState.FINISH_UPLOAD_FILE_FAIL,
                    AiImageProgressViewModel.ImageProgressState.FINISH_UPLOAD_NO_RIGHT ->
                        AiToastUtils.makeText(curActivity, R.string.ai_photo_upload_fail)
                    else -> return@collectLatest
                }
                // Reached only from the success, failure and upload-failure branches.
                curActivity.finish()
            }
    }

    /**
     *接受生成work
     */
    private suspend fun collectLineData() {
        mViewModel.getLineData()
            .flowWithLifecycle(lifecycle)
            .distinctUntilChanged()
            .collectLatest { lineData ->
                if (null == lineData) {
                    return@collectLatest
                }
                // Group i goes to showSortGalleryList[i]: 0→line1, 1→line4, 2→line2, 3→line5,
                // 4→line3; extra groups are ignored, and hidden columns are filled but not
                // scrolled.
                lineData.values.forEachIndexed { index, mutableList ->
                    if (index < showSortGalleryList.size) {
                        fillRecycleData(
                            showSortGalleryList[index],
                            mutableList
                        )
                    }
                }
                // Starts true, so the first visible column jumps near the end and scrolls back
                // toward 0, alternating from there; onConfigurationChanged starts with the
                // opposite value.
                var isRight = true
                showSortGalleryList.forEach {
                    if (it.visibility == View.VISIBLE) {
                        startScroll(it, isRight)
                        isRight = !isRight
                    }
                }
            }
    }

    /**
     *重新生成
     */
    private suspend fun collectConfirmReCreateImage() {
        mViewModel.getConfirmReCreateImage()
            .flowWithLifecycle(lifecycle, Lifecycle.State.CREATED)
            .distinctUntilChanged()
            .collectLatest {
                if (it) {
                    showConfirmRecreateImageDialog()
                }
            }
    }

    /**
     *进度条下的提示文字更新
     */
    private suspend fun collectWaitMsg() {
        mViewModel.getWaitMsg()
            .flowWithLifecycle(lifecycle)
            .distinctUntilChanged()
            .collectLatest {
                // Empty messages keep the previous text.
                if (it.isNotEmpty()) {
                    mWaitMsgView.text = it
                }
            }
    }


    class LinePhotoAdapter(private val fragment: AiImageProgressFragment, private val itemWH: Int) :
        RecyclerView.Adapter<LinePhotoAdapter.Holder>() {
        private val _data = ArrayList<AiUploadBaseImageInfo>()
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): Holder {
            val layoutInflater = LayoutInflater.from(parent.context);
            val view = layoutInflater.inflate(R.layout.ai_create_image_progress_img_item, null, false)
            val layoutParams = RecyclerView.LayoutParams(itemWH, itemWH)
            view.layoutParams = layoutParams
            return Holder(view)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            if (holder.mItemView is ImageView) {
                // Position modulo size maps the endless range onto the data, e.g. position 23 with
                // 7 items shows item 2; getItemCount returns 0 for empty data, so the modulo never
                // divides by zero.
                val info = _data[position % _data.size]
                val path = info.filePath
                // Without a local path the image is requested through the train-set model from the
                // view model's train id and the item's sha256.
                if (path.isNullOrEmpty()) {
                    BindImageUtils.bindTrainSetImage(
                        TrainSetModel(
                            fragment.mViewModel.getTrainId(),
                            info.sha256,
                            RequestUtils.getPictureDataInBase64
                        ),
                        holder.mItemView,
                        RequestOptions().centerCrop().apply(GlideOptions.microThumbOf())
                    )

                } else {
                    // The uri is used only when flag is 0, the file is missing and a uri exists;
                    // every other case loads the file path.
                    val glide = if (info.flag == 0 && !AiFileUtils.isFileExist(info.filePath) && info.uri != null) {
                        Glide.with(holder.mItemView).load(info.uri)
                    } else {
                        Glide.with(holder.mItemView).load(info.filePath)
                    }
                    glide.apply(GlideOptions.microThumbOf().centerCrop())
                        .into(holder.mItemView)
                }
            }
        }

        // Practically endless so the images loop while scrolling
        override fun getItemCount(): Int {
            return if (_data.isEmpty()) 0 else Int.MAX_VALUE
        }

        fun setData(list: List<AiUploadBaseImageInfo>) {
            _data.clear()
            _data.addAll(list)
            // Rebinds all items, since the adapter reports a fixed count of Int.MAX_VALUE.
            notifyDataSetChanged()
        }

        inner class Holder(val mItemView: View) : RecyclerView.ViewHolder(mItemView)
    }
}

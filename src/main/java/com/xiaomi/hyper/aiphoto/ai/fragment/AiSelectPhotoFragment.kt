/*
 * Runs the photo-picking screen that gathers a person's photos before an AI image is created or
 * updated. The fragment inflates a grid and two bottom buttons, then hands its arguments to the
 * view model, which selects the photos. View-model flows feed back into the UI through the
 * collectors. Button clicks and the exit dialog call back into the view model, to add photos,
 * create the image, or pause and resume selection. The view model observes this fragment's
 * lifecycle, so its init runs in onCreate, before any view work.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miui.gallery.util.BaseBuildUtil
import com.miui.gallery.util.ScreenUtils
import com.miui.gallery.util.SystemUiUtil
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.adapter.AiSelectPhotoResultAdapter
import com.xiaomi.hyper.aiphoto.ai.ext.dp2px
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.hyper.aiphoto.ai.utils.AiToastUtils
import com.xiaomi.hyper.aiphoto.ai.utils.PhotoFilterUtil
import com.xiaomi.hyper.aiphoto.ai.utils.ViewUtils
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiSelectPhotoViewModel
import com.xiaomi.hyper.aiphoto.util.NetworkUtils
import miuix.animation.Folme
import miuix.appcompat.app.AlertDialog

class AiSelectPhotoFragment : AiBaseThemeFragment() {
    companion object {
        private const val TAG = "TAG-AiSelectPhotoFragment"
    }

    /**
     * Set only by the exit dialog's confirm button, so the dismiss listener can tell a real exit
     * from a cancel.
     */
    private var isExitByManual = false //是否是手动退出页面
    private var isUpdateImage = false //是否是AI形象更新入口
    private lateinit var mBtnContainer: View
    private lateinit var mBtnBgView: View
    internal lateinit var mCreateAiImageButton: TextView
    internal lateinit var mSelectPhotoButton: TextView
    /**
     * Starts as "" and is replaced from the arguments in onViewInflated; it may become null there.
     */
    internal var mAlbumName: String? = ""
    private var mPeopleId: String = ""
    private var mLocalId: String = ""
    private var mTrainId: String = ""
    private var mSource: String = ""
    internal lateinit var mRecycleView: RecyclerView

    /**
     * Only a null name falls back to the unnamed-people string; an empty name is returned as it
     * is.
     */
    internal fun getAlbumName(): String = mAlbumName ?: getString(R.string.people_page_unname)

    internal val mViewModel: AiSelectPhotoViewModel by viewModels()

    /**
     * The 4 is only a starting value: initRecycleView overwrites it from a resource on every
     * inflate and configuration change.
     */
    var SPAN_COUNT = 4                                                             //推荐页面的列数
    internal val mAdapter by lazy(AiSelectPhotoFragmentAdapterFactory(this)) //推荐页面adapter
    internal val mHandler by lazy(AiSelectPhotoFragmentHandlerFactory(this))
    private val mScrollListener by lazy(AiSelectPhotoFragmentScrollListenerFactory(this)) //加载分页


    private fun initData() {
        lifecycleScope.launchWhenCreated {
            initData(this@AiSelectPhotoFragment)
        }
    }

    // The flows of the view model that reach this screen, each collected by initData above.
    internal suspend fun collectCountDownTime() = CountDownTimeCollector(this).collect()
    internal suspend fun collectImageName() = ImageNameCollector(this).collect()
    internal suspend fun collectSelectState() = SelectStateCollector(this).collect()
    internal suspend fun collectUploadState() = UploadStateCollector(this).collect()

    /**
     * 初始化button
     */
    private fun initBtnView() {
        // Posted so the buttons have been measured. For example, heights 120 and 132 give both
        // buttons 132 (plus the adjustment), so the two stay the same height.
        mSelectPhotoButton.post {
            val buttonHeight = mSelectPhotoButton.height
            val buttonRealHeight = buttonHeight.coerceAtLeast(mCreateAiImageButton.height)
            // The 8 px are added once: a later call reads a height that already holds them.
            val adjustHeight =
                if (SystemUiUtil.isBigFontScale(mActivity) && mSelectPhotoButton.layoutParams.height < 0) 8 else 0
            setViewHeight(mSelectPhotoButton, buttonRealHeight + adjustHeight)
            setViewHeight(mCreateAiImageButton, buttonRealHeight + adjustHeight)
            var bottomContainerRealHeight = buttonRealHeight + 40.dp2px()
            // With button navigation, the bar's height is added to the background. It also lifts
            // the button row, e.g. 28dp plus 100 px when the bar is 100 px.
            if (!AiGalleryUtil.isFullScreenGestureNav(mActivity)) {
                val navHeight = ScreenUtils.getNavBarHeight(mActivity)
                bottomContainerRealHeight += navHeight
                ViewUtils.setViewMargin(mBtnContainer, bottom = 28.dp2px() + navHeight)
            }
            setViewHeight(mBtnBgView, bottomContainerRealHeight)
            // The bottom padding equals the background height, so the last grid rows can scroll
            // clear of the buttons. The top and end padding are reset to 0.
            mRecycleView.setPadding(
                mRecycleView.paddingStart, 0,
                0, bottomContainerRealHeight
            )
        }
    }

    /**
     * 初始化RecyclerView
     */
    private fun initRecycleView() {
        // Read from resources each time, so the column count can follow the current configuration.
        SPAN_COUNT = resources.getInteger(R.integer.select_photo_row_item_count)
        val gridLayoutManager = GridLayoutManager(activity, SPAN_COUNT)
        gridLayoutManager.spanSizeLookup = AiSelectPhotoFragmentSpanSizeLookup(this)
        mRecycleView.layoutManager = gridLayoutManager
    }

    /**
     *  初始化UI
     */
    private fun initView() {
        initBtnView()
        mSelectPhotoButton.setOnClickListener {
            val activity = activity ?: return@setOnClickListener
            mViewModel.trackClick("手动选择照片")
            // When the view model reports no room for more photos, a toast is shown and no picker
            // is opened.
            if (!mViewModel.canAddPhoto()) {
                AiToastUtils.makeText(activity,R.string.ai_select_photo_full_toast, 0)
                return@setOnClickListener
            }
            mViewModel.readyToSelectOtherPhoto(activity, getAlbumName(), isUpdateImage)
        }
        mCreateAiImageButton.setOnClickListener {
            if (getActivity() ==  null){
                return@setOnClickListener
            }
            // isUpdateImage is read at click time, so the value set later in onViewInflated
            // applies even though the listener is attached first.
            mViewModel.trackClick(if (isUpdateImage) "更新AI形象" else "生成AI形象")
            if (isUpdateImage) {
                // In update mode the view model checks the arguments first; if it refuses, a toast
                // is shown and no confirmation dialog appears.
                if (!mViewModel.isCanUpdate(requireArguments())) {
                    AiToastUtils.makeText(activity, R.string.ai_refuse_update_toast)
                    return@setOnClickListener
                }
                AlertDialog.Builder(requireActivity(), R.style.AIDialog)
                    .setTitle(R.string.ai_update_image_confirm_title)
                    .setMessage(R.string.ai_update_image_confirm_message)
                    .setPositiveButton(R.string.ai_confirm) { _: DialogInterface, _: Int ->
                        readyToCreateAiImage()
                    }
                    .setNegativeButton(R.string.ai_cancel, null).show()
            } else {
                readyToCreateAiImage()
            }
        }
    }

    internal fun readyToCreateAiImage(styleFigurePath: String? = null) {
        // The network check comes first; without a connection nothing is sent to the view model.
        if (!NetworkUtils.isNetworkConnected()){
            AiToastUtils.makeText(getActivity(),R.string.ai_no_net_toast)
            return
        }
        // The server and local ids are joined with a comma, e.g. "12" and "34" give "12,34"; with
        // no local id, only "12" is sent.
        val ids = if (mLocalId.isNotEmpty()) "$mPeopleId,$mLocalId" else mPeopleId
        mViewModel.readyToCreateImage(
            requireActivity(),
            mAlbumName,
            ids,
            mTrainId,
            mSource,
            styleFigurePath,
            isUpdateImage
        )
    }

    private fun setViewHeight(view: View, height: Int) {
        val layoutParams = view.layoutParams
        layoutParams.height = height
        view.layoutParams = layoutParams
    }

    fun dealActivityResult(activity: Activity,requestCode: Int, resultCode: Int, data: Intent?) {
       mViewModel.dealActivityResult(activity, requestCode, resultCode, data)
    }

    /**
     * Asks before leaving. Showing the dialog pauses selection as a manual pause, and dismissing
     * it resumes selection unless the exit was confirmed.
     */
    fun finish() {
        AlertDialog.Builder(requireActivity(), R.style.AIDialog)
            .setTitle(R.string.ai_ensure_exit_select_title)
            .setMessage(R.string.ai_ensure_exit_select_message)
            .setPositiveButton(R.string.ai_exit) { _: DialogInterface, _: Int ->
                isExitByManual = true
                getActivity()?.finish()
            }
            .setNegativeButton(R.string.ai_cancel, null)
            .setOnDismissListener {
                if (!isExitByManual) {
                    mViewModel.resumeSelect()
                }
            }
            .setOnShowListener {
                mViewModel.pauseSelect(isManualPause = true)
            }.show()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // A new layout manager picks up the span count for the new configuration. The adapter is
        // set again and the buttons are re-measured.
        initRecycleView()
        mRecycleView.adapter = mAdapter
        initBtnView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs once the lifecycle reaches CREATED, after this method has returned.
        lifecycleScope.launchWhenCreated {
            notifyUploadStateOnCreate()
        }
        PhotoFilterUtil.init()
        activity?.apply {
            mViewModel.init(this)
        }
        // Added after mViewModel.init, so the view model receives lifecycle events only once it is
        // initialised.
        lifecycle.addObserver(mViewModel)
        // When no "enter_source" argument is present, the source defaults to "picker".
        mSource = requireArguments().getString("enter_source", "picker")
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every pending callback and message, so nothing queued runs after
        // destruction.
        mHandler.removeCallbacksAndMessages(null)
        mRecycleView.clearOnScrollListeners()
    }

    override fun onInflateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val contentView = inflater.inflate(R.layout.fragment_ai_select_photo, container, false)
        mCreateAiImageButton = contentView.findViewById(R.id.create_ai_image)
        mSelectPhotoButton = contentView.findViewById(R.id.select_photo)
        // International builds show a different label on the select button.
        if (BaseBuildUtil.isInternational()) {
            mSelectPhotoButton.setText(R.string.ai_add_photo);
        }
        mBtnContainer = contentView.findViewById(R.id.btn_container)
        mBtnBgView = contentView.findViewById(R.id.btn_bg)
        Folme.useAt(mCreateAiImageButton).touch().handleTouchOf(mCreateAiImageButton)
        Folme.useAt(mSelectPhotoButton).touch().handleTouchOf(mSelectPhotoButton)
        // The layout manager must be set before the adapter, which initRecycleView does.
        mRecycleView = contentView.findViewById(R.id.grid)
        initRecycleView()
        mRecycleView.adapter = mAdapter
        return contentView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Log.i(TAG, "onOptionsItemSelected: $item")
        // The home (up) button goes through the exit confirmation instead of closing the screen
        // directly.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewInflated(view: View, savedInstanceState: Bundle?) {
        super.onViewInflated(view, savedInstanceState)
        // Collection and the click listeners are set up before the arguments are read. Fields like
        // mPeopleId are used only later, at click or collect time.
        initData()
        initView()
        arguments?.apply {
            mAlbumName = getString("album_name")
            mPeopleId = getString("server_id_of_album", "")
            mLocalId = getString("local_id_of_album", "")
            isUpdateImage = getBoolean("update_person_image")
            mTrainId = getString("trainId", "")
            // Update mode changes the title and the create button's text. It also adds no scroll
            // listener, so the grid never loads further pages.
            if (isUpdateImage) {
                //更新不需要滑动加载
                getActionBar()?.setTitle(getString(R.string.ai_update_image))
                mCreateAiImageButton.setText(R.string.ai_update_image)
            } else {
                mRecycleView.addOnScrollListener(mScrollListener)
            }
            // The whole arguments bundle is passed to the view model for its initial selection.
            mViewModel.selectPhoto(requireActivity(), this)
            //如果是从老版本更新过来，直接弹出选图页面
            if (getBoolean("from_old_version")) {
                // Opens the photo picker right away, always in update mode, whatever the
                // "update_person_image" value.
                mViewModel.readyToSelectOtherPhoto(requireActivity(), getAlbumName(), isUpdate = true)
            }
        } ?: run {
            // With no arguments, the exit confirmation dialog is shown instead.
            finish()
        }
    }
}

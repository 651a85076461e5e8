/*
 * Shows the AI image list in a grid and lets the user start an image update from a bottom button.
 * onViewInflated wires the flows first, then the views, and then asks the view model to load data
 * from the fragment arguments. Each emitted list goes into the adapter and closes the loading
 * dialog. That dialog only appears if loading takes longer than 200 ms. On a configuration change
 * the span count, spacing and item decoration are rebuilt, and a shared finish flag can close the
 * whole activity.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miui.gallery.analytics.TrackController
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.adapter.AiImageManagerAdapter
import com.xiaomi.hyper.aiphoto.ai.bean.AiSelectItem
import com.xiaomi.hyper.aiphoto.ai.bean.TYPE_EMPTY_PAGE_OLD_VERSION
import com.xiaomi.hyper.aiphoto.ai.ext.dp2px
import com.xiaomi.hyper.aiphoto.ai.ext.throttleClick
import com.xiaomi.hyper.aiphoto.ai.utils.AiGlobalHelper
import com.xiaomi.hyper.aiphoto.ai.utils.AiLoadingDialogManager
import com.xiaomi.hyper.aiphoto.ai.utils.AiToastUtils
import com.xiaomi.hyper.aiphoto.ai.utils.ViewUtils
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImageManagerViewModel
import com.xiaomi.hyper.aiphoto.util.NetworkUtils
import com.xiaomi.hyper.aiphoto.util.ScreenUtils
import com.xiaomi.hyper.aiphoto.util.UpgradeHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import miuix.animation.Folme
import miuix.appcompat.app.ProgressDialog

class AiImageManagerFragment : AiBaseThemeFragment() {

    private lateinit var mRecycleView: RecyclerView
    private lateinit var mBtnContainer: View
    private lateinit var mRecreateAi: View
    /**
     * Starts at 4 but is replaced in resetRecycleView by an integer resource, which can differ per
     * configuration.
     */
    internal var mSpanCount = 4
    internal val mViewModel by viewModels<AiImageManagerViewModel>()
    internal val mAdapter by lazy {
        AiImageManagerAdapter(mViewModel)
    }

    /**
     * This 12dp value is only an initial value; calSpaceValue overwrites it with pixels computed
     * from the screen width.
     */
    private var mItemSpaceValue = 12f.dp2px().toInt()
    /**
     * Kept so the previous decoration can be removed before a new one is added; otherwise the
     * offsets would stack after each configuration change.
     */
    private var itemDecoration: EvenItemDecoration? = null
    internal var mLoadingDialog: ProgressDialog? = null
    internal val mMainHandler by lazy {
        Handler(Looper.getMainLooper())
    }
    /**
     * Reads mLoadingDialog, so it relies on onCreate having set the dialog. The show call is
     * skipped when the dialog is already visible.
     */
    internal val mShowLoadingRunnable by lazy {
        Runnable {
            mLoadingDialog!!.run {
                takeIf {
                    !isShowing
                }?.show()
            }
        }
    }

    /**
     * Splits the spare width into mSpanCount + 1 equal gaps using integer division; for example, a
     * 1080 px screen with four 240 px items gives (1080 - 960) / 5 = 24.
     */
    private fun calSpaceValue() {
        val screenWidth = ScreenUtils.getScreenWidth()
        val itemWidth = resources.getDimensionPixelSize(R.dimen.ai_select_item_img_wh)
        mItemSpaceValue = (screenWidth - mSpanCount * itemWidth) / (mSpanCount + 1)
    }

    private fun initData() {
        calSpaceValue()
        lifecycleScope.launchWhenCreated {
            launch {
                mViewModel.useImageList.flowWithLifecycle(lifecycle).distinctUntilChanged().collectLatest { imgList ->
                    withContext(Dispatchers.Main) {
                        // A null or empty list leaves the adapter as it is, but the pending
                        // loading runnable is still cancelled and the dialog closed.
                        if (!imgList.isNullOrEmpty()) {
                            mAdapter.setData(imgList.filterIsInstance<AiSelectItem>())
                        }
                        mMainHandler.removeCallbacks(mShowLoadingRunnable)
                        mLoadingDialog?.dismiss()
                    }
                }
            }
            launch {
                AiGlobalHelper.finishFlow.flowWithLifecycle(lifecycle, Lifecycle.State.CREATED).distinctUntilChanged()
                    .collectLatest { isFinish ->
                        if (isFinish) {
                            // The shared finish state is reset before finishing, so the flag does
                            // not remain set for whoever observes it next.
                            AiGlobalHelper.resetFinishState()
                            activity?.finish()
                        }
                    }
            }
        }
    }

    private fun initView(root: View) {
        mRecreateAi = root.findViewById(R.id.next_step)
        val mRuTouch = Folme.useAt(mRecreateAi).touch()
        mRuTouch.handleTouchOf(mRecreateAi)
        mRecreateAi.throttleClick {
            // The network check and the analytics event only run inside the update-check callback.
            UpgradeHelper.checkAppUpdate(activity) {
                activity?.run {
                    val map = HashMap<String, String>()
                    map["tip"] = "1386.7.1.1.35479"
                    map["element_name"] = "更新形象"
                    map["train_id"] = mViewModel.aiImageToken
                    TrackController.trackClick(map)
                    if (NetworkUtils.isNetworkConnected()) {
                        mLoadingDialog?.show()
                        // The first lambda handles a valid image and decides the entry point from
                        // the adapter's view type at position 1. The second lambda runs in a
                        // coroutine and switches to Main to close the dialog.
                        mViewModel.checkImageValid(
                            {
                                // view type 6 at position 1 marks a pending image update
                                val fromOldEntrance = mAdapter.itemCount > 1 && mAdapter.getItemViewType(1) == TYPE_EMPTY_PAGE_OLD_VERSION
                                mViewModel.readyUpdateAiImage(this, fromOldEntrance, mLoadingDialog)
                            }
                        ) {
                            withContext(Dispatchers.Main) {
                                mLoadingDialog?.dismiss()
                            }
                        }
                    } else {
                        AiToastUtils.makeText(this, R.string.ai_no_net_toast)
                    }
                }
            }
        }
        mRecycleView = root.findViewById(R.id.grid)
        mBtnContainer = root.findViewById(R.id.btn_container)
        resetRecycleView()
        resetBtn()
    }

    private fun resetBtn() {
        // The bottom margin is set to the navigation bar height so the button stays above the bar.
        val navBarHeight = com.miui.gallery.util.ScreenUtils.getNavBarHeight(mActivity)
        ViewUtils.setViewMargin(mBtnContainer, bottom = navBarHeight)
    }

    private fun resetRecycleView() {
        // calSpaceValue must run after the span count is read, because the spacing depends on it.
        mSpanCount = resources.getInteger(R.integer.select_photo_row_item_count)
        calSpaceValue()
        val gridLayoutManager =
            GridLayoutManager(activity, mSpanCount)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // view types 0, 5 and 6 take the full row
            override fun getSpanSize(position: Int) = if (mAdapter.getItemViewType(position) == 0 ||
                mAdapter.getItemViewType(position) == 5 || mAdapter.getItemViewType(position) == 6
            ) {
                // Full-row types take the whole span, so they never sit beside grid cells.
                mSpanCount
            } else {
                1
            }
        }
        mRecycleView.layoutManager = gridLayoutManager
        itemDecoration?.let {
            mRecycleView.removeItemDecoration(it)
        }
        itemDecoration = EvenItemDecoration(
            mItemSpaceValue,
            mSpanCount
        )
        mRecycleView.addItemDecoration(itemDecoration!!)
        mRecycleView.adapter = mAdapter
    }

    override fun actionBarIsResizable(): Boolean = false

    /**
     * Rebuilds the grid and the button margin because the span count, screen width and navigation
     * bar height can all change with the configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        resetRecycleView()
        resetBtn()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            mLoadingDialog = AiLoadingDialogManager.getLoadingDialog(it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops a pending mShowLoadingRunnable so the dialog cannot show after the fragment is
        // destroyed.
        mMainHandler.removeCallbacksAndMessages(null)
        mLoadingDialog?.dismiss()
        UpgradeHelper.unregisterUpdateListener()
    }

    override fun onInflateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = LayoutInflater.from(activity).inflate(R.layout.fragment_ai_image_manager, container, false)
        return root
    }

    override fun onViewInflated(view: View, savedInstanceState: Bundle?) {
        super.onViewInflated(view, savedInstanceState)
        actionBar?.hide()
        // Flow collection starts before the views exist, and the adapter is created lazily
        // whenever one of the two first uses it.
        initData()
        initView(view)
        arguments?.let {
            // Loading is only started when arguments exist, and the delayed runnable shows the
            // dialog only if no list arrives within 200 ms.
            mMainHandler.postDelayed(mShowLoadingRunnable, 200)
            mViewModel.initData(it)
        }
        // Posting delays setting the title until the view's message queue runs, after this
        // callback returns.
        view.post {
            actionBar?.setTitle(getString(R.string.ai_image_manager_title))
        }
    }

    inner class EvenItemDecoration(private val space: Int, private val column: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val childAdapterPosition = parent.getChildAdapterPosition(view)
            // only view types 1 and 4 are grid cells
            if (mAdapter.getItemViewType(childAdapterPosition) == 1 ||
                mAdapter.getItemViewType(childAdapterPosition) == 4
            ) {
                // Grid cells are counted from the second adapter item, because exactly one item is
                // assumed to come before them.
                val realPosition = childAdapterPosition - 1
                // Each cell gets the same total horizontal offset; with space 12 and 4 columns
                // this is 5 * 12 / 4 = 15.
                val itemWidth = (column + 1) * space / column
                val left = realPosition % column
                // The left offset shrinks and the right offset grows across a row: for space 12
                // and 4 columns the (left, right) pairs are (12,3), (9,6), (6,9) and (3,12), so
                // every pair adds up to 15 and the outer edges get the full gap.
                outRect.left = space + left * space - left * itemWidth
                outRect.right = (left + 1) * itemWidth - (left + 1) * space
                // The first row gets no top offset; every later row is separated by one gap.
                if (realPosition >= column) {
                    outRect.top = space
                }
            }
        }
    }

    companion object
}

/*
 * This fragment lets the user pick a theme from a horizontal list, shows it in a large preview,
 * and sends a creation request for the person image passed in the activity intent. The view
 * model's theme LiveData fills the adapter. Selection changes go through
 * ThemeSelectionChangeListener, which updates the preview and stores the new position. Tapping
 * create passes through AiCreationLimitHelper, schedules a delayed loading dialog and calls
 * create, which runs the request on IO and hands the result to AiGalleryUtil. The loading dialog
 * and showDialogJob are shared by the click handler, create and onDestroy.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.miui.gallery.analytics.TrackController
import com.miui.gallery.util.BaseBuildUtil
import com.miui.gallery.util.concurrent.ThreadManager
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.AiPhotoApp
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.adapter.AiThemePickAdapter
import com.xiaomi.hyper.aiphoto.ai.bean.CreationRecord
import com.xiaomi.hyper.aiphoto.ai.ext.throttleClick
import com.xiaomi.hyper.aiphoto.ai.utils.AiCreationLimitHelper
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.hyper.aiphoto.ai.utils.AiLoadingDialogManager
import com.xiaomi.hyper.aiphoto.ai.utils.AiToastUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiTrackUtils
import com.xiaomi.hyper.aiphoto.ai.utils.IntentUtils
import com.xiaomi.hyper.aiphoto.ai.utils.RequestUtils
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImage
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiThemeViewModel
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Theme
import com.xiaomi.hyper.aiphoto.ai.viewmodel.ThemeSquareItem
import com.xiaomi.hyper.aiphoto.ai.widget.HorizontalItemSpacingDecoration
import com.xiaomi.hyper.aiphoto.cloud.AsyncResult
import com.xiaomi.hyper.aiphoto.dao.GalleryEntityManager
import com.xiaomi.hyper.aiphoto.util.CommonUtil
import com.xiaomi.hyper.aiphoto.widget.SingleChoiceRecyclerView.SingleChoiceRecyclerViewAdapter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import miuix.appcompat.app.ProgressDialog

/**
 * 主题列表页
 */
class AiThemePickerFragment : BaseFragment() {
    private lateinit var mContentView: View
    private lateinit var mPreView: ImageView
    private lateinit var mCreateButton: Button
    private lateinit var mTextView: TextView
    private lateinit var mThemeContainer: RecyclerView
    private lateinit var mPersonImage: View
    private lateinit var mImage: AiImage
    /**
     * Created once in onCreate from the host activity. It is shown by the delayed job and
     * dismissed after each request and in onDestroy.
     */
    private var mLoadingDialog: ProgressDialog? = null
    /**
     * Holds the pending 400 ms show, so create can cancel it. If a request returns within 400 ms,
     * the dialog never appears.
     */
    private var showDialogJob: Job? = null

    /**
     * Theme item read from the intent extra "theme". It is passed to the view model after
     * inflation and again on each refreshLayout.
     */
    private var mTheme: ThemeSquareItem? = null
    /**
     * Kept so refreshLayout can remove the old decoration before adding a new one. Otherwise the
     * spacing would stack up after every configuration change.
     */
    private var mItemDecoration: HorizontalItemSpacingDecoration? = null

    /**
     * A single adapter instance. It is attached to the RecyclerView only once a non-empty theme
     * list arrives.
     */
    private val mThemeAdapter: AiThemePickAdapter by lazy {
        AiThemePickAdapter()
    }

    private val aiThemeViewModel: AiThemeViewModel by lazy {
        ViewModelProvider(this)[AiThemeViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs once per fragment creation, before onInflateView subscribes to the theme LiveData.
        aiThemeViewModel.init()
        activity?.let { activity ->
            mLoadingDialog = AiLoadingDialogManager.getLoadingDialog(activity)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 取消协程
        showDialogJob?.cancel()
        mLoadingDialog?.dismiss()
    }

    /**
     * Builds the page and its action bar avatar. It also wires the theme observer and the create
     * button.
     */
    override fun onInflateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // 选择主题页面
        if (inflater != null) {
            mContentView = inflater.inflate(R.layout.ai_theme_choose_page, container, false)
        }
        mPreView = mContentView.findViewById(R.id.theme_preview)
        mTextView = mContentView.findViewById(R.id.indicator)
        mThemeContainer = mContentView.findViewById(R.id.theme_container)
        mThemeContainer.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // Sets the decoration, title margin and scale type before the first layout. mTheme is
        // still null here, so the view model update inside refreshLayout is skipped.
        refreshLayout()

        // Empty lists are ignored. Each non-empty emission resets the title, preview and page-view
        // event to element 0, whatever was selected before.
        aiThemeViewModel.theme.observe(this) {
            if (it.isNotEmpty()) {
                mThemeAdapter.setData(it)
                mThemeContainer.adapter = mThemeAdapter
                // 监听选择项变化
                mThemeAdapter.setItemSelectChangeListener(ThemeSelectionChangeListener())
                actionBar?.title = it[0].themeName
                mPreView.contentDescription = it[0].themeName
                // The translucent white error drawable depends on context. If context is null, no
                // error drawable is set.
                Glide.with(AiPhotoApp.sGetAndroidContext())
                    .load(mThemeAdapter.getItemImage(0))
                    .fitCenter()
                    .error(context?.getColor(R.color.white_12_transparent)?.let { color -> ColorDrawable(color) })
                    .into(mPreView)
                trackPageView(it[0])
            }
        }
        // The person image must be present in the intent. Its token and name feed the request, the
        // detail page and the stored record.
        mImage = activity?.intent?.getParcelableExtra<AiImage>("person_image")!!
        mCreateButton = mContentView.findViewById(R.id.create)
        mCreateButton.text = getString(R.string.ai_creation_button)
        mCreateButton.throttleClick(block = {
            lifecycleScope.launch {
                // The dialog and the request both start inside action. They run only when
                // AiCreationLimitHelper invokes that callback.
                AiCreationLimitHelper.checkCreateTime(context = requireContext(), scope = this,
                    action = {
                        launch(Dispatchers.Main) {
                            // Schedules a show only while the dialog is hidden, so repeated taps
                            // do not start several jobs.
                            if (!mLoadingDialog?.isShowing!!) {
                                showDialogJob = lifecycleScope.launch(Dispatchers.Main) {
                                    delay(400)
                                    mLoadingDialog!!.run {
                                        // Checks again after the delay, because the dialog may
                                        // have been shown in the meantime.
                                        if (!isShowing) show()
                                    }
                                }
                            }
                        }
                        create(mThemeAdapter.getTheme(mThemeAdapter.selectedItemPosition))
                    })
            }
        })
        mTheme = activity?.intent?.getParcelableExtra<ThemeSquareItem>("theme")!!
        // Hands the intent's theme item to the view model once the fragment's lifecycle scope is
        // available.
        lifecycleScope.launch {
            mTheme?.let { aiThemeViewModel.updateThemePicker(it) }
        }
        if (inflater != null) {
            // The avatar view is sized to 26 by 34 dp and placed at the end of the action bar. Its
            // image is loaded later in onViewInflated.
            mPersonImage = inflater.inflate(R.layout.ai_action_bar_person, container, false)
            mPersonImage.layoutParams.let {
                it.height = CommonUtil.dpToPx(34f)
                it.width = CommonUtil.dpToPx(26f)
                mPersonImage.layoutParams = it
            }
            mPersonImage.contentDescription = mImage.name
        }
        actionBar?.setEndView(mPersonImage)
        return mContentView
    }

    override fun onViewInflated(view: View, savedInstanceState: Bundle?) {
        super.onViewInflated(view, savedInstanceState)
        // Loads the person image into the avatar after inflation, center-cropped to fill the small
        // view.
        Glide.with(AiPhotoApp.sGetAndroidContext())
            .load(mImage.imageUrl)
            .transform(CenterCrop())
            .into(mPersonImage.findViewById<ImageView>(R.id.person_image))
    }

    /**
     * Only reports the back click with the current theme and position. It does not consume the
     * event.
     */
    fun handleBackPress() {
        val theme = mThemeAdapter.getTheme(mThemeAdapter.selectedItemPosition)
        trackPageBackClick(theme, AiTrackUtils.AI_CLICK_ELEMENT_NAME_BACK, mThemeAdapter.selectedItemPosition)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // After tracking, the result still comes from the base class, so navigation itself is
            // left to it.
            handleBackPress()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onContentInsetChanged(contentInset: Rect?) {
        super.onContentInsetChanged(contentInset)
        contentInset?.let {
            // Only the top inset is applied, as top padding on the whole page.
            mContentView.setPadding(0, it.top, 0, 0)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reruns refreshLayout so dimensions and scale type are read again for the new
        // configuration.
        refreshLayout()
    }

    private fun refreshLayout() {
        val marginEnd: Int = resources.getDimensionPixelOffset(R.dimen.theme_pick_list_margin)
        mItemDecoration?.let { mThemeContainer.removeItemDecoration(it) }
        mItemDecoration = HorizontalItemSpacingDecoration(marginEnd, marginEnd).apply {
            mThemeContainer.addItemDecoration(this)
        }
        val lp = mTextView.layoutParams as ViewGroup.MarginLayoutParams
        lp.marginStart = resources.getDimensionPixelOffset(R.dimen.theme_pick_list_title_margin)
        mTextView.layoutParams = lp
        // Large screens show the whole preview. Other screens crop it to fill the view.
        mPreView.scaleType = when {
            BaseBuildUtil.isLargeScreen() -> ImageView.ScaleType.CENTER_INSIDE
            else -> ImageView.ScaleType.CENTER_CROP
        }
        mTheme?.let { aiThemeViewModel.updateThemePicker(it) }
    }

    inner class ThemeSelectionChangeListener :
        SingleChoiceRecyclerViewAdapter.ItemSelectChangeListener {
        /**
         * Returns false when the already-selected item is tapped again, leaving the preview and
         * tracking untouched.
         */
        override fun onItemSelect(adapter: SingleChoiceRecyclerViewAdapter<*>, position: Int, isPositionChanged: Boolean): Boolean {
            if (!isPositionChanged) {
                return false
            }
            mThemeContainer.smoothScrollToPosition(position)
            // Resizes the loaded image to the preview's current measured size, then fits it
            // inside.
            Glide.with(AiPhotoApp.sGetAndroidContext())
                .load((adapter as AiThemePickAdapter).getItemImage(position))
                .override(mPreView.width, mPreView.height)
                .fitCenter()
                .error(context?.getColor(R.color.white_12_transparent)?.let { ColorDrawable(it) })
                .into(mPreView)
            // The old selection is cleared before the new position is set, so only one item stays
            // marked.
            adapter.clearLastSelectedPostion()
            adapter.selectedItemPosition = position
            val theme = mThemeAdapter.getTheme(mThemeAdapter.selectedItemPosition)
            // Reports the tapped card. Position 0 is sent as location 1.
            trackClick(theme, AiTrackUtils.AI_CLICK_ELEMENT_NAME_CARD, position)
            return true
        }
    }

    /**
     * Tracks the create click, then runs the request on IO for the image token and the theme's id
     * and scene name. AiGalleryUtil interprets the result and calls handleSuccessData on success.
     */
    internal fun create(theme: Theme) {
        trackClick(theme, AiTrackUtils.AI_CLICK_ELEMENT_NAME_CREATE, mThemeAdapter.selectedItemPosition)
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                val result = withContext(Dispatchers.IO) {
                    RequestUtils.create(mImage.aiImageToken, theme.id, theme.sceneName, 4)
                }
                context?.let { context ->
                    AiGalleryUtil.handleCreateResult(result, context, theme, mImage.name) { asyncResult ->
                        handleSuccessData(theme, asyncResult)
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled scope is not reported as a network failure. In that case
                // the dismissal below is skipped and onDestroy closes the dialog.
                throw e
            } catch (e: Exception) {
                // Any other failure is logged and shown as a network-failure toast.
                DefaultLogger.e("AiFreeCreationFragment", "create error =>$e")
                AiToastUtils.makeText(context,
                    requireActivity().getString(R.string.ai_network_failed))
            }
            // Reached after success or a handled failure. Cancelling first stops a pending show
            // from reopening the dialog after dismissal.
            showDialogJob?.cancel()
            mLoadingDialog?.dismiss()
        }
    }

    /**
     * result.mData is cast to String twice. It is both the detail page argument and the first
     * field of the stored record.
     */
    internal fun handleSuccessData(theme: Theme, result: AsyncResult<*>) {
        // 结果页跳转
        context?.let { IntentUtils.jumpToCreationDetailPage(it, mImage, theme, (result.mData as String)) }
        // 图片保存到数据库
        ThreadManager.getWorkHandler().post {
            // The database insert is posted to a worker handler so it stays off the main thread.
            // The page jump above is not delayed by it.
            GalleryEntityManager.getInstance()
                .insert(CreationRecord(result.mData as String, mImage.aiImageToken, theme.sceneName, theme.themeName, 0, "", theme.id, 0))
        }
    }

    override fun getThemeRes(): Int {
        return R.style.GalleryTheme_Fragment_SecondaryContent_Ai
    }

    companion object

    /**
     * Shared by card selection and the create button, which differ only in elementName. location
     * is zero-based and reported plus one, so index 2 becomes 3.
     */
    internal fun trackClick(theme: Theme, elementName: String, location: Int) {
        val trackParamsMap: MutableMap<String, Any?> = HashMap()
        trackParamsMap["tip"] = "1386.9.1.1.35484"
        trackParamsMap["subject_location_level2"] = location + 1
        trackParamsMap["subject_name_level2"] = theme.sceneName
        trackParamsMap["subject_name_level1"] = theme.themeName
        trackParamsMap["element_name"] = elementName
        trackParamsMap["page_type"] = AiTrackUtils.AI_THEME_PICKER_SOURCE
        TrackController.trackClick(trackParamsMap)
    }

    /**
     * Same fields as trackClick but with a different tip. handleBackPress is its only caller.
     */
    private fun trackPageBackClick(theme: Theme, elementName: String, location: Int) {
        val trackParamsMap: MutableMap<String, Any?> = HashMap()
        trackParamsMap["tip"] = "1386.9.2.1.35575"
        trackParamsMap["subject_location_level2"] = location + 1
        trackParamsMap["subject_name_level2"] = theme.sceneName
        trackParamsMap["subject_name_level1"] = theme.themeName
        trackParamsMap["element_name"] = elementName
        trackParamsMap["page_type"] = AiTrackUtils.AI_THEME_PICKER_SOURCE
        TrackController.trackClick(trackParamsMap)
    }

    /**
     * Page view event carrying only the theme name. It is sent for the first theme whenever the
     * list is delivered.
     */
    internal fun trackPageView(theme: Theme) {
        val trackParamsMap: MutableMap<String, Any?> = HashMap()
        trackParamsMap["tip"] = "1386.9.0.1.35483"
        trackParamsMap["subject_name_level1"] = theme.themeName
        trackParamsMap["page_type"] = AiTrackUtils.AI_THEME_PICKER_SOURCE
        TrackController.trackView(trackParamsMap)
    }

}

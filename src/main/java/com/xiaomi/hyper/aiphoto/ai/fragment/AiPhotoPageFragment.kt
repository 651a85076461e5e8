/*
 * Shows a swipeable pager of AI-generated photos with a sliding indicator, and saves the current
 * photo as a JPEG with a watermark drawn in its bottom-right corner. On inflate, the fragment
 * reads the photo list, theme and source from the activity intent and the start index from saved
 * state or the intent, then passes the list to the view model. The view model's photos observer
 * builds the adapter and restores the position. On the first list, it also registers the page
 * listener. mDefaultPos is shared by the page listener, state saving and both tracking methods,
 * and saving runs on a worker handler.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.OriginalViewPager2
import com.miui.gallery.analytics.TrackController
import com.miui.gallery.storage.FileOperation
import com.miui.gallery.util.BaseBuildUtil
import com.miui.gallery.util.StorageUtils
import com.miui.gallery.util.concurrent.ThreadManager
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.adapter.AiPhotoPagerAdapter
import com.xiaomi.hyper.aiphoto.ai.ext.throttleClick
import com.xiaomi.hyper.aiphoto.ai.utils.AiToastUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiTrackUtils
import com.xiaomi.hyper.aiphoto.ai.utils.StorageConstants
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiPhotoPageViewModel
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Photo
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Theme
import com.xiaomi.hyper.aiphoto.ai.widget.SlidingPageIndicator
import com.xiaomi.hyper.aiphoto.depend.core.ScannerEngine
import com.xiaomi.hyper.aiphoto.permission.RequestPermissionManager
import com.xiaomi.hyper.aiphoto.util.CommonUtil
import kotlinx.coroutines.launch
import miuix.viewpager2.widget.ViewPager2
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.HashMap
import kotlin.properties.Delegates

class AiPhotoPageFragment : BaseFragment() {

    companion object {
        private val TAG = "AiPhotoPageFragment"
    }

    private lateinit var mIndicator: SlidingPageIndicator
    private lateinit var mContentView: View
    private lateinit var mViewPager: ViewPager2
    private lateinit var mViewPagerAdapter: AiPhotoPagerAdapter
    private lateinit var mSaveButton: View
    private lateinit var mSource: String
    /**
     * Index of the selected photo within the list. Reading it before onInflateView assigns it
     * throws, because of the notNull delegate.
     */
    private var mDefaultPos by Delegates.notNull<Int>()
    private var mReceivedList: ArrayList<Parcelable>? = null
    /**
     * Scoped to this fragment and created on first access, so configuration changes reuse the same
     * instance.
     */
    private val aiPhotoPageViewModel: AiPhotoPageViewModel by lazy {
        ViewModelProvider(this)[AiPhotoPageViewModel::class.java]
    }
    private lateinit var mTheme:Theme

    private val mPageChangeListener = object :
        OriginalViewPager2.OnPageChangeCallback() {
        // Folds the raw pager position onto a list index, for example position 7 with 5 items
        // gives 2. It stores that index before trackPageView so the view event reports the new
        // index.
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            // Without an adapter the stored position is used as the divisor
            val actualPosition = position % (mViewPager.adapter?.itemCount ?: mDefaultPos)
            mIndicator.setCurPos(actualPosition)
            mDefaultPos = actualPosition
            trackPageView(mTheme)
        }
    }


    /**
     * 创建带水印的图片
     *
     * @param orginPath 原始图片路径
     * @param targetPath 目标图片路径
     * @param rightX 右边距
     * @param bottomY 下边距
     * @param isHd 是否是高清图
     */
    private fun createWaterMaskRightBottom(
        orginPath: String,
        targetPath: String,
        rightX: Float,
        bottomY: Float,
        isHd: Boolean,
    ): String? {
        // A detached fragment has no context, so it returns null and no file is written.
        val context = context ?: return null
        // A source that cannot be decoded, or is narrower than 91dp or shorter than 30dp, is
        // rejected with null, and no file is written.
        val src = BitmapFactory.decodeFile(orginPath) ?: return null
        if (src.width < CommonUtil.dpToPx(91f)) {
            DefaultLogger.e(TAG, "origin picture size error")
            return  null
        } else if (src.height < CommonUtil.dpToPx(30f)) {
            DefaultLogger.e(TAG, "origin picture size error")
            return  null
        }
        // The watermark drawable is picked by build region and rendered to a bitmap at its
        // intrinsic size.
        var wm = AppCompatResources.getDrawable(
            context,
            if (BaseBuildUtil.isInternational()) R.drawable.ai_water_mask_global else R.drawable.ai_water_mask
        )!!.drawableToBitmap()

        // Standard images get a half-size watermark, for example 200x60 becomes 100x30.
        if (!isHd) {
            wm = Bitmap.createScaledBitmap(wm, wm.width / 2, wm.height / 2, true)
        }
        // The output matches the source's size and config: the source is copied first, then the
        // watermark is drawn over it.
        val result = Bitmap.createBitmap(src.width, src.height, src.config)
        val canvas = Canvas(result)
        canvas.drawBitmap(src, 0f, 0f, null)
        // Places the watermark's far corner rightX/bottomY in from the edges. For a 1080x1440
        // source, a 200x60 watermark and 36px offsets, left is 1080-200-36=844 and top is
        // 1440-60-36=1344.
        val left = src.width - wm.width - rightX
        val top = src.height - wm.height - bottomY
        canvas.drawBitmap(wm, left, top, null)
        try {
            // Makes sure the creative directory exists, since save builds targetPath inside it.
            FileOperation.begin(TAG, "createFile").use { handle ->
                handle.ensureDirAction(
                    StorageUtils.getPathInPriorStorage(StorageConstants.RELATIVE_DIRECTORY_AI_CREATIVE), false
                ).run()
            }
            val file = File(targetPath)
            val fos = FileOutputStream(file)
            // The JPEG is written at quality 100, and the absolute path is returned as the success
            // signal.
            result.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            fos.close()
            return file.absolutePath
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Uses ARGB_8888 unless the drawable reports itself opaque, in which case it uses RGB_565. It
     * draws the drawable at its intrinsic bounds, then detaches the canvas from the bitmap.
     */
    private fun Drawable.drawableToBitmap() = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, if (opacity != PixelFormat.OPAQUE) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565).apply {
        Canvas(this).let {
            setBounds(0, 0, intrinsicWidth, intrinsicHeight)
            draw(it)
            it.setBitmap(null)
        }
    }


    /**
     * Posted to the worker handler so decoding, compositing and compression stay off the main
     * thread. The click is tracked before the file is written.
     */
    internal fun save(currentItem: String?, isHd: Boolean) {
        ThreadManager.getWorkHandler().post {
            trackPageClick(mTheme, AiTrackUtils.AI_CLICK_ELEMENT_NAME_SAVE)
            // The file name is the current time in milliseconds plus .jpg, in the prior-storage
            // creative directory.
            val targetName =
                StorageUtils.getPathInPriorStorage(StorageConstants.RELATIVE_DIRECTORY_AI_CREATIVE) +
                        "/" + System.currentTimeMillis() + ".jpg"
            FileOperation.begin(TAG, "doSaving").use {
                // Margin is 12dp for HD and 6dp otherwise, matching the halved watermark used for
                // non-HD images.
                val off = if (isHd) 12f else 6f
                val savePath = createWaterMaskRightBottom(currentItem as String, targetName,
                    CommonUtil.dpToPx(off).toFloat(), CommonUtil.dpToPx(off).toFloat(), isHd)
                if (savePath != null) {
                    AiToastUtils.makeText(
                        context,
                        activity?.getString(R.string.ai_creation_save_success_msg)
                    )
                    // Only after a successful write is the new file handed to the scanner,
                    // asynchronously.
                    ScannerEngine.getInstance()
                        .scanPathAsync(targetName, 2)

                } else {
                    AiToastUtils.makeText(
                        context,
                        activity?.getString(R.string.ai_creation_save_fail_msg)
                    )
                }
            }
        }

    }

    /**
     * Builds the click event map. A blank sceneName fills both subject levels with the free-theme
     * title; otherwise level 1 is themeName and level 2 is sceneName. It reads mViewPagerAdapter,
     * so it must run after the first photos list has been observed.
     */
    private fun trackPageClick(theme: Theme, elementName : String) {
        val map = HashMap<String, Any>().apply {
            put("tip", "1386.12.1.1.35493")
            if (theme.sceneName.isBlank()) {
                put("subject_name_level1", AiTrackUtils.AI_THEME_TYPE_FREE_TITLE)
                put("subject_name_level2", AiTrackUtils.AI_THEME_TYPE_FREE_TITLE)
            } else {
                put("subject_name_level2", theme.sceneName)
                put("subject_name_level1", theme.themeName)
            }
            put("photo_type", mViewPagerAdapter.getPhotoHd(mViewPager.currentItem))
            put("element_name", elementName)
            put("page_type", mSource)
            put("element_location", mDefaultPos)
        }


        TrackController.trackClick(map)

    }

    /**
     * Same fields as trackPageClick minus element_name, sent as a view event. The page listener
     * calls it on every selection.
     */
    internal fun trackPageView(theme: Theme) {

        val map = HashMap<String, Any>().apply {
            put("tip", "1386.12.0.1.35492")
            if (theme.sceneName.isBlank()) {
                put("subject_name_level1", AiTrackUtils.AI_THEME_TYPE_FREE_TITLE)
                put("subject_name_level2", AiTrackUtils.AI_THEME_TYPE_FREE_TITLE)

            } else {
                put("subject_name_level2", theme.sceneName)
                put("subject_name_level1", theme.themeName)
            }
            put("photo_type", mViewPagerAdapter.getPhotoHd(mViewPager.currentItem))
            put("page_type", mSource)
            put("element_location", mDefaultPos)
        }

        TrackController.trackView(map)
    }

    /**
     * Records the back click only. Navigation is left to the caller.
     */
    fun handleBackPress() {
        val map = HashMap<String, Any>().apply {
            put("tip", "1386.12.3.1.36213")
        }
        TrackController.trackClick(map)
    }

    /**
     * Pushes the received list back into the view model so the photos observer can rebuild the
     * adapter, and restore mDefaultPos, for the new configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        lifecycleScope.launch {
            aiPhotoPageViewModel.updateList(mReceivedList)
        }
    }

    override fun onInflateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // mContentView is only assigned when an inflater is passed. Otherwise the lateinit read
        // below throws.
        inflater?.let {
            mContentView = it.inflate(R.layout.ai_photo_page, container, false)
        }
        mViewPager = mContentView.findViewById(R.id.ai_photo_view)
        mIndicator = mContentView.findViewById(R.id.indicator)
        mReceivedList = activity?.intent?.getParcelableArrayListExtra("data")
        // A saved index wins over the intent's current_index, which defaults to 0.
        mDefaultPos = savedInstanceState
            ?.getInt("current_index")
            ?: activity?.intent?.getIntExtra("current_index", 0)!!

        // Theme and source are required intent extras, and their absence throws here.
        mTheme = activity?.intent?.getParcelableExtra("theme")!!
        mSource = activity?.intent?.getStringExtra("source")!!
        lifecycleScope.launch {
            aiPhotoPageViewModel.updateList(mReceivedList)
        }
        mSaveButton = mContentView.findViewById(R.id.ai_photo_save)
        mSaveButton.findViewById<TextView>(R.id.text).text = getString(R.string.operation_save)
        // Clicks are throttled, and save runs only once external-storage permission is ensured.
        // The current item's path and HD flag are read when the callback fires, not at click time.
        mSaveButton.throttleClick {
            RequestPermissionManager.getInstance()
                .ensureRequestExternalPermission(mActivity) {
                    save(mViewPagerAdapter.getPhotoPath(mViewPager.currentItem),
                        mViewPagerAdapter.getPhotoHd(mViewPager.currentItem))
                }
        }
        return mContentView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Persists the selected index so onInflateView can restore it after recreation.
        outState.putInt("current_index", mDefaultPos)
    }


    override fun onViewInflated(view: View, savedInstanceState: Bundle?) {
        super.onViewInflated(view, savedInstanceState)
        // Each emission replaces the adapter with a new one built from the Photo entries.
        // firstList is computed before the adapter is assigned, so only the first emission sees
        // null.
        aiPhotoPageViewModel.photos.observe(this) { photos ->
            val firstList = mViewPager.adapter == null
            mViewPagerAdapter =
                AiPhotoPagerAdapter(activity!!, photos.filterIsInstance<Photo>().toMutableList(), mTheme, mSource)
            mIndicator.setStyle(Color.WHITE, 128, photos.size)
            mViewPager.adapter = mViewPagerAdapter
            // Jumps without animation to the stored index, which the indicator then mirrors.
            mViewPager.setCurrentItem(mDefaultPos, false)
            mIndicator.setDefaultPos(mDefaultPos)
            // The page listener is registered once, with the first list.
            if (firstList) mViewPager.registerOnPageChangeCallback(mPageChangeListener)
        }
    }
}

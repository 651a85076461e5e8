/*
 * Shows a guide screen before photo selection, records a view event on creation and a click event
 * when its button is tapped, then sends the user on to a photo picker. Arguments read in onCreate
 * (update flag and launcher tag) decide the tracking page type and which stored launcher is used.
 * A click may first run an asynchronous check through AiIntentUtils behind a loading dialog.
 * readyToSelectPhoto may then require a second check before gotoSelectPhoto launches either the
 * stored launcher or the picker gallery and finishes the activity. On folding devices, resume and
 * configuration changes re-apply margins and item image sizes to the cached content view.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.miui.gallery.analytics.TrackController
import com.miui.gallery.util.BaseBuildUtil
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.ext.dp2px
import com.xiaomi.hyper.aiphoto.ai.utils.ActionBarHelper
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.hyper.aiphoto.ai.utils.AiIntentUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiJumpGuideHelper
import com.xiaomi.hyper.aiphoto.ai.utils.AiTrackUtils
import com.xiaomi.hyper.aiphoto.ai.utils.ViewUtils
import com.xiaomi.hyper.aiphoto.ai.widget.AiSelectPhotoGuideItemView
import kotlinx.coroutines.launch

class AiSelectPhotoGuideFragment : AiBaseThemeFragment() {
    companion object;

    /**
     * Set from arguments in onCreate and used only to choose the tracking page type.
     */
    private var isUpdateImage = false
    private var mContentView: View? = null
    /**
     * Key under which AiJumpGuideHelper holds this screen's launcher; stays empty when the
     * argument is absent.
     */
    private var mLauncherTag = ""

    /**
     * Computed on every read, so it reflects the arguments only after onCreate has set
     * isUpdateImage.
     */
    private val trackType: String
        get() = if (isUpdateImage) "规则介绍页-更新" else "规则介绍页-新增"

    override fun actionBarIsResizable() = false

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (BaseBuildUtil.isFoldingDevice()) {
            // resetView re-reads dimension resources so that margins follow the new configuration.
            resetView()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isUpdateImage = arguments?.getBoolean("update_person_image", false) ?: false
        mLauncherTag = arguments?.getString("key_launcher_tag", "") ?: ""
        // trackType is read here, so isUpdateImage must already be assigned on the lines above.
        hashMapOf(
            "tip" to "1386.17.0.1.35507",
            "page_type" to trackType
        ).also {
            TrackController.trackView(it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the launcher stored for this tag so the helper does not keep it after the fragment
        // is gone.
        AiJumpGuideHelper.getInstance().remove(mLauncherTag)
    }

    override fun onInflateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        actionBar?.title = getString(R.string.ai_select_photo_guide_title)
        // Returns the cached view when one exists, so resetView and later inflations work on the
        // same instance.
        return mContentView ?: inflater.inflate(R.layout.fragment_select_photo_guide, container, false).also {
            mContentView = it
        }
    }

    override fun onResume() {
        super.onResume()
        if (BaseBuildUtil.isFoldingDevice()) {
            resetView()
        }
    }


    override fun onViewInflated(view: View, savedInstanceState: Bundle?) {
        super.onViewInflated(view, savedInstanceState)
        actionBar?.let {
            ActionBarHelper.setAiCreationRecordActionbar(requireActivity(), it)
        }
        val mSelectPhoto = view.findViewById<View>(R.id.select_photo).apply {
            ViewUtils.fitButtonMarginBottom(this)
        }
        mSelectPhoto.setOnClickListener {
            // The click does nothing while the fragment has no activity.
            activity?.let {
                hashMapOf(
                    "tip" to "1386.17.1.1.35508",
                    "element_name" to "去选择照片",
                    "page_type" to trackType
                ).also { map ->
                    TrackController.trackClick(map)
                }
                // The readiness check runs only on non-international builds entered from this
                // source. All three callbacks dismiss the dialog, but only the third goes on to
                // photo selection.
                if (!BaseBuildUtil.isInternational() && TextUtils.equals("相册推荐页", arguments?.getString("enter_source"))) {
                    showLoadingDialog()
                    // The coroutine is bound to the fragment's lifecycle and is cancelled when
                    // that lifecycle is destroyed.
                    lifecycleScope.launch {
                        AiIntentUtils.readyToCreateImage(it, false,
                            AiTrackUtils.AI_GUIDE_SOUCE,
                            {
                                dismissLoadingDialog()
                            },
                            {
                                dismissLoadingDialog()
                            },
                            {
                                dismissLoadingDialog()
                                readyToSelectPhoto()
                            })
                    }
                } else {
                    readyToSelectPhoto()
                }
            }
        }
    }

    private fun readyToSelectPhoto() {
        val isForceToGuide = arguments?.getBoolean("key_force_to_guide", false) ?: false
        // International builds with the force-to-guide flag must pass ensureJumpToCreateImage,
        // whose callback continues to the picker. All other cases go straight to the picker.
        if (isForceToGuide && BaseBuildUtil.isInternational()) {
            AiIntentUtils.ensureJumpToCreateImage(requireActivity(), lifecycleScope, false) {
                gotoSelectPhoto()
            }
        } else {
            gotoSelectPhoto()
        }
    }

    private fun gotoSelectPhoto() {
        val originIntent: Intent? = arguments?.getParcelable("key_launcher_intent")
        @Suppress("UNCHECKED_CAST")
        val launcher = AiJumpGuideHelper.getInstance().getLauncher(mLauncherTag) as ActivityResultLauncher<Intent>?
        if (launcher == null || originIntent == null) {
            AiGalleryUtil.goToPickerGallery(requireActivity(), launcher, 25, 35, arguments?.getString("extra_picker_done_target_page_action", null), null)
        } else {
            // Launches a copy, leaving the intent held in the arguments untouched.
            val intent = Intent(originIntent)
            launcher.launch(intent)
        }
        // Runs after both branches, so the host activity closes right after the launch.
        requireActivity().finish()
    }

    private fun resetView() {
        // Does nothing until the content view has been inflated.
        val contentView = mContentView ?: return
        setGuideContainer(contentView.findViewById(R.id.right_container) as LinearLayout?)
        setGuideContainer(contentView.findViewById(R.id.error_container) as LinearLayout?)
        val guideGap = resources.getDimensionPixelOffset(R.dimen.ai_guide_tip_title_margin_start)
        ViewUtils.setViewHorizontalMargin(contentView.findViewById(R.id.right_guide_title), guideGap)
        // Besides the horizontal gap, the error title gets a second margin of 43.33dp converted to
        // pixels.
        ViewUtils.setViewMargin(contentView.findViewById(R.id.error_guide_title), guideGap, 43.33f.dp2px().toInt())
        val subGuideGap = resources.getDimensionPixelOffset(R.dimen.ai_guide_sub_title_margin_start)
        ViewUtils.setViewHorizontalMargin(contentView.findViewById(R.id.guide_sub_title), subGuideGap)
    }

    private fun setGuideContainer(guideContainer: LinearLayout?) {
        guideContainer ?: return
        val layoutParams = guideContainer.layoutParams
        // Margins are changed only when the params support them. The params are then assigned back
        // so the new margins take effect.
        if (layoutParams is ViewGroup.MarginLayoutParams) {
            val guideMargin = resources.getDimensionPixelOffset(R.dimen.ai_guide_item_margin_start)
            layoutParams.marginStart = guideMargin
            layoutParams.marginEnd = guideMargin
            guideContainer.layoutParams = layoutParams
        }
        // Only direct children that are AiSelectPhotoGuideItemView get their image size reset.
        for (i in 0 until guideContainer.childCount) {
            guideContainer.getChildAt(i).let {
                if (it is AiSelectPhotoGuideItemView) {
                    it.resetImageSize()
                }
            }
        }
    }
}

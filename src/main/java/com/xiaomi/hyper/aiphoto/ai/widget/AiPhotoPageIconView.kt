/*
 * Picks between a blurred and a plain icon background once, during construction. When
 * AiGalleryUtil.isSupportBlur passes, it adds a child ImageView showing the icon clipped to its
 * background outline, and gives this layout a transparent background with rounded corners. It then
 * sets up two MiuiBlurUiHelper instances, one on the icon view and one on the layout, and
 * supports, enables and applies both straight away. Otherwise it only sets a non-blur background,
 * and the lateinit fields are never assigned. applyBlur repeats the same check so it only reaches
 * the helpers when they exist.
 */
package com.xiaomi.hyper.aiphoto.ai.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView

import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil

import miuix.theme.token.BlurToken
import miuix.view.MiuiBlurUiHelper

class AiPhotoPageIconView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    private lateinit var mBlurHelper: MiuiBlurUiHelper
    private lateinit var mBgBlurHelper: MiuiBlurUiHelper
    private lateinit var imageViewIcon: ImageView

    init {
        initView()
    }

    private fun initView() {
        if (AiGalleryUtil.isSupportBlur(context)) {
            imageViewIcon = ImageView(context)
            imageViewIcon.setBackgroundResource(R.drawable.ai_creat_detail_icon)
            // BACKGROUND outline together with clipToOutline clips the icon view to the shape of
            // its background drawable.
            imageViewIcon.outlineProvider = ViewOutlineProvider.BACKGROUND
            imageViewIcon.clipToOutline = true
            addView(imageViewIcon)
            // The transparent ColorDrawable gives the layout's blur helper a background to blend
            // against in its onCreateBlurParams.
            background = ColorDrawable(Color.TRANSPARENT)
            AiGalleryUtil.setRoundRect(this, 4)
            // The blend parameters are not set here; the helper asks for them through
            // onCreateBlurParams.
            mBlurHelper = MiuiBlurUiHelper(context, imageViewIcon, true, object : MiuiBlurUiHelper.BlurStateCallback {

                override fun onCreateBlurParams(helper: MiuiBlurUiHelper) {
                    // These two colors are combined with the icon view's background to get the
                    // final blend color. The helper then uses the Light DEFAULT mode and 73 as the
                    // last argument; the layout helper passes 30.
                    val colors = intArrayOf(
                        Color.parseColor("#CCBCBCBC"), Color.parseColor("#66FFFFFF")
                    )
                    helper.setBlurParams(
                        MiuiBlurUiHelper.getFinalBlendColorForViewByBackgroundColor(
                            context, imageViewIcon.background, colors
                        ), BlurToken.BlendMode.Light.DEFAULT, 73
                    )
                }

                // Blur state changes are ignored by both callbacks.
                override fun onBlurApplyStateChanged(isApply: Boolean) {}

                override fun onBlurEnableStateChanged(isEnable: Boolean) {}

            })

            mBgBlurHelper = MiuiBlurUiHelper(context, this, false, object : MiuiBlurUiHelper.BlurStateCallback {

                override fun onCreateBlurParams(helper: MiuiBlurUiHelper) {
                    val colors = BlurToken.BlendColor.Light.LIGHT
                    helper.setBlurParams(
                        MiuiBlurUiHelper.getFinalBlendColorForViewByBackgroundColor(context, background, colors),
                        BlurToken.BlendMode.Light.DEFAULT, 30
                    )
                }

                override fun onBlurApplyStateChanged(isApply: Boolean) {}

                override fun onBlurEnableStateChanged(isEnable: Boolean) {}

            })

            // Each helper is given support, then enable, then apply in that order.
            mBlurHelper.setSupportBlur(true)
            mBlurHelper.setEnableBlur(true)
            mBlurHelper.applyBlur(true)
            mBgBlurHelper.setSupportBlur(true)
            mBgBlurHelper.setEnableBlur(true)
            mBgBlurHelper.applyBlur(true)
        } else {
            background = context.getDrawable(R.drawable.ai_creat_detail_icon_no_blur)
        }
    }

    fun applyBlur(applyBlur: Boolean) {
        // The helpers are lateinit and are only created when this same check passed in initView.
        // If it now returned true where it had been false, these calls would hit unassigned
        // fields.
        if (AiGalleryUtil.isSupportBlur(context)) {
            mBlurHelper.applyBlur(applyBlur)
            mBgBlurHelper.applyBlur(applyBlur)
        }
    }
}

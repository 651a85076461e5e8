/*
 * Shows a rounded, colored stroke border around a RelativeLayout when it is checked. Init reads
 * the corner radius and border width, loads the gradient background, and sets its stroke color and
 * radius. It also wraps the drawable in a DrawableTarget and turns on a floating hover effect.
 * onChecked installs the drawable as the background on the first checked call, and after that only
 * switches its alpha between 0 and 255.
 */
package com.xiaomi.hyper.aiphoto.ai.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.RelativeLayout

import androidx.annotation.Keep
import androidx.core.content.res.ResourcesCompat

import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.ext.dp2px

import miuix.animation.Folme
import miuix.animation.IFolme
import miuix.animation.IHoverStyle

class BorderLayout(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    /**
     * These dp values are overwritten in init. There, a missing attribute gives raw pixels: a
     * radius of 16 px, not 16 dp.
     */
    private var radius = 16.dp2px()
    private var borderWidth = 3.dp2px()
    private val iFolme: IFolme? = Folme.useAt(this)
    /**
     * One shared drawable: stroke and radius are set in init, and onChecked only changes its alpha
     * and radius.
     */
    private lateinit var mBackGround: GradientDrawable

    @Keep
    private val mDrawableTarget: DrawableTarget
    
    init {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.BorderLayout)
        radius = ta.getDimensionPixelSize(R.styleable.BorderLayout_border_corner_radius, 16)
        borderWidth = ta.getDimensionPixelOffset(R.styleable.BorderLayout_border_width, 3)
        ta.recycle()
        mBackGround =
            ResourcesCompat.getDrawable(resources, R.drawable.ai_borderlayout_bg, context.theme) as GradientDrawable
        // The stroke color is fixed here and is not read from attributes.
        mBackGround.setStroke(borderWidth, Color.parseColor("#FFCE16"))
        mBackGround.cornerRadius = radius.toFloat()
        mDrawableTarget = DrawableTarget(mBackGround)
        iFolme?.hover()?.setEffect(IHoverStyle.HoverEffect.FLOATED)?.handleHoverOf(this)
    }

    /**
     * 根据选中状态显示或隐藏边框背景
     *
     */
    fun onChecked(isChecked: Boolean) {
        // The background stays null until the first checked call. An earlier unchecked call only
        // sets the detached drawable's alpha to 0.
        if(background == null && isChecked){
            //首次选择背景
            mBackGround.alpha = 255
            mBackGround.cornerRadius = radius.toFloat()
            background = mBackGround
            return
        }

        // The radius is reapplied on every call.
        mBackGround.cornerRadius = radius.toFloat()
        if(isChecked.not()){
            //未选中状态下隐藏背景
            mBackGround.alpha = 0
        }else{
            //选中状态下显示背景
            mBackGround.alpha = 255
        }
    }

    @Keep
    class DrawableTarget(private val mImg: Drawable?) {
        /**
         * Alpha runs 0 to 1 and maps to 0 to 255 with truncation, so 0.5 gives 127. mImg must not
         * be null.
         */
        var alpha = 1.0f
            set(alpha) {
                field = alpha
                mImg!!.alpha = (255 * alpha).toInt()
            }
    }

    companion object {

    }
}

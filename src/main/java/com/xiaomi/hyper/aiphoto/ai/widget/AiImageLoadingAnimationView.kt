/*
 * Shows a light drawable and moves the whole view up and down in an endless back-and-forth
 * animation. Init reads the start and end offsets from styled attributes, loads the light
 * drawable, and builds one ObjectAnimator that runs the view's translationY from start to end.
 * startAnimation and stopAnimation control that animator, and detaching from the window also
 * cancels it. onDraw reads the animator's current value and uses it as the drawable's top edge.
 */
package com.xiaomi.hyper.aiphoto.ai.widget

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

import androidx.core.content.ContextCompat

import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.util.CommonUtil

class AiImageLoadingAnimationView(context: Context, attrs: AttributeSet?) :
    View(context, attrs) {

    private var start = 0f
    private var end = 0f
    private var lightDrawable: Drawable? = null
    private var translateYAnimator: ObjectAnimator? = null

    init {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.AiImageLoadingAnimationView)
        // The defaults -20 and 220 are raw pixels, not dp, because the default is returned
        // unchanged. start rounds the size and end truncates the offset, so 2.6px gives 3 for
        // start and 2 for end.
        start = ta.getDimensionPixelSize(
            R.styleable.AiImageLoadingAnimationView_start_point, -20
        ).toFloat()
        end = ta.getDimensionPixelOffset(
            R.styleable.AiImageLoadingAnimationView_end_point,
            220
        ).toFloat()
        ta.recycle()
        lightDrawable = ContextCompat.getDrawable(context, R.drawable.ai_creation_loading_anim_light)
        // The animator sets translationY by its property name. Each cycle runs start to end in
        // 2000 ms, then reverses, and repeats forever.
        translateYAnimator = ObjectAnimator.ofFloat(
            this,
            "translationY",
            start,
            end
        ).apply {
            duration = 2000
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling here stops the infinite animator from running on after the view leaves the
        // window.
        translateYAnimator?.cancel()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        lightDrawable?.let { drawable ->

            val y = translateYAnimator?.animatedValue as Float
            val right = CommonUtil.dpToPx(367)
            val bottom = y + CommonUtil.dpToPx(100)

            // save and restore keep the 100dp left and down shift from affecting anything drawn
            // afterwards.
            canvas.save()
            canvas.translate(-CommonUtil.dpToPx(100).toFloat(), CommonUtil.dpToPx(100).toFloat())
            drawable.setBounds(0, y.toInt(), right, bottom.toInt())
            drawable.draw(canvas)
            canvas.restore()
        }
    }

    fun startAnimation() {
        // The guard keeps a second call from restarting the animation at start.
        if (!translateYAnimator?.isRunning!!) {
            translateYAnimator?.start()
        }
    }

    fun stopAnimation() {
        translateYAnimator?.cancel()
    }
}

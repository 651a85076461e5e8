/*
 * Draws a page indicator as a dashed track with a solid bar that slides to the dash of the current
 * page. setStyle sizes the bar and the track from the screen width and the page count. It must run
 * before any position is set, because the step distance uses the bar width. setCurPos and
 * setDefaultPos start a Scroller toward the page's offset, and computeScroll then moves the track
 * container a step on each redraw. In right-to-left layouts the scroll direction is flipped.
 */
package com.xiaomi.hyper.aiphoto.ai.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Scroller
import com.miui.gallery.util.BaseMiscUtil
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.ext.dp2px
import com.xiaomi.hyper.aiphoto.util.ScreenUtils

class SlidingPageIndicator @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {
    private lateinit var mScrollContainer: ViewGroup
    private lateinit var mScroller: Scroller
    private lateinit var mSlideView: View
    private var mCurPos = 0
    /**
     * Width of one page's bar in pixels; it stays 0 until setStyle runs.
     */
    private var singleWidth = 0
    private var isRtl = false

    init {
        init()
    }

    private fun getDrawable(color: Int): GradientDrawable {
        val gradientDrawable = GradientDrawable()
        gradientDrawable.shape = GradientDrawable.RECTANGLE
        gradientDrawable.setColor(color)
        return gradientDrawable
    }

    private fun getScrollLayoutDrawle(
        color: Int, color2: Int, color3: Int
    ): GradientDrawable {
        val gradientDrawable = GradientDrawable()
        gradientDrawable.shape = GradientDrawable.LINE
        gradientDrawable.setColor(color)
        // The second color argument is used as the track's alpha, from 0 to 255.
        gradientDrawable.alpha = color2
        // Dashed line: each dash is one page wide
        gradientDrawable.setStroke(
            1.45f.dp2px().toInt(), color, color3.toFloat(), 2f.dp2px()
        )
        return gradientDrawable
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.slide_indicator, this)
        mScrollContainer = findViewById(R.id.scrolling_layout)
        mSlideView = findViewById(R.id.slideView)
        mScroller = Scroller(context)
        isRtl = BaseMiscUtil.isRTLDirection()
    }

    private fun scrollSelectedView(pos: Int) {
        mCurPos = pos
        val scrollX = mScrollContainer.scrollX
        val offset: Int = if (isRtl) pos else {
            -pos
        }
        // The target scrollX is one bar plus a 2dp gap per page, and it is negative in
        // left-to-right layouts so the content moves right. Example: with singleWidth 356 and 2dp
        // as 6px, pos 2 gives a target of -724, so from scrollX 0 the dx is -724.
        val dx = offset * (singleWidth + 2.dp2px()) - scrollX
        if (dx != 0) {
            mScroller.startScroll(mScrollContainer.scrollX, 0, dx, 0)
            invalidate()
        }
    }

    override fun computeScroll() {
        // At page 0 with the container already unscrolled there is nothing to animate, so the
        // scroller is not advanced.
        if (mCurPos == 0) {
            if (mScrollContainer.scrollX == 0) {
                return
            }
        }
        // Each frame copies the scroller's current x to the container and asks for another frame
        // until the scroll ends.
        if (mScroller.computeScrollOffset()) {
            mScrollContainer.scrollTo(mScroller.currX, 0)
            postInvalidate()
        }
        super.computeScroll()
    }

    public fun setCurPos(pos: Int) {
        scrollSelectedView(pos)
    }

    public fun setDefaultPos(pos: Int) {
        mCurPos = pos
        scrollSelectedView(pos)
    }

    public fun setStyle(color: Int, color2: Int, count: Int) {
        // Splits the screen into count bars with 2dp gaps between them: at 1080px, 3 pages and 6px
        // gaps this is (1080 - 12) / 3 = 356. count must be above 0 because it is the divisor.
        singleWidth = (ScreenUtils.getScreenWidth() - 2.dp2px() * (count - 1)) / count
        val strokeWidth = 1.45f.dp2px().toInt()
        mScrollContainer.layoutParams = LayoutParams(
            ScreenUtils.getScreenWidth(), strokeWidth + 1
        )
        mSlideView.layoutParams = LayoutParams(singleWidth, strokeWidth)
        mSlideView.background = getDrawable(color)
        mScrollContainer.background = getScrollLayoutDrawle(
            color, color2, singleWidth
        )
    }
}

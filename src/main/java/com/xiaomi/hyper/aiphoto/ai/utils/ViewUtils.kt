/*
 * Small helpers that set view margins and visibility, measure a text height off-screen, and add
 * bottom space under gesture navigation.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.xiaomi.hyper.aiphoto.ai.ext.dp2px

abstract class ViewUtils {

    companion object {
        /**
         * Writes only the non-null arguments and leaves views without MarginLayoutParams
         * unchanged; reassigning layoutParams makes the view lay out again with the new margins.
         */
        fun setViewMargin(view: View?, start: Int? = null, top: Int? = null, end: Int? = null, bottom: Int? = null) {
            if (view == null) {
                return
            }
            val layoutParams = view.layoutParams
            if (layoutParams is ViewGroup.MarginLayoutParams) {
                start?.let {
                    layoutParams.marginStart = it
                }
                top?.let {
                    layoutParams.topMargin = it
                }
                end?.let {
                    layoutParams.marginEnd = it
                }
                bottom?.let {
                    layoutParams.bottomMargin = it
                }
                view.layoutParams = layoutParams
            }
        }
        fun setViewHorizontalMargin(view: View?, start: Int? = null, end: Int? = null) {
            setViewMargin(view, start, null, end, null)
        }
        /**
         * Visibility is written only when it changes, so repeated calls do no work.
         */
        fun showView(view: View) {
            if (view.visibility != View.VISIBLE) {
                view.visibility = View.VISIBLE
            }
        }

        fun hideView(view: View) {
            if (view.visibility != View.GONE) {
                view.visibility = View.GONE
            }
        }

        /**
         * Measures a fresh TextView that holds the same text, pixel text size and line count.
         * Width spec 0 is unspecified, and height is capped at 10000 px.
         */
        fun getTextViewHeight(textView: TextView): Int {
            val tempTextView = TextView(textView.context)
            tempTextView.setLines(textView.lineCount)
            tempTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.textSize)
            tempTextView.text = textView.text
            tempTextView.measure(
                0, View.MeasureSpec.makeMeasureSpec(
                    10 * 1000, View.MeasureSpec.AT_MOST
                )
            )
            return tempTextView.measuredHeight
        }

        /**
         * The 44f.dp2px() bottom margin applies only under full-screen gesture navigation;
         * otherwise the existing margin stays.
         */
        fun fitButtonMarginBottom(view: View) {
            val context = view.context
            if (AiGalleryUtil.isFullScreenGestureNav(context)) {
                val layoutParams = view.layoutParams
                if (layoutParams is ViewGroup.MarginLayoutParams) {
                    layoutParams.bottomMargin = 44f.dp2px().toInt()
                    view.layoutParams = layoutParams
                }
            }
        }
    }
}

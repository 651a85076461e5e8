/*
 * A MessageView with a 26dp icon in front, a single-line scrolling text in translucent white, and
 * no close button. Init calls setClosable(false) before initView. The override removes the close
 * view whatever argument it gets, so this message never offers a close control.
 */
package com.xiaomi.hyper.aiphoto.ai.widget

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.xiaomi.hyper.aiphoto.util.CommonUtil

import miuix.miuixbasewidget.R
import miuix.miuixbasewidget.widget.MessageView

class ImageMessageView(context: Context?, attrs: AttributeSet?) : MessageView(context, attrs) {
    private lateinit var mIconView: ImageView

    init {
        setClosable(false)
        initView()
    }

    private fun initView() {
        mIconView = ImageView(context)
        val layoutParams = LinearLayout.LayoutParams(
            CommonUtil.dpToPx(26),
            CommonUtil.dpToPx(26)
        )
        layoutParams.marginStart = CommonUtil.dpToPx(16)
        layoutParams.marginEnd = CommonUtil.dpToPx(12)
        // Index 0 places the icon before the existing children, with 16dp start and 12dp end
        // margins.
        addView(mIconView, 0, layoutParams)

        //设置自动滚动
        val textView = findViewById<TextView>(android.R.id.text1)
        // A marquee needs single-line text, and isSelected must be true to start scrolling. A
        // limit of -1 repeats it forever.
        textView.ellipsize = TextUtils.TruncateAt.MARQUEE
        textView.isSingleLine = true
        textView.marqueeRepeatLimit = -1
        textView.isSelected = true
        textView.setTextColor(Color.parseColor("#80FFFFFF"))
        // The cast requires the text view's params to be MarginLayoutParams. Assigning them back
        // applies the new margin.
        val textLayoutParams = textView.layoutParams as ViewGroup.MarginLayoutParams
        textLayoutParams.marginEnd = CommonUtil.dpToPx(12)
        textView.layoutParams = textLayoutParams
    }

    /**
     * Callers set the icon's image through this view.
     */
    fun getIconView(): ImageView {
        return mIconView
    }

    override fun setClosable(closable: Boolean) {
        // The close view may be absent, for example after an earlier removal; let then skips the
        // removal.
        val close = findViewById<View?>(R.id.close)
        close?.let {
            removeView(it)
        }
    }
}

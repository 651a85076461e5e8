/*
 * Builds a vertical, horizontally centered guide item. It reads an image and a description from
 * styled attributes, inflates its layout into itself, and fills the image and text children.
 * resetImageSize later sets the image to a square dimension resource and, in a posted task, sets
 * the text view's height to a computed value.
 */
package com.xiaomi.hyper.aiphoto.ai.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat

import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.utils.ViewUtils

class AiSelectPhotoGuideItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0,
) : LinearLayoutCompat(context, attrs, defStyleAttr) {

    init {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        // Attributes are read and recycled before inflation. A missing attribute yields null,
        // which clears the image or text.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.AiSelectPhotoGuideItemView)
        val image = typedArray.getDrawable(R.styleable.AiSelectPhotoGuideItemView_guide_image)
        val text = typedArray.getString(R.styleable.AiSelectPhotoGuideItemView_guide_decription)

        typedArray.recycle()

        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL

        // Inflating with this as root attaches the layout's children to this view, so findViewById
        // below finds them.
        inflate(context, R.layout.ai_select_photo_guide_item, this)
        findViewById<ImageView>(R.id.guide_image).setImageDrawable(image)
        findViewById<TextView>(R.id.guide_description).text = text
    }

    fun resetImageSize() {
        val imageView = findViewById<ImageView>(R.id.guide_image)
        val size = context.resources.getDimensionPixelOffset(R.dimen.ai_guide_item_image_wh)
        // The existing params are changed in place and then assigned back, which is what applies
        // the new size.
        with(imageView.layoutParams) {
            height = size
            width = size
            imageView.layoutParams = this
        }
        //TextView本身的height已经设定过，没有自适应高度，故手动调整其高度。
        val textView = findViewById<TextView>(R.id.guide_description)
        // post runs the height computation later on the UI thread, not during the current call.
        textView.post {
            with(textView.layoutParams) {
                height = ViewUtils.getTextViewHeight(textView)
                textView.layoutParams = this
            }
        }
    }
}

package com.xiaomi.hyper.aiphoto.ai.fragment

import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Snaps the AI-image picker of the record page to one image at a time. A fling that lands on
 * another image selects it as a tap would; the trailing create entry is never selected this way.
 */
class AiPagerSnapHelper(private val fragment: AiCreationRecordFragment) : PagerSnapHelper() {

    override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager, velocityX: Int, velocityY: Int): Int {
        val position = super.findTargetSnapPosition(layoutManager, velocityX, velocityY)
        val adapter = fragment.mImagePickAdapter
        if (position in 0 until adapter.itemCount - 1 && position != adapter.selectedItemPosition) {
            fragment.mImageList.findViewHolderForAdapterPosition(position)?.itemView?.performClick()
        }
        return position
    }
}

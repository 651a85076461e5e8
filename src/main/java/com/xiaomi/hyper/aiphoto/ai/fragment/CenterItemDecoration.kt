/*
 * Computes each grid child's left and right insets from the list's inner width and the card width
 * resource whenever RecyclerView measures that child, so the insets follow width changes.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.hyper.aiphoto.R

/**
 * On large screens the record cards have a fixed width inside a two-column grid; this centres
 * each single-span card in its column.
 */
class CenterItemDecoration(private val fragment: AiCreationRecordFragment) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val layoutManager = parent.layoutManager as? GridLayoutManager ?: return
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val spanCount = layoutManager.spanCount
        // Items spanning the whole row get no inset.
        if (layoutManager.spanSizeLookup.getSpanSize(position) >= spanCount) return
        val columnWidth = (parent.width - parent.paddingStart - parent.paddingEnd) / spanCount
        val cardWidth = fragment.resources.getDimensionPixelOffset(R.dimen.record_card_width)
        // Example: an inner width of 1000 over two spans gives 500-pixel columns, so a 400-pixel
        // card gets 50 px per side; a wider card gets 0.
        val side = ((columnWidth - cardWidth) / 2).coerceAtLeast(0)
        outRect.set(side, 0, side, 0)
    }
}

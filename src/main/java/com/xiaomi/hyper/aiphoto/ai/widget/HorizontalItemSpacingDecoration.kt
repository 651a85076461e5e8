package com.xiaomi.hyper.aiphoto.ai.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spacing at both ends of a horizontal list: startSpace before the first item and endSpace after
 * the last, mirrored in right-to-left layouts.
 */
class HorizontalItemSpacingDecoration(private val startSpace: Int, private val endSpace: Int) :
    RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val start = if (position == 0) startSpace else 0
        val end = if (position == state.itemCount - 1) endSpace else 0
        if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            outRect.set(end, 0, start, 0)
        } else {
            outRect.set(start, 0, end, 0)
        }
    }
}

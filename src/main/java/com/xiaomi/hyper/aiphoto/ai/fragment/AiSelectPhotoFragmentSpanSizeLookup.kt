/*
 * Sizes grid cells for the photo list. Header and loading-footer rows span the fragment's full
 * column count, and every other view type fills one column.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import androidx.recyclerview.widget.GridLayoutManager.SpanSizeLookup
import com.xiaomi.hyper.aiphoto.ai.bean.TYPE_HEADER
import com.xiaomi.hyper.aiphoto.ai.bean.TYPE_LOADING_FOOTER_ITEM

internal class AiSelectPhotoFragmentSpanSizeLookup(private val fragment: AiSelectPhotoFragment) : SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        // View types 0 and 2 take the whole row, every other item a single cell
        return when (fragment.mAdapter.getItemViewType(position)) {
            TYPE_HEADER,
            TYPE_LOADING_FOOTER_ITEM -> {
                // Returning the full span count forces the row onto its own line, regardless of
                // how many columns the grid uses.
                fragment.SPAN_COUNT
            }
            else -> {
                1
            }
        }
    }
}

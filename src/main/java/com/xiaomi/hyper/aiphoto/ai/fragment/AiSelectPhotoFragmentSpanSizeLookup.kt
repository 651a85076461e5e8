package com.xiaomi.hyper.aiphoto.ai.fragment

import androidx.recyclerview.widget.GridLayoutManager.SpanSizeLookup

internal class AiSelectPhotoFragmentSpanSizeLookup(private val fragment: AiSelectPhotoFragment) : SpanSizeLookup() {
    /**
     * GridLayoutManager rejects a span larger than SPAN_COUNT, so full-row types return exactly
     * SPAN_COUNT.
     */
    override fun getSpanSize(position: Int): Int {
        // View types 0 and 2 take the whole row, every other item a single cell
        return when (fragment.mAdapter.getItemViewType(position)) {
            0,
            2 -> {
                fragment.SPAN_COUNT
            }
            else -> {
                1
            }
        }
    }
}

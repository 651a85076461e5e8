/*
 * Sizes cells in a two-column grid of creation records. Footers always fill the row, and a normal
 * item also fills it when the adapter holds exactly two items; otherwise each cell takes one
 * column.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import androidx.recyclerview.widget.GridLayoutManager
import com.xiaomi.hyper.aiphoto.ai.adapter.AiCreationRecordAdapter

class RecordLayoutSpanSizeLookup(private val fragment: AiCreationRecordFragment) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        val viewType = fragment.mCreationAdapter.getItemViewType(position)
        // View types 2 and 3 take the full row width
        if (viewType == AiCreationRecordAdapter.Footer_Item || viewType == AiCreationRecordAdapter.Footer_Empty) {
            return 2
        }
        return if (fragment.mCreationAdapter.itemCount == 2
                && viewType == AiCreationRecordAdapter.Normal_Item) {
            2
        } else 1
    }

}

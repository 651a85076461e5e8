package com.xiaomi.hyper.aiphoto.ai.fragment

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.hyper.aiphoto.ai.ext.dp2px

/**
 * Leaves a 10 dp gap below each photo of a scrolling photo line on the progress page.
 */
class LineItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, 10.dp2px())
    }
}

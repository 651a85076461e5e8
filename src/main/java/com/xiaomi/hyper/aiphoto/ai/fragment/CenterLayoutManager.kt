package com.xiaomi.hyper.aiphoto.ai.fragment

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * Layout manager of the AI-image picker on the record page: a smooth scroll brings the target
 * item to the middle of the list, and after a multi-window change the selected image is centred
 * again once the list is laid out.
 */
class CenterLayoutManager(
    private val fragment: AiCreationRecordFragment,
    context: Context?,
    orientation: Int,
    reverseLayout: Boolean
) : LinearLayoutManager(context, orientation, reverseLayout) {

    private var mRecenterOnLayout = false

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val scroller = CenterSmoothScroller(recyclerView.context)
        scroller.targetPosition = position
        startSmoothScroll(scroller)
    }

    fun setMultiWindowModeChanged() {
        mRecenterOnLayout = true
        requestLayout()
    }

    override fun onLayoutCompleted(state: RecyclerView.State?) {
        super.onLayoutCompleted(state)
        if (!mRecenterOnLayout) return
        mRecenterOnLayout = false
        val list = fragment.mImageList
        val position = fragment.mImagePickAdapter.selectedItemPosition
        if (position in 0 until itemCount) {
            list.post { list.smoothScrollToPosition(position) }
        }
    }

    private class CenterSmoothScroller(context: Context) : LinearSmoothScroller(context) {
        override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int {
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2)
        }
    }
}

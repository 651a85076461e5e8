package com.xiaomi.hyper.aiphoto.ai.fragment

import com.xiaomi.hyper.aiphoto.ai.adapter.AiImagePickAdapter
import com.xiaomi.hyper.aiphoto.widget.SingleChoiceRecyclerView.SingleChoiceRecyclerViewAdapter

/**
 * Selecting an AI image in the record page's picker centres it and shows its creation records,
 * through the image view model's checked token.
 */
internal class ImageSelectionChangeListener(private val fragment: AiCreationRecordFragment) :
    SingleChoiceRecyclerViewAdapter.ItemSelectChangeListener {

    override fun onItemSelect(adapter: SingleChoiceRecyclerViewAdapter<*>, position: Int, isPositionChanged: Boolean): Boolean {
        val pickAdapter = adapter as AiImagePickAdapter
        if (position !in 0 until pickAdapter.itemCount - 1) return false
        fragment.mImageList.smoothScrollToPosition(position)
        if (!isPositionChanged) return false
        adapter.clearLastSelectedPostion()
        pickAdapter.selectedItemPosition = position
        fragment.imageViewModel.notifyCheckImageChange(pickAdapter.getImage(position).aiImageToken)
        return true
    }
}

/*
 * Removes a non-null item from the adapter and passes the RecyclerView along; null does nothing.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import com.xiaomi.hyper.aiphoto.ai.bean.AiSelectItem

internal suspend fun AiSelectPhotoFragment.removeItemFromAdapter(rightItem: AiSelectItem?) {
    rightItem?.let{
        mAdapter.removeItem(rightItem, mRecycleView)
    }
}

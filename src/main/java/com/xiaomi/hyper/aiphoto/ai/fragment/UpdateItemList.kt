/*
 * Sets a non-null list as the adapter's data on the UI thread; skipped when no activity is
 * attached.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import com.xiaomi.hyper.aiphoto.ai.bean.AiSelectItem

internal suspend fun AiSelectPhotoFragment.updateItemList(itemList: List<AiSelectItem>?) {
    itemList?.let {
        activity?.runOnUiThread{
            mAdapter.setData(it)
        }
    }
}

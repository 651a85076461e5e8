/*
 * Collects the view model's item list while the lifecycle is at least CREATED, skips an equal
 * repeat, and passes each list to updateItemList.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun AiSelectPhotoFragment.observeItemList() {
    mViewModel.itemList
        .flowWithLifecycle(lifecycle, Lifecycle.State.CREATED)
        .distinctUntilChanged()
        .collectLatest { itemList ->
            updateItemList(itemList)
        }
}

/*
 * Removes each emitted item from the adapter while the lifecycle is at least CREATED; equal items
 * in a row are not filtered.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import kotlinx.coroutines.flow.collectLatest

internal suspend fun AiSelectPhotoFragment.observeRemoveItem() {
    mViewModel.removeItem
        .flowWithLifecycle(lifecycle, Lifecycle.State.CREATED)
        .collectLatest { rightItem ->
            removeItemFromAdapter(rightItem)
        }
}

/*
 * While the lifecycle is at least CREATED, sends each changed right item from the view model to
 * the fragment's handler through sendRightItemToHandler.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun AiSelectPhotoFragment.observeRightItem() {
    mViewModel.rightItem
        .flowWithLifecycle(lifecycle, Lifecycle.State.CREATED)
        .distinctUntilChanged()
        .collectLatest { rightItem ->
            sendRightItemToHandler(rightItem)
        }
}

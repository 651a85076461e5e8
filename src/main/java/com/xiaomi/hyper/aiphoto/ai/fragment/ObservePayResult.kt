/*
 * Collects payment results while the lifecycle is at least STARTED, the default of
 * flowWithLifecycle, and drops an event equal to the one before.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import androidx.lifecycle.flowWithLifecycle
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun AiSelectPhotoFragment.observePayResult() {
    mViewModel.payResult
        .flowWithLifecycle(lifecycle)
        .distinctUntilChanged()
        .collectLatest { event ->
            handlePayEvent(event)
        }
}

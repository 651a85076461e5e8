/*
 * Feeds the view model's countdown values to the fragment's handleCountDown while the fragment is
 * at least CREATED. Repeated values are skipped, and a newer value cancels a handler that is still
 * running.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

/** 收集倒计时 */
internal class CountDownTimeCollector(private val fragment: AiSelectPhotoFragment) {
    suspend fun collect() {
        fragment.mViewModel.countDownTime
            .flowWithLifecycle(fragment.lifecycle, Lifecycle.State.CREATED)
            .distinctUntilChanged()
            .collectLatest { fragment.handleCountDown(it) }
    }
}

/*
 * Routes each distinct selection state into SelectStateAction, collecting only while the fragment
 * is at least STARTED, which is the flowWithLifecycle default.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import androidx.lifecycle.flowWithLifecycle
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

/** 观察 AI 选择状态更新列表 */
internal class SelectStateCollector(private val fragment: AiSelectPhotoFragment) {
    suspend fun collect() {
        fragment.mViewModel.selectState
            .flowWithLifecycle(fragment.lifecycle)
            .distinctUntilChanged()
            .collectLatest(SelectStateAction(fragment)::invoke)
    }
}

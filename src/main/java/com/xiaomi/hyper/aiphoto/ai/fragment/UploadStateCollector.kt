/*
 * Watches the shared upload flag in AiGlobalHelper, not the view model, while the fragment is at
 * least CREATED. It forwards only changed values to UploadStateAction, and a newer value cancels
 * an action that has not finished.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import com.xiaomi.hyper.aiphoto.ai.utils.AiGlobalHelper
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

/** 监听上传状态 */
internal class UploadStateCollector(private val fragment: AiSelectPhotoFragment) {
    suspend fun collect() {
        AiGlobalHelper.uploadState
            .flowWithLifecycle(fragment.lifecycle, Lifecycle.State.CREATED)
            .distinctUntilChanged()
            .collectLatest(UploadStateAction(fragment)::invoke)
    }
}

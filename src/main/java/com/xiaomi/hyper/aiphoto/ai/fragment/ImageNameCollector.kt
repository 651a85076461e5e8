/*
 * Streams the view model's album names into ImageNameAction while the fragment is at least
 * CREATED. Consecutive equal names are dropped, and a newer name cancels an update that has not
 * finished.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

/** 处理相册名称 */
internal class ImageNameCollector(private val fragment: AiSelectPhotoFragment) {
    suspend fun collect() {
        fragment.mViewModel.imageName
            .flowWithLifecycle(fragment.lifecycle, Lifecycle.State.CREATED)
            .distinctUntilChanged()
            .collectLatest(ImageNameAction(fragment)::invoke)
    }
}

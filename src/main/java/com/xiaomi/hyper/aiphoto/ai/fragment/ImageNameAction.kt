/*
 * Applies a new album name by storing it on the fragment and then having the adapter update the
 * list.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

/** 更新相册名称 */
internal class ImageNameAction(private val fragment: AiSelectPhotoFragment) {
    suspend operator fun invoke(value: String?) {
        // Null or empty names are ignored, so the previous name stays.
        if (value.isNullOrEmpty()) return
        fragment.mAlbumName = value
        fragment.mAdapter.notifyImageName(value, fragment.mRecycleView)
    }
}

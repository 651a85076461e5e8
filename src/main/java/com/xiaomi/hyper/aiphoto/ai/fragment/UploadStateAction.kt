/*
 * Closes the screen once the shared upload flag turns true. It passes false back to the helper,
 * releases the photo filter, then finishes the host activity.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import com.xiaomi.hyper.aiphoto.ai.utils.AiGlobalHelper
import com.xiaomi.hyper.aiphoto.ai.utils.PhotoFilterUtil

/** finish 页面 */
internal class UploadStateAction(private val fragment: AiSelectPhotoFragment) {
    suspend operator fun invoke(value: Boolean) {
        if (!value) return
        AiGlobalHelper.notifyUploadState(false)
        PhotoFilterUtil.release()
        // When the fragment has no activity, the safe call skips finishing.
        fragment.activity?.finish()
    }
}

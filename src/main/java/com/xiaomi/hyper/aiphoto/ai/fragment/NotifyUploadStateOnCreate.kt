/*
 * Marks the upload state as false through the global helper.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import com.xiaomi.hyper.aiphoto.ai.utils.AiGlobalHelper

internal suspend fun notifyUploadStateOnCreate() {
    AiGlobalHelper.notifyUploadState(false)
}

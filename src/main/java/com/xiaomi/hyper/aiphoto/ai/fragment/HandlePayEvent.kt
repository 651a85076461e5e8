/*
 * On PAY_SUCCESS only, starts AI image creation with that event's data; other events do nothing.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import com.xiaomi.hyper.aiphoto.ai.pay.PayHelper

internal suspend fun AiSelectPhotoFragment.handlePayEvent(payEvent: PayHelper.PayEvent) {
    if (payEvent == PayHelper.PayEvent.PAY_SUCCESS) {
        readyToCreateAiImage(payEvent.eventData)
    }
}

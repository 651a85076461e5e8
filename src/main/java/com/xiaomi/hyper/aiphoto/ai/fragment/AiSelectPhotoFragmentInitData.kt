/*
 * Starts eight independent collectors in the receiver scope, one per fragment stream. They run
 * concurrently, so launch order implies no ordering between their effects, and cancelling the
 * scope stops them all.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.initData(fragment: AiSelectPhotoFragment) {
    launch {
        fragment.collectCountDownTime()
    }

    launch {
        fragment.collectImageName()
    }

    launch {
        fragment.collectSelectState()
    }

    launch {
        fragment.collectUploadState()
    }

    launch {
        fragment.observeItemList()
    }

    launch {
        fragment.observePayResult()
    }

    launch {
        fragment.observeRemoveItem()
    }

    launch {
        fragment.observeRightItem()
    }
}

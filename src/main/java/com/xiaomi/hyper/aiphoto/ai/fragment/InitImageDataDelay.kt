package com.xiaomi.hyper.aiphoto.ai.fragment

import kotlinx.coroutines.delay

private class InitImageDataDelay(private val fragment: AiCreationRecordFragment) {
    suspend fun invokeSuspend() {
        // Cancelling within these 400 ms stops the dialog from showing.
        delay(400)
        if (!fragment.mLoadingDialog!!.isShowing) {
            fragment.mLoadingDialog!!.show()
        }
    }
}

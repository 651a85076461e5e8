package com.xiaomi.hyper.aiphoto.ai.fragment

/**
 * Coroutine body that asks the image view model to refresh.
 */
private class OnResumeRefresh(private val fragment: AiCreationRecordFragment) {
    suspend fun invokeSuspend() {
        fragment.imageViewModel.refresh()
    }
}

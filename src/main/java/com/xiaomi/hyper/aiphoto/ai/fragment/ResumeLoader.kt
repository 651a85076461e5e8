/*
 * Suspending block, run with a coroutine scope, that reloads the record page's AI images through
 * its image view model.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import kotlinx.coroutines.CoroutineScope

internal class ResumeLoader(private val fragment: AiCreationRecordFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.imageViewModel.refresh()
    }
}

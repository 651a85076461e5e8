/*
 * Shows the fragment's loading dialog after a short delay, unless it is already showing.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class ShowLoadingDialogTask(private val fragment: AiCreationRecordFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Cancelling within these 400 ms stops the dialog from showing.
        delay(400)
        // mLoadingDialog must be set before this runs, or it throws.
        if (!fragment.mLoadingDialog!!.isShowing) {
            fragment.mLoadingDialog!!.show()
        }
    }
}

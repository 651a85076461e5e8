/*
 * Asks the fragment's view model to reload its list with the current image's token.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

internal fun AiThemeSquareFragment.updateListForRetry() {
    aiThemeViewModel.updateList(mImage.aiImageToken)
}

/*
 * Passes a remaining count to the adapter; negative counts skip both the log and the update.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import android.util.Log

internal suspend fun AiSelectPhotoFragment.handleCountDown(leftCount: Int) {
    if (leftCount >= 0) {
        Log.i("TAG-AiSelectPhotoFragment", "initData: count down is $leftCount")
        mAdapter.notifyCountDown(leftCount, mRecycleView)
    }
}

/*
 * Puts a non-null item in a pooled Message with what set to 100 and sends it to mHandler; null is
 * ignored.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import android.os.Message
import com.xiaomi.hyper.aiphoto.ai.bean.AiSelectItem

internal suspend fun AiSelectPhotoFragment.sendRightItemToHandler(rightItem: AiSelectItem?) {
    rightItem?.let{ item ->
        mHandler.sendMessage(Message.obtain().apply {
            what = 100
            obj = item
        })
    }
}

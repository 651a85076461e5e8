/*
 * Runs on the looper it is given and turns queued messages into adapter inserts. Only message code
 * 100 carrying an AiSelectItem reaches the adapter, and every other message is ignored.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.xiaomi.hyper.aiphoto.ai.bean.AiSelectItem

class AiSelectPhotoFragmentHandler(
    private val fragment: AiSelectPhotoFragment,
    looper: Looper
) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        when (msg.what) {
            100 -> {
                // The type check skips messages whose payload is null or of another type, so the
                // cast below cannot fail.
                if (msg.obj is AiSelectItem) {
                    fragment.mAdapter.insertItem(msg.obj as AiSelectItem, fragment.mRecycleView)
                }
            }
        }
    }
}

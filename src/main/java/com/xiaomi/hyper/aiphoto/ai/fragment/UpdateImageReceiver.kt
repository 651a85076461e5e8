package com.xiaomi.hyper.aiphoto.ai.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the local broadcast sent when an AI-image push arrives and reloads the images of the
 * record page, so their new state shows.
 */
class UpdateImageReceiver(private val fragment: AiCreationRecordFragment) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        fragment.imageViewModel.refresh()
    }
}

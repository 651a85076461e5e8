/*
 * Creates the fragment's handler bound to the main looper, so queued inserts touch the list on the
 * UI thread.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import android.os.Looper

internal class AiSelectPhotoFragmentHandlerFactory(
    private val fragment: AiSelectPhotoFragment
) : Function0<AiSelectPhotoFragmentHandler> {
    override fun invoke(): AiSelectPhotoFragmentHandler {
        return AiSelectPhotoFragmentHandler(fragment, Looper.getMainLooper())
    }
}

/*
 * Wraps creation of the album-title scroll listener for the fragment so it can be built lazily.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

internal class AiSelectPhotoFragmentScrollListenerFactory(
    private val fragment: AiSelectPhotoFragment
) : Function0<AiSelectPhotoFragmentScrollListener> {
    override fun invoke(): AiSelectPhotoFragmentScrollListener {
        return AiSelectPhotoFragmentScrollListener(fragment)
    }
}

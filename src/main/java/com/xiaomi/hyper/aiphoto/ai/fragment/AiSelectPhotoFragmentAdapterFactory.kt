/*
 * Builds the result adapter on demand, handing it the fragment's view model so that adapter and
 * fragment share one source of state.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import com.xiaomi.hyper.aiphoto.ai.adapter.AiSelectPhotoResultAdapter

internal class AiSelectPhotoFragmentAdapterFactory(
    private val fragment: AiSelectPhotoFragment
) : Function0<AiSelectPhotoResultAdapter> {
    override fun invoke(): AiSelectPhotoResultAdapter {
        return AiSelectPhotoResultAdapter(fragment.mViewModel)
    }
}

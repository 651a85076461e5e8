/*
 * Returns the given fragment itself, so the fragment acts as the owner.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import androidx.fragment.app.Fragment

class AiSelectPhotoFragmentOwnerProducer<T>(
    private val fragment: Fragment
) : Function0<Fragment> {
    override fun invoke(): Fragment {
        return fragment
    }
}

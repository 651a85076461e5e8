/*
 * Casts whatever the producer returns to a ViewModelStoreOwner, throwing ClassCastException if it
 * is not one.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import androidx.lifecycle.ViewModelStoreOwner

class AiSelectPhotoFragmentOwnerInitializer<T>(
    private val ownerProducer: Function0<Any?>
) : Function0<ViewModelStoreOwner> {
    override fun invoke(): ViewModelStoreOwner {
        return ownerProducer() as ViewModelStoreOwner
    }
}

/*
 * Reads the view model store from the lazily resolved owner, creating that owner on first call.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class AiSelectPhotoFragmentStoreProducer<T>(
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return ownerDelegate.value.viewModelStore
    }
}

/*
 * Supplies the creation extras used to build a view model. An explicitly given producer wins, and
 * if it is absent or returns null, the owner's default extras are used. Owners without defaults
 * get empty extras.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

class AiSelectPhotoFragmentExtrasProducer<T>(
    private val extrasProducer: Function0<CreationExtras?>?,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        // The owner delegate is only read when no explicit extras are produced, so a lazy owner
        // stays uncreated in that case.
        return extrasProducer?.invoke() ?: ownerDelegate.value.let { owner ->
            if (owner is HasDefaultViewModelProviderFactory) {
                owner.defaultViewModelCreationExtras
            } else {
                CreationExtras.Empty
            }
        }
    }
}

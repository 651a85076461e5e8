/*
 * Chooses the view model factory. It prefers the owner's default factory when the owner provides
 * one, and otherwise falls back to the fragment's own default factory, so a factory is always
 * returned.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

class AiSelectPhotoFragmentFactoryProducer<T>(
    private val fragment: Fragment,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        return (ownerDelegate.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
            ?: fragment.defaultViewModelProviderFactory
    }
}

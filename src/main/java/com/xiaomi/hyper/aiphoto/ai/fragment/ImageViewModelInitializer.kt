/*
 * Returns the fragment-scoped AiImageViewModel; the provider hands back the existing instance once
 * one has been created.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import androidx.lifecycle.ViewModelProvider
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImageViewModel

internal class ImageViewModelInitializer(private val fragment: AiCreationRecordFragment) : () -> AiImageViewModel {
    override fun invoke(): AiImageViewModel {
        return ViewModelProvider(fragment).get(AiImageViewModel::class.java)
    }
}

/*
 * Returns the AiCreationRecordViewModel scoped to the fragment through ViewModelProvider, so
 * repeated calls for the same fragment yield one instance.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import androidx.lifecycle.ViewModelProvider
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiCreationRecordViewModel

internal class CreationRecordInitializer(private val fragment: AiCreationRecordFragment) : () -> AiCreationRecordViewModel {
    override fun invoke(): AiCreationRecordViewModel {
        return ViewModelProvider(fragment).get(AiCreationRecordViewModel::class.java)
    }
}

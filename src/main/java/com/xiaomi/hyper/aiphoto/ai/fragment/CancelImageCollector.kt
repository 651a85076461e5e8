/*
 * Watches for cancelled images while the fragment is at least CREATED and removes the matching
 * entry from the fragment's banner list. It then redraws the message container using only the
 * images still in banner state. Finally, it passes the cancelled image to the picker adapter.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import android.text.TextUtils
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.ai.utils.AiGlobalHelper
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageStatusUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

internal class CancelImageCollector(private val fragment: AiCreationRecordFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        coroutineScope.launch {
            // distinctUntilChanged drops a repeat of the same cancel value, and collectLatest
            // abandons an unfinished pass when a newer value arrives.
            AiGlobalHelper.cancelImage.flowWithLifecycle(fragment.lifecycle, Lifecycle.State.CREATED).distinctUntilChanged().collectLatest { personImage ->
                if (personImage != null) {
                    DefaultLogger.w("AiCreationRecordFragment", "cancel image")
                    // The loop runs over a copy, so removing from mBannerImages does not disturb
                    // the iteration; break stops after the first token match.
                    for (aiImage in ArrayList(fragment.mBannerImages)) {
                        if (TextUtils.equals(aiImage.aiImageToken, personImage.imageToken)) {
                            fragment.mBannerImages.remove(aiImage)
                            break
                        }
                    }
                    fragment.refreshMsgContainer(fragment.mBannerImages.filter {
                        AiImageStatusUtils.isInBanner(it.status)
                    }.toList())
                    fragment.mImagePickAdapter.updateDataStatusWhenCancel(personImage)
                }
            }
        }
    }
}

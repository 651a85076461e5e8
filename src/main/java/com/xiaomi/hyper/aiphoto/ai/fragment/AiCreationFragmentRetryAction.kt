/*
 * Retries one AI creation, for the result whose fileNo is in res, when invoked as a no-argument
 * callback. If the person image's status is not creatable, it shows a toast and stops. Otherwise
 * it launches on the fragment's lifecycle scope and hands the retry to
 * AiCreationLimitHelper.checkCreateTime. Inside that block it sets the matching preview holder to
 * loading, then calls retryOneCreation with the fragment's theme.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import androidx.lifecycle.lifecycleScope
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.utils.AiCreationLimitHelper
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageStatusUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiToastUtils
import com.xiaomi.hyper.aiphoto.ai.viewholder.AiPreViewItemViewHolder
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiCreationResult
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImage
import kotlinx.coroutines.launch

internal class AiCreationFragmentRetryAction(
    private val personImage: AiImage,
    private val fragment: AiCreationFragment,
    private val res: AiCreationResult
) : Function0<Unit> {
    override fun invoke() {
        val checkCreateable: Boolean = AiImageStatusUtils.isCreatable(personImage.status
        )
        if (!checkCreateable) {
            AiToastUtils.makeText(
                fragment.context,
                fragment.activity?.getString(R.string.ai_image_not_creatable)
            )
            return
        }
        fragment.lifecycleScope.launch {
            // Ends the coroutine without retrying once the fragment has no activity, because the
            // limit check needs one.
            val activity = fragment.activity ?: return@launch
            AiCreationLimitHelper.checkCreateTime(activity, this) {
                val preViewItemViewHolder =
                    fragment.mPreViewHolder.get(res.fileNo) as AiPreViewItemViewHolder
                preViewItemViewHolder.loading()
                fragment.retryOneCreation(fragment.mTheme!!, personImage, res.fileNo)
            }
        }
    }

}

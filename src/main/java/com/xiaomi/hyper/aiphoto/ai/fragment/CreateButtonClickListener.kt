package com.xiaomi.hyper.aiphoto.ai.fragment

import android.view.View
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageStatusUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiToastUtils
import com.xiaomi.hyper.aiphoto.ai.utils.IntentUtils

/**
 * The record page's create button: opens the theme square for the selected AI image, or tells
 * the user that this image cannot create pictures now.
 */
internal class CreateButtonClickListener(private val fragment: AiCreationRecordFragment) : (View) -> Unit {
    override fun invoke(view: View) {
        val context = fragment.context ?: return
        val adapter = fragment.mImagePickAdapter
        val position = adapter.selectedItemPosition
        // The last entry is the "new AI image" slot, not an image.
        if (position !in 0 until adapter.itemCount - 1) return
        val image = adapter.getImage(position)
        fragment.trackCreateClick(image.aiImageToken)
        if (!AiImageStatusUtils.isCreatable(image.status)) {
            AiToastUtils.makeText(context, context.getString(R.string.ai_image_not_creatable))
            return
        }
        IntentUtils.jumpToThemeSquarePage(context, image)
    }
}

/*
 * When the fragment accepts a newly checked token, the picker's image for that token, if one
 * exists, is written into the creation record.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImage

internal class CheckImageObserver(private val fragment: AiCreationRecordFragment) : (String?) -> Unit {
    override fun invoke(imageToken: String?) {
        if (fragment.isCheckImageTokenValid(imageToken)) {
            val aiImage: AiImage? = fragment.mImagePickAdapter.getImage(imageToken!!)
            if (aiImage != null) {
                fragment.creationRecord.updateRecord(aiImage)
            }
        }
    }
}

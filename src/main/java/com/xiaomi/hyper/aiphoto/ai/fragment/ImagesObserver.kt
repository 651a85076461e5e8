/*
 * Turns each image resource update into the fragment's picker state. Only images passing
 * isInPickerView go to the picker, and the selection starts at the currently checked token. The
 * page view is tracked with the size of the full list, or 0 when it is null.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import com.xiaomi.hyper.aiphoto.ai.arch.Resource
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageStatusUtils
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImage

internal class ImagesObserver(private val fragment: AiCreationRecordFragment) : (Resource<List<AiImage>>) -> Unit {
    override fun invoke(imageList: Resource<List<AiImage>>) {
        val list: MutableList<AiImage>? = imageList.data?.toMutableList()
        val pickerList: MutableList<AiImage> = ArrayList<AiImage>()
        if (list != null && list.isNotEmpty()) {
            for (image in list) {
                if (AiImageStatusUtils.isInPickerView(image.status)) {
                    pickerList.add(image)
                }
            }
        }
        val imageToken = fragment.imageViewModel.checkImage.value
        var index = pickerList.indexOfFirst(fun(image: AiImage): Boolean {
            return image.aiImageToken == imageToken
        })
        // With no checked token, or one that is not among the picker images, selection falls back
        // to the first slot; for tokens [a, b] with c checked, index becomes 0.
        if(index == -1){
            index = 0
        }
        fragment.updateImageContainer(pickerList, index, list)
        fragment.trackPageView(list?.size ?: 0)
    }
}

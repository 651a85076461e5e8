/*
 * Fetches the user's photo models from the cloud through RequestUtils and turns them into AiImage
 * view items, and also fetches a single training state. queryImages reverses the server's list and
 * numbers each item by its new position. An item is marked as updating when its state is 91 and
 * its preModelId names a model in the same response. queryTrainState returns the server status, or
 * 93 when the request reports an error or carries no data.
 */
package com.xiaomi.hyper.aiphoto.ai.data

import com.xiaomi.hyper.aiphoto.ai.bean.AiImageModel
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageStatusUtils
import com.xiaomi.hyper.aiphoto.ai.utils.RequestUtils
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImage

/**
 * 负责提供相册模型的cloud接口
 */
class ImageCloudDataSource {

    /**
     * 判断模型是否在更新状态
     */
    private fun isInUpdate(model: AiImageModel, modelIds: List<String?>): Boolean{
        val status = AiImageStatusUtils.dealTrainState(model.status)
        // For example, status 91 with preModelId "B" against the ids [A, B] gives true, while an
        // empty preModelId or one not in the list gives false.
        return if (status == 91 ){
            //更新状态下，预置模型id非空且在模型id列表中
            !(model.preModelId.isNullOrEmpty() || !modelIds.contains(model.preModelId))
        }else{
            false
        }
    }

    /**
     * Query models
     */
    @JvmOverloads
    fun queryImages(limit: Int? = null): List<AiImage> {
        val mList: MutableList<AiImage> = mutableListOf()
        // A nonzero mError or empty mData leaves mList empty.
        val contents = RequestUtils.queryModels(limit)
        if (contents.mError == 0 &&
            !contents.mData.isNullOrEmpty()) {
            val mTempList = mutableListOf<AiImageModel>()
            mTempList.addAll(contents.mData)
            val modelIds = mTempList.map {
                return@map it.modelId
            }
            mTempList.reversed().forEachIndexed { index, cloudImageInfo ->
                mList.add(
                    AiImage(
                        index,
                        cloudImageInfo.modelName,
                        cloudImageInfo.image ?: "",
                        cloudImageInfo.status,
                        cloudImageInfo.modelId,
                        isInUpdate(cloudImageInfo, modelIds),
                        preImageToken = cloudImageInfo.preModelId ?: "",
                        personId = cloudImageInfo.personId ?: "",
                    )
                )
            }
        }
        return mList
    }


    fun queryTrainState(trainId: String): Int {
        return RequestUtils.queryTrainState(trainId).run {
            if (mError == 0 && mData != null) {
                mData.status
            } else {
                93
            }
        }
    }
}

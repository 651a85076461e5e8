/*
 * Keeps the local PersonImage table in step with a list of AiImage items. queryImages reads rows
 * newest _id first, optionally capped by limit, and converts each row using its position as the
 * index. save matches stored rows to incoming items by aiImageToken. Matched rows are updated,
 * stored rows with no match are deleted by token, and incoming items left unmatched are inserted.
 */
package com.xiaomi.hyper.aiphoto.ai.data

import com.xiaomi.hyper.aiphoto.ai.bean.PersonImage
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageDBHelper
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImage
import com.xiaomi.hyper.aiphoto.dao.GalleryEntityManager

/**
 * 负责提供相册模型的 local 数据存储服务
 */
class ImageLocalDataSource{

    /**
     * 读取 Local 数据
     */
    @JvmOverloads
    fun queryImages(limit: Int? = null): MutableList<AiImage> {
        return GalleryEntityManager.getInstance()
            .query(PersonImage::class.java, null, null, "_id DESC", limit?.toString())
            .mapIndexed { index, dbImage ->  AiImageDBHelper.imageDoTOVo(dbImage, index) }
        .toMutableList()
    }

    /**
     * local数据更新
     */
    fun save(items: List<AiImage>) {
        val localLists = queryImages()
        val tempList = mutableListOf<AiImage>()
        tempList.addAll(items)
        localLists.forEach { localImage ->
            val sameImage = tempList.filter {
                return@filter localImage.aiImageToken == it.aiImageToken
            }
            if (sameImage.isNotEmpty()){
                AiImageDBHelper.updateImage(sameImage[0], localImage)
                // Removing the matches leaves only new items for the insert loop. If several
                // incoming items share one token, only the first updates the row and none of them
                // is inserted.
                tempList.removeAll(sameImage)
            } else {
                AiImageDBHelper.deleteByTrainId(localImage.aiImageToken)
            }
        }

        tempList.forEachIndexed{ index, aiImage ->
            AiImageDBHelper.insertNewImage(aiImage)
        }
    }

}

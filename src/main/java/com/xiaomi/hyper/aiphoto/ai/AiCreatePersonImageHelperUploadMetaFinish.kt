/*
 * Records the result of a metadata upload in the local database. A non-empty trainId whose stored
 * record has a token updates that record; otherwise a new PersonImage is built and inserted. Both
 * paths set status 101, share extras built once beforehand, and pass the record to the view model
 * before writing it.
 */
package com.xiaomi.hyper.aiphoto.ai

import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.ai.bean.AiUploadFile
import com.xiaomi.hyper.aiphoto.ai.bean.PersonImage
import com.xiaomi.hyper.aiphoto.ai.bean.UploadMeta
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageDBHelper
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageDataWrapUtils

internal fun AiCreatePersonImageHelper.uploadMetaFinish(
    trainId: String?,
    aiUploadFile: AiUploadFile,
    uploadMeta: UploadMeta,
    uploadFileName: String,
    albumName: String,
    peopleId: String,
    avatarPath: String
) {
    // Starts as an update when trainId is non-empty, and the lookup below can turn it into an
    // insert.
    var isUpdateData = !trainId.isNullOrEmpty()
    val mediaIds = buildMedias(aiUploadFile.imageList)
    var extraMediaIds = mediaIds
    if (isUpdateData && trainId != null) {
        val existing = AiImageDBHelper.queryByTrainId(trainId)
        if (existing.imageToken.isNullOrEmpty()) {
            // A record without a token is stored as a new one
            isUpdateData = false
        } else {
            // The extras keep the media ids already stored, or the new list when the stored one is
            // null, while the record itself still gets the new list below.
            extraMediaIds = existing.mediaIds ?: mediaIds
        }
    }
    val extraContent = AiImageDataWrapUtils.wrapImageExtraForLocalUpdate(
        uploadMeta.trainId,
        uploadFileName,
        uploadMeta,
        isUpdateData,
        extraMediaIds
    )
    if (isUpdateData) {
        DefaultLogger.i("AiCreatePersonImageHelper", "uploadMetaFinish: original train id is $trainId")
        // Queries the record a second time instead of reusing the earlier lookup, and the token is
        // reset to the caller's trainId, not the metadata's.
        val image = AiImageDBHelper.queryByTrainId(trainId!!)
        image.apply {
            imageToken = trainId
            this.mediaIds = mediaIds
            status = 101
            imagePeopleName = albumName
            extras = extraContent
            mViewModel.get()?.uploadPersonImage(this)
        }
        val updateResult = AiImageDBHelper.updatePersonImage(image)
        DefaultLogger.w(
            "AiCreatePersonImageHelper",
            "uploadMetaFinish:update result is $updateResult,name is $albumName"
        )
    } else {
        // A new record is keyed on the metadata's train id and starts with an empty avatar list
        // and a default avatar made from avatarPath.
        val image = PersonImage()
        image.apply {
            imageToken = uploadMeta.trainId
            this.peopleId = peopleId
            avatarLists = ""
            avatarName = AiImageDataWrapUtils.wrapDefaultAvatar(avatarPath)
            imagePeopleName = albumName
            this.mediaIds = mediaIds
            status = 101
            extras = extraContent
            mViewModel.get()?.uploadPersonImage(this)
        }
        val insertResult = AiImageDBHelper.insertPersonImage(image)
        DefaultLogger.w(
            "AiCreatePersonImageHelper",
            "uploadMetaFinish:insert result is $insertResult,name is $albumName"
        )
    }

}

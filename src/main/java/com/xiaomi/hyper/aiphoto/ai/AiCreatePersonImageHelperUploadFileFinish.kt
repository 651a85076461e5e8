/*
 * Finishes a person-image file upload. It looks up the stored record by the caller's trainId when
 * one is given, or else by the train id in the upload metadata. It then sets the record's status,
 * hands it to the view model, writes it back and reports success.
 */
package com.xiaomi.hyper.aiphoto.ai

import android.text.TextUtils
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.ai.bean.UploadMeta
import com.xiaomi.hyper.aiphoto.ai.utils.AiGlobalHelper
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageDBHelper
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageDataWrapUtils

internal suspend fun AiCreatePersonImageHelper.uploadFileFinish(
    trainId: String?,
    albumName: String,
    peopleId: String,
    uploadMeta: UploadMeta
) {
    // A non-empty trainId means an earlier record is being updated, and its cloud extras are
    // rebuilt from the metadata's train id rather than the old one.
    if (!TextUtils.isEmpty(trainId)) {
        DefaultLogger.i("AiCreatePersonImageHelper", "uploadFileFinish: original train id is $trainId")
        val image = AiImageDBHelper.queryByTrainId(trainId!!)
        image.apply {
            status = 90
            extras = AiImageDataWrapUtils.wrapImageExtraForCloudUpdate(uploadMeta.trainId)
            mViewModel.get()?.uploadPersonImage(this)
        }
        val updateResult = AiImageDBHelper.updatePersonImage(image)
        DefaultLogger.w("AiCreatePersonImageHelper", "uploadFileFinish:update result is $updateResult,name is $albumName")
    } else {
        // Only this new-record path asks for the person's album to be created, before the record
        // is loaded by the metadata's train id.
        AiGlobalHelper.notifyCreatePersonAlbum(peopleId)
        val image = AiImageDBHelper.queryByTrainId(uploadMeta.trainId)
        image.apply {
            status = 111
            mViewModel.get()?.uploadPersonImage(this)
        }
        val insertResult = AiImageDBHelper.updatePersonImage(image)
        DefaultLogger.w("AiCreatePersonImageHelper", "uploadFileFinish:insert result is $insertResult,name is $albumName")
    }
    // Runs on both paths, after the database write has returned.
    mViewModel.get()?.uploadFileSuccess(uploadMeta)
}

/*
 * Reads and writes the AI portrait tables through GalleryEntityManager. PersonImage rows are keyed
 * by image_token, and CreationRecord rows link to an image through the same image_token column.
 * Deleting an image cascades by hand: deleteByTrainId removes the PersonImage row, then
 * deleteRecordByImageId removes each linked record and that record's local files. Cancelling
 * resolves a train id from the extras JSON parsed by AiImageDataWrapUtils, then keeps or deletes
 * the row on the request pool.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import android.content.ContentValues
import android.provider.BaseColumns
import android.text.TextUtils
import android.util.Log
import com.miui.gallery.util.AccountHelper
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.AiPhotoApp
import com.xiaomi.hyper.aiphoto.ai.bean.CreationRecord
import com.xiaomi.hyper.aiphoto.ai.bean.PersonImage
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImage
import com.xiaomi.hyper.aiphoto.dao.GalleryEntityManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AiImageDBHelper {
    /**
     * Rows come back newest first by row id, and the result may be null, so callers must handle
     * null as well as an empty list.
     */
    private fun queryCreationFromDb(trainId: String): MutableList<CreationRecord>? {
        val selection =
            String.format(" %s =  ? ", "image_token")
        return GalleryEntityManager.getInstance().query(
            CreationRecord::class.java, selection, arrayOf(trainId), "${BaseColumns._ID} DESC", null
        )
    }

    private fun deleteRecordByImageId(trainId: String): Boolean {
        // Each record is converted on its own so that its image URLs pair with that record's
        // delete, and files are removed only when the row delete reports success.
        val records = queryCreationFromDb(trainId)
        records?.forEach { record ->
            val aiCreation = AiCreateQueryManager.convertToAiCreationList(mutableListOf(record))
            val localUrls = aiCreation?.imageInfo?.map { it.imageUrl }
            val isDeleteSuccess = GalleryEntityManager.getInstance().delete(
                CreationRecord::class.java,
                String.format(
                    "%s = ? ",
                    "creation_id"
                ),
                arrayOf(record.creationId.toString())
            )
            if (isDeleteSuccess && localUrls != null) {
                AiGalleryUtil.deleteFileWithSha1(localUrls)
            }
        }
        // Individual delete outcomes are not reported, so this is true whether zero or many
        // records were found.
        return true
    }

    /**
     * Every creation record is moved from the old token to the new one, and the affected row count
     * is returned, which is 0 when none used the old token.
     */
    fun updateRecordByImage(
        oldImageToken: String,
        newImageToken: String
    ): Int {
        val contentValues = ContentValues()
        contentValues.put("image_token", newImageToken)
        return GalleryEntityManager.getInstance().update(
            CreationRecord::class.java,
            contentValues,
            "image_token =?",
            arrayOf(oldImageToken)
        )
    }

    fun deleteRecordByCreationId(creationId: String): Boolean {
        return GalleryEntityManager.getInstance()
            .delete(
                CreationRecord::class.java,
                String.format("%s = ? ", "creation_id"),
                arrayOf(creationId)
            )
    }

    fun queryPeopleImageList(): List<PersonImage> {
        return GalleryEntityManager.getInstance().query(PersonImage::class.java, null, null)
    }

    fun queryUploadFileFailImage(): List<PersonImage> {
        return GalleryEntityManager.getInstance().query(
            PersonImage::class.java,
            "state =?",
            arrayOf("101")
        )
    }

    /**
     * An empty id returns before any query. The upload-file delete runs on the misc pool, so it
     * can finish before or after the pooled DB work.
     */
    fun cancelCurrentImage(trainId: String) {
        if (TextUtils.isEmpty(trainId)) {
            return
        }
        // queryByTrainId never returns null, so a placeholder built for a missing row still goes
        // through the cancel path below.
        val image = queryByTrainId(trainId)
        cancelCurrentImage(image)
        ZipUtils.deleteUploadFileByTrainId(trainId)
    }

    fun cancelCurrentImage(personImage: PersonImage) {
        // Null extras become an empty string so that the extras parsers take their empty-input
        // branch.
        val localExtra = personImage.extras ?: ""
        AiThreadManager.requestPool.submit {
            // Local-update extras carry the id under trainId, and rows without it fall back to
            // their own image token.
            var localTrainId: String = AiImageDataWrapUtils.getTrainIdFromExtra(localExtra)
            if (localTrainId.isEmpty()) {
                localTrainId = personImage.imageToken
            }
            // The row survives the cancel if it was a local update or if creation records already
            // point at this train id. Otherwise the row and its records are deleted.
            val keepImage = (AiImageDataWrapUtils.isUpdateImage(localExtra)
                || !queryCreationFromDb(localTrainId).isNullOrEmpty()
                    )
            DefaultLogger.w(
                "AiImageDBHelper",
                "cancelCurrentImage: is cancel update image $keepImage"
            )
            if (keepImage) {
                // The whole-row update keeps name, avatar and extras while dropping the media
                // selection.
                personImage.status = 90
                personImage.mediaIds = ""
                updatePersonImage(personImage)   // update this state
            } else {
                deleteByTrainId(localTrainId)
            }
            // In both branches, listeners are notified and the request is cancelled only after the
            // local write or delete.
            AiGlobalHelper.notifyCancelImageSuccess(personImage)
            RequestUtils.cancelImage(localTrainId)
        }
    }

    /**
     * The single-column update runs on the IO dispatcher, and its affected row count is discarded.
     */
    suspend fun updateImageLoadingState(state: Int, trainId: String) {
        withContext(Dispatchers.IO) {
            GalleryEntityManager.getInstance().update(
                PersonImage::class.java,
                ContentValues().apply {
                    put("state", state)
                },
                "image_token =?",
                arrayOf(trainId)
            )
        }
    }


    fun updatePersonImage(personImage: PersonImage): Int {
        return GalleryEntityManager.getInstance().update(personImage)
    }

    /**
     * The first exact token match is returned. With no match, an unsaved PersonImage carrying the
     * token and status 92 is returned instead of null.
     */
    fun queryByTrainId(trainId: String): PersonImage {
        val sql = "image_token =?"
        val res = GalleryEntityManager.getInstance().query(
            PersonImage::class.java,
            sql,
            arrayOf(trainId)
        )
        return if (!res.isNullOrEmpty()) {
            res[0];
        } else {
            val localImage = PersonImage()
            localImage.imageToken = trainId
            localImage.status = 92
            localImage
        }
    }

    /**
     * The token is matched as a substring of the raw extras text, so it is found under any JSON
     * key that holds it. The fallback object is not inserted.
     */
    fun queryByAfterTrainId(trainId: String): PersonImage {
        val sql = "extras LIKE ?"
        val res = GalleryEntityManager.getInstance().query(
            PersonImage::class.java,
            sql,
            arrayOf("%${trainId}%")
        )
        return if (!res.isNullOrEmpty()) {
            res[0];
        } else {
            val localImage = PersonImage()
            localImage.imageToken = trainId
            localImage.imagePeopleName = ""
            localImage.mediaIds = ""
            localImage
        }
    }

    /**
     * The result is true when at least one row changed. Extras are replaced wholesale with
     * cloud-update JSON, so local keys such as trainId or uploadMeta are not carried over.
     */
    fun updateImage(newItem: AiImage, localItem: AiImage): Boolean {
        return GalleryEntityManager.getInstance().update(
            PersonImage::class.java,
            ContentValues().apply {
                put(
                    "state",
                    // a local status of 95 is kept
                    if (localItem.status == 95) localItem.status
                    else newItem.status
                )
                put("avatar", newItem.imageUrl)
                put("image_people_name", newItem.name)
                put("people_id", newItem.personId)
                // Media ids are kept only while the cloud item is in review, waiting to upload or
                // being recreated.
                if (!AiImageStatusUtils.isInCloudReviewOrWaitUpload(newItem.status) // first check review status
                    && !AiImageStatusUtils.isInCloudRecreate(newItem) // second check update image
                    ){
                    put("media_ids", "")
                }
                put(
                    "extras",
                    AiImageDataWrapUtils.wrapImageExtraForCloudUpdate(newItem)
                )
            },
            "image_token =?",
            arrayOf(localItem.aiImageToken)
        ) > 0
    }

    /**
     * The caller's index becomes the view id. A row with null extras maps to isUpdate false and an
     * empty afterImageToken.
     */
    fun imageDoTOVo(personImage: PersonImage, index: Int): AiImage {
        val aiImage = AiImage(
            id = index,
            name = personImage.imagePeopleName,
            imageUrl = personImage.avatarName,
            status = personImage.status,
            aiImageToken = personImage.imageToken,
            isUpdate = AiImageDataWrapUtils.isCloudUpdateImage(personImage.extras ?: ""),
            afterImageToken = AiImageDataWrapUtils.getAfterTrainIdFromExtra(personImage.extras ?: "")
        )
        return aiImage;
    }

    fun imageVoTODo(newItem: AiImage): PersonImage {
        var personImage = PersonImage().apply {
            this.imageToken = newItem.aiImageToken
            this.peopleId = newItem.personId
            this.avatarLists = ""
            this.avatarName = newItem.imageUrl
            this.imagePeopleName = newItem.name
            this.mediaIds = ""
            this.status = newItem.status
            this.extras = AiImageDataWrapUtils.wrapImageExtraForCloudUpdate(newItem)
        }
        return personImage
    }

    fun insertNewImage(newItem: AiImage): Boolean {
        var personImage = imageVoTODo(newItem)
        return insertPersonImage(personImage) > 0
    }

    fun insertPersonImage(personImage: PersonImage): Long {
        return GalleryEntityManager.getInstance().insert(
            personImage
        )
    }

    /**
     * While a signed-in account with a name is present, the method logs, deletes nothing and
     * returns false.
     */
    fun deleteAllCreationRecord(): Boolean {
        val account = AccountHelper.getXiaomiAccount(AiPhotoApp.sGetAndroidContext())
        if (account?.name != null) {
            DefaultLogger.w("AiImageDBHelper", "deleteAllCreationRecord： has account don't delete creation record")
            return false
        }
        return GalleryEntityManager.getInstance().deleteAll(CreationRecord::class.java)
    }

    fun deleteAllAiImage(): Boolean {
        val account = AccountHelper.getXiaomiAccount(AiPhotoApp.sGetAndroidContext())
        if (account?.name != null) {
            DefaultLogger.w("AiImageDBHelper", "deleteAllAiImage： has account don't delete ai images")
            return false
        }
        return GalleryEntityManager.getInstance().deleteAll(PersonImage::class.java)
    }

    /**
     * Account state is ignored here. Both deletes run inside the log template, PersonImage first,
     * and their results are only logged.
     */
    fun forceDeleteAllAIData() {
        Log.w(
            "AiImageDBHelper",
            "forceDeleteAllAIData: deleteImage result ${GalleryEntityManager.getInstance().deleteAll(PersonImage::class.java)},deleteCreation result is ${GalleryEntityManager.getInstance().deleteAll(CreationRecord::class.java)}"
        )
    }

    /**
     * The PersonImage delete result is what is returned, and linked records and files are removed
     * whether or not that delete succeeded.
     */
    fun deleteByTrainId(trainId: String): Boolean {
        val success = GalleryEntityManager.getInstance().delete(
            PersonImage::class.java,
            "image_token =?",
            arrayOf(trainId)
        )
        deleteRecordByImageId(trainId)
        DefaultLogger.w("AiImageDBHelper", "deleteByTrainId: $success")
        return success
    }
}

/*
 * Copies AI image records and creation records from a content provider under IMAGE_URI into local
 * storage through GalleryEntityManager, one pass per kind. Each pass is guarded by a boolean
 * preference: once the flag is set, the pass is skipped. A pass queries one id path and maps each
 * cursor row into a bean. It then inserts the whole list, and after a full insert it sets its flag
 * and deletes provider rows through other id paths. recoverData runs the image pass before the
 * creation pass, and deleteImageGalleryData issues the same deletes directly.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import android.content.ContentUris
import android.content.Context

import com.miui.gallery.preference.PreferenceHelper
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.ai.bean.CreationRecord
import com.xiaomi.hyper.aiphoto.ai.bean.PersonImage
import com.xiaomi.hyper.aiphoto.dao.GalleryEntityManager
import com.xiaomi.hyper.aiphoto.provider.GalleryContract
import com.xiaomi.hyper.aiphoto.util.SafeDBUtil

object RecoverDataUtils {
    private const val TAG = "RecoverDataUtils"
    /**
     * Rows are addressed by appending a numeric id to this URI; recovery queries ids 1 and 2 and
     * deletes ids 2, 3 and 4.
     */
    private val IMAGE_URI = GalleryContract.AUTHORITY_URI.buildUpon().appendPath("ai_image").build()
    /**
     * This flag is set only after a full save or an empty query result, so a failed pass leaves it
     * false and the next recoverData call tries again.
     */
    private fun hasSaveImageDataSuccess(): Boolean {
        return PreferenceHelper.getBoolean("save_image_from_gallery", false)
    }

    private fun saveImageDataSuccess() {
        PreferenceHelper.putBoolean("save_image_from_gallery", true)
    }

    /**
     * Guards recoverCreationRecord the same way the image flag guards recoverImageData.
     */
    private fun hasSaveCreationRecordDataSuccess(): Boolean {
        return PreferenceHelper.getBoolean("save_creation_record_from_gallery", false)
    }

    private fun saveCreationRecordDataSuccess() {
        PreferenceHelper.putBoolean("save_creation_record_from_gallery", true)
    }

    /**
     * Returns true only when every row was inserted. Null input fails, and an empty list succeeds
     * without an insert. A count mismatch or any thrown Exception counts as failure, so 5 rows
     * with insert returning 4 give false.
     */
    private fun saveToLocalData(list: ArrayList<*>?): Boolean {
        if (list == null) {
            return false
        }
        if (list.isEmpty()) {
            return true
        }
        return try {
            GalleryEntityManager.getInstance().insert(list) == list.size
        }catch (e: Exception) {
            false
        }
    }

    private fun recoverImageData(context: Context) {
        if (hasSaveImageDataSuccess()) {
            DefaultLogger.w(TAG, "recoverImageData: has save success!!")
            return
        }
        try {
            // A null cursor makes the block return null; otherwise each row becomes one
            // PersonImage. A column missing from the cursor makes getColumnIndexOrThrow throw,
            // which lands in the RuntimeException catch below with the flag still unset.
            val imageDataList = SafeDBUtil.safeQuery(context, ContentUris.withAppendedId(IMAGE_URI, 1), null, null, null, null) { cursor ->
                cursor ?: return@safeQuery null
                val list = ArrayList<PersonImage>()
                while (cursor.moveToNext()) {
                    list.add(PersonImage().apply {
                        imagePeopleName = cursor.getString(cursor.getColumnIndexOrThrow("image_people_name"))
                        imageToken = cursor.getString(cursor.getColumnIndexOrThrow("image_token"))
                        mediaIds = cursor.getString(cursor.getColumnIndexOrThrow("media_ids"))
                        extras = cursor.getString(cursor.getColumnIndexOrThrow("extras"))
                        status = cursor.getInt(cursor.getColumnIndexOrThrow("state"))
                        peopleId = cursor.getString(cursor.getColumnIndexOrThrow("people_id"))
                        // The avatar helpers run only when the column value is non-null; a null
                        // column leaves the field null.
                        avatarName = cursor.getString(cursor.getColumnIndexOrThrow("avatar"))?.let {
                            AiCreationRecordPicWrapUtils.recoverAvatarFromProvider(context, it)
                        }
                        avatarLists = cursor.getString(cursor.getColumnIndexOrThrow("avatar_lists"))?.let {
                            AiCreationRecordPicWrapUtils.recoveryAvatarListFromProvider(context, it)
                        }
                    })
                }
                return@safeQuery list
            } as ArrayList<PersonImage>?
            if (saveToLocalData(imageDataList)) {
                DefaultLogger.w(TAG, "recoverImageData: save success")
                saveImageDataSuccess()
                SafeDBUtil.safeDelete(context, ContentUris.withAppendedId(IMAGE_URI, 3), null, null)
            } else if (imageDataList == null || imageDataList.isEmpty()) {
                DefaultLogger.w(TAG, "recoverImageData: no result")
                saveImageDataSuccess()
            }
        }catch (e: RuntimeException) {
            DefaultLogger.e(TAG, "recoverImageData: exception is $e")
        }
    }

    /**
     * Issues the same deletes that the two recovery passes make after a successful save, and
     * leaves the preference flags untouched.
     */
    fun deleteImageGalleryData(context: Context) {
        SafeDBUtil.safeDelete(context, ContentUris.withAppendedId(IMAGE_URI,4), null, null)
        SafeDBUtil.safeDelete(context, ContentUris.withAppendedId(IMAGE_URI,2), null, null)
        SafeDBUtil.safeDelete(context, ContentUris.withAppendedId(IMAGE_URI,3), null, null)
    }

    private fun recoverCreationRecord(context: Context) {
        if (hasSaveCreationRecordDataSuccess()) {
            DefaultLogger.w(TAG, "recoverCreationRecord: has save success!!")
            return
        }
        try {
            // Maps rows the same way as recoverImageData, but through queryOrThrow; a null cursor
            // again yields a null list.
            val creationDataList = SafeDBUtil.queryOrThrow(context, ContentUris.withAppendedId(IMAGE_URI, 2), null, null, null, null) { cursor ->
                cursor ?: return@queryOrThrow null
                val list = ArrayList<CreationRecord>()
                while (cursor.moveToNext()) {
                    list.add(CreationRecord().apply {
                        imageToken = cursor.getString(cursor.getColumnIndexOrThrow("image_token"))
                        creationId = cursor.getString(cursor.getColumnIndexOrThrow("creation_id"))
                        themeTag = cursor.getString(cursor.getColumnIndexOrThrow("theme_tag"))
                        themeInfo = cursor.getString(cursor.getColumnIndexOrThrow("theme_info"))
                        themeType = cursor.getInt(cursor.getColumnIndexOrThrow("type"))
                        // also keeps the raw extra string in extraInfo while copyCreationPic is
                        // called with it for its side effect; a null value skips the copy.
                        extraInfo = cursor.getString(cursor.getColumnIndexOrThrow("extra"))?.also {
                            AiCreationRecordPicWrapUtils.copyCreationPic(it)
                        }
                        themeId = cursor.getString(cursor.getColumnIndexOrThrow("theme_id"))
                        status = cursor.getInt(cursor.getColumnIndexOrThrow("status"))
                    })
                }
                return@queryOrThrow list
            } as ArrayList<CreationRecord>?
            if (saveToLocalData(creationDataList)) {
                DefaultLogger.w(TAG, "recoverCreationRecord: save success")
                saveCreationRecordDataSuccess()
                SafeDBUtil.safeDelete(context, ContentUris.withAppendedId(IMAGE_URI, 4), null, null)
                SafeDBUtil.safeDelete(context, ContentUris.withAppendedId(IMAGE_URI, 2), null, null)
            } else if (creationDataList == null || creationDataList.isEmpty()) {
                DefaultLogger.w(TAG, "recoverCreationRecord: no result")
                saveCreationRecordDataSuccess()
            }
        }catch (e: RuntimeException) {
            DefaultLogger.e(TAG, "recoverCreationRecord: exception is $e")
        }
    }

    /**
     * 从Gallery获取数据，先还原PersonImage，再还原CreationRecord。
     */
    fun recoverData(context: Context, afterRecoverAction: () -> Unit = {}) {
        // Both passes use the application context and log runtime exceptions instead of rethrowing
        // them, so afterRecoverAction still runs when a pass fails that way.
        recoverImageData(context.applicationContext)
        recoverCreationRecord(context.applicationContext)
        afterRecoverAction()
    }
}

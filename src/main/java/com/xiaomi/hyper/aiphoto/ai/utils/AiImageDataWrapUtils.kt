/*
 * Builds and parses the JSON kept in a PersonImage's extras column, and adds or strips a prefix
 * marking default avatar paths. Each reader returns an empty string, 0, false or null for empty or
 * invalid JSON or a missing key, because JSONObject's getters throw and the catch absorbs it.
 * Cloud-update extras hold afterTrainId and isCloudUpdate. Local-update extras hold trainId,
 * uploadFileName, timeStamp, isUpdateImage, uploadMeta and, for updates, originalMedias.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import android.text.TextUtils
import com.xiaomi.hyper.aiphoto.ai.bean.UploadMeta
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImage
import com.xiaomi.hyper.aiphoto.util.GsonUtils
import org.json.JSONObject

abstract class AiImageDataWrapUtils {
    companion object {

        /**
         * Only the two cloud-update writers set this key, so local-update extras always yield an
         * empty string.
         */
        fun getAfterTrainIdFromExtra(extraData: String?): String {
            if (TextUtils.isEmpty(extraData)) {
                return ""
            }
            return try {
                val jsonObject = JSONObject(extraData!!)
                jsonObject.getString("afterTrainId")
            } catch (ex: Exception) {
                ""
            }
        }

        /**
         * Only wrapImageExtraForLocalUpdate writes trainId, and only when its afterToken was
         * non-empty.
         */
        fun getTrainIdFromExtra(extraData: String?): String {
            if (TextUtils.isEmpty(extraData)) {
                return ""
            }
            return try {
                val jsonObject = JSONObject(extraData!!)
                jsonObject.getString("trainId")
            } catch (ex: Exception) {
                ""
            }
        }

        /**
         * uploadMeta is stored as a JSON string inside the object, so it is read as text and then
         * parsed with Gson. Bad inner JSON also gives null.
         */
        fun getUploadMetaFromExtra(extraData: String?): UploadMeta? {
            if (TextUtils.isEmpty(extraData)) {
                return null
            }
            return try {
                val jsonObject = JSONObject(extraData!!)
                GsonUtils.fromJson(
                    jsonObject.getString("uploadMeta"), UploadMeta::class.java
                )
            } catch (ex: Exception) {
                null
            }
        }


        fun getUploadFileNameFromExtra(extraData: String?): String {
            if (TextUtils.isEmpty(extraData)) {
                return ""
            }
            return try {
                val jsonObject = JSONObject(extraData!!)
                jsonObject.getString("uploadFileName")
            } catch (ex: Exception) {
                ""
            }
        }


        fun getTimeStampFromExtra(extraData: String?): Long {
            if (TextUtils.isEmpty(extraData)) {
                return 0L
            }
            return try {
                val jsonObject = JSONObject(extraData!!)
                jsonObject.getLong("timeStamp")
            } catch (ex: Exception) {
                0L
            }
        }

        fun isUpdateImage(extraData: String?): Boolean {
            if (TextUtils.isEmpty(extraData)) {
                return false
            }
            return try {
                val jsonObject = JSONObject(extraData!!)
                jsonObject.getBoolean("isUpdateImage")
            } catch (ex: Exception) {
                false
            }
        }

        /**
         * The single-item writer omits this key when the flag is false, so a missing key and false
         * read the same.
         */
        fun isCloudUpdateImage(extraData: String?): Boolean {
            if (TextUtils.isEmpty(extraData)) {
                return false
            }
            return try {
                val jsonObject = JSONObject(extraData!!)
                jsonObject.getBoolean("isCloudUpdate")
            } catch (ex: Exception) {
                false
            }
        }

        /**
         * The marker added by wrapDefaultAvatar is stripped, so "default#a.png" becomes "a.png";
         * other paths come back unchanged.
         */
        fun getRealDefaultAvatar(avatarPath: String): String {
            if (avatarPath.isEmpty()) {
                return ""
            }
            if (avatarPath.startsWith("default#")) {
                return avatarPath.replaceFirst("default#", "")
            }
            return avatarPath
        }

        fun wrapDefaultAvatar(avatarPath: String): String {
            if (TextUtils.isEmpty(avatarPath)) {
                return ""
            }
            return "default#${avatarPath}"
        }

        /**
         * Keys are added only when set, so an item with no after token and isUpdate false
         * serializes to "{}".
         */
        fun wrapImageExtraForCloudUpdate(aiImage: AiImage): String {
            val jsonObject = JSONObject()
            if (!aiImage.afterImageToken.isNullOrEmpty()) {
                jsonObject.put("afterTrainId", aiImage.afterImageToken)
            }
            if (aiImage.isUpdate) {
                jsonObject.put("isCloudUpdate", aiImage.isUpdate)
            }
            return jsonObject.toString()
        }

        /**
         * Unlike the AiImage overload, this always writes isCloudUpdate as true.
         */
        fun wrapImageExtraForCloudUpdate(afterToken: String?): String {
            val jsonObject = JSONObject()
            if (!TextUtils.isEmpty(afterToken)) {
                jsonObject.put("afterTrainId", afterToken)
            }
            jsonObject.put("isCloudUpdate", true)
            return jsonObject.toString()
        }

        /**
         * The after token goes under trainId, the key that cancelCurrentImage reads, and the
         * timestamp is taken at call time.
         */
        fun wrapImageExtraForLocalUpdate(
            afterToken: String?, uploadFileName: String,
            uploadMeta: UploadMeta, isUpdateImage: Boolean, originalMedias: String
        ): String {
            val jsonObject = JSONObject()
            jsonObject.put("uploadFileName", uploadFileName)
            jsonObject.put("timeStamp", System.currentTimeMillis())
            jsonObject.put("isUpdateImage", isUpdateImage)
            if (!TextUtils.isEmpty(afterToken)) {
                jsonObject.put("trainId", afterToken)
            }
            if (isUpdateImage) {
                jsonObject.put("originalMedias", originalMedias)
            }
            // The Gson output is nested as a string value, which getUploadMetaFromExtra reverses.
            jsonObject.put("uploadMeta", GsonUtils.toJson(uploadMeta).toString())
            return jsonObject.toString()
        }
    }
}

/*
 * Wipes the user's AI photo state: it revokes access, turns off network permission, clears the
 * PreferenceHelper preferences, deletes data, then unregisters push. A full delete removes all AI
 * data and the image gallery data. Otherwise only creation records and AI images are deleted, and
 * their results are only logged, so a failure does not stop the remaining steps.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import com.miui.gallery.preference.PreferenceHelper
import com.miui.gallery.push.PushManager
import com.miui.gallery.util.AiPhotoPreferences
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.AiPhotoApp

abstract class DeleteDataUtils {
    companion object {
        fun deleteAIData(isFullDelete: Boolean) {
            AiGalleryUtil.deleteAccess()
            AiPhotoPreferences.CTA.setCanConnectNetwork(false);
            PreferenceHelper.getPreferences().edit().clear().apply()
            // 全量删除时清除所有AI数据，否则只删除创造记录和AI图片
            if (isFullDelete) {
                AiImageDBHelper.forceDeleteAllAIData()
                RecoverDataUtils.deleteImageGalleryData(AiPhotoApp.sGetAndroidContext())
            } else {
                DefaultLogger.w("DeleteDataUtils", "deleteData: delete account, delete all records result is ${AiImageDBHelper.deleteAllCreationRecord()}")
                DefaultLogger.w("DeleteDataUtils", "deleteData: delete account, remove all images result is ${AiImageDBHelper.deleteAllAiImage()}")
            }
            PushManager.unRegister()
        }
    }
}

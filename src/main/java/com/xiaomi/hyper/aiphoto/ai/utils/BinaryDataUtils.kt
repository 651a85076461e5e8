package com.xiaomi.hyper.aiphoto.ai.utils

import android.content.ContentValues
import android.content.Context
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.ai.bean.CreationRecord
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiCreationList
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiCreationPreViewViewModel
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiCreationResult
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Theme
import com.xiaomi.hyper.aiphoto.cloud.AsyncResult
import com.xiaomi.hyper.aiphoto.dao.GalleryEntityManager
import com.xiaomi.hyper.aiphoto.util.GsonUtils

/**
 * Stores a picture that AiOpenApiUtils made: saves it among the creation files and records it in
 * slot fileNo of its creation's record. Runs on a background thread.
 */
object BinaryDataUtils {
    private const val TAG = "BinaryDataUtils"

    /**
     * @param requestResult mData is the picture as base64 text
     * @param paramTag 4 when all four slots are made again one after another (the slots after
     * fileNo are still coming), 1 when only slot fileNo is made again
     */
    @JvmStatic
    fun handleSuccess(requestResult: AsyncResult<*>, theme: Theme, paramTag: Int, fileNo: Int,
                      requestId: String, context: Context?) {
        val base64 = requestResult.mData as? String ?: return
        val picture = AiGalleryUtil.imageBase64ToCreationResult(listOf(base64)).firstOrNull()
        val state = picture?.state ?: AiCreationPreViewViewModel.STATE_FAILED
        val results = (AiCreateQueryManager.queryCreationImage(requestId)?.imageInfo
            ?: AiCreateQueryManager.createDefaultToAiCreationResult(
                AiCreationPreViewViewModel.STATE_LOADING, AiCreateQueryManager.indexList
            )).toMutableList()
        results.removeAll { it.fileNo == fileNo }
        results.add(AiCreationResult(fileNo, picture?.imageUrl ?: "", false, state))
        if (paramTag == 4) {
            results.filter { it.fileNo > fileNo }.forEach { it.state = AiCreationPreViewViewModel.STATE_LOADING }
        }
        val values = ContentValues()
        values.put("extra", GsonUtils.toJson(AiCreationList(results.sortedBy { it.fileNo })))
        values.put("theme_id", theme.id)
        val count = GalleryEntityManager.getInstance().update(
            CreationRecord::class.java, values, "creation_id = ?", arrayOf(requestId)
        )
        DefaultLogger.d(TAG, "handleSuccess: slot $fileNo of $requestId stored, rows $count")
    }
}

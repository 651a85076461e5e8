/*
 * Loads the creation records stored for one image from the gallery database, turns them into
 * Creation items and publishes them through creationRecord. updateRecord starts the query on the
 * IO dispatcher and, separately, starts polling for records whose status is still 0. Polling
 * registers one RecordObserver per such record with AiCreateQueryManager. When a poll reports
 * ready, the observer queries again and reposts the list, but only if the list currently shown
 * belongs to the same image token.
 */
package com.xiaomi.hyper.aiphoto.ai.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.xiaomi.hyper.aiphoto.ai.bean.CreationRecord
import com.xiaomi.hyper.aiphoto.ai.ext.launch
import com.xiaomi.hyper.aiphoto.ai.utils.AiCreateQueryManager
import com.xiaomi.hyper.aiphoto.ai.utils.CreationObserver
import com.xiaomi.hyper.aiphoto.dao.GalleryEntityManager
import com.xiaomi.hyper.aiphoto.util.GsonUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class AiCreationRecordViewModel : ViewModel() {

    companion object {
        private const val OWNER = "AiPhotoPageViewModel"
    }

    /**
     * Holds null when the query returns null. It is set with postValue so that background threads
     * can update it.
     */
    private val _record = MutableLiveData<List<Creation>?>()
    val creationRecord: LiveData<List<Creation>?> = _record

    /**
     * Each record's position in result becomes the Creation's first argument, so the order follows
     * the query's "_id DESC" sort. A blank extraInfo gives an empty image list; otherwise the
     * parsed imageInfo is sorted by fileNo, so fileNo values 3, 1, 2 come out as 1, 2, 3.
     */
    private fun convertResultToList(image: AiImage, result: List<CreationRecord>): List<Creation> {
        val list = mutableListOf<Creation>()
        for (resultId in result.indices) {
            val aiCreationResultList = if (result[resultId].extraInfo.isBlank()) {
                emptyList()
            } else {
                GsonUtils.safefromJson<AiCreationList>(
                    result[resultId].extraInfo.toString(),
                    AiCreationList::class.java
                ).imageInfo.sortedBy { it.fileNo }
            }
            list.add(
                Creation(
                    resultId,
                    result[resultId].creationId,
                    image,
                    Theme(
                        result[resultId].themeId,
                        result[resultId].themeInfo,
                        result[resultId].themeTag,
                        ""
                    ),
                    result[resultId].themeType,
                    creationImageList = aiCreationResultList
                )
            )
        }
        return list
    }

    private fun queryCreationByImageToken(image: AiImage): MutableList<CreationRecord>? {
        // Quotes in the token are doubled so it stays inside the SQL string literal
        val whereCause = String.format(
            " %s =  '%s' ",
            "image_token",
            image.aiImageToken?.replace("'", "''")
        )
        // Results come back newest first, by descending _id.
        return GalleryEntityManager.getInstance().query(
            CreationRecord::class.java,
            whereCause,
            null,
            "_id DESC",
            null
        )
    }

    private fun pollRecord(image: AiImage) {
        launch({
            withContext(Dispatchers.IO) {
                updateCreatingItems(image)
            }
        })
    }

    /**
     * runBlocking holds the calling IO thread until the async block has started polling for every
     * record with status 0.
     */
    private fun updateCreatingItems(image: AiImage) {
        runBlocking {
            async {
                val result = queryCreationByImageToken(image)
                val creatingResults = result?.filter { item -> item.status == 0 }
                creatingResults?.forEach { creation ->
                    val existSuccessPics =
                        AiCreateQueryManager.convertToAiCreationList(mutableListOf(creation))
                            ?.imageInfo?.any { it.state == AiCreationPreViewViewModel.STATE_SUCCESS }
                            ?: false
                    // If none of the record's images is STATE_SUCCESS yet, INDEX_ALL is requested,
                    // otherwise INDEX_INVALID. Because of the "?: false" above, existSuccessPics
                    // is never null.
                    AiCreateQueryManager.startPolling(
                        creation.creationId,
                        false,
                        Theme(
                            creation.themeId,
                            creation.themeInfo,
                            creation.themeTag,
                            ""
                        ),
                        if (existSuccessPics != true) AiCreateQueryManager.INDEX_ALL else AiCreateQueryManager.INDEX_INVALID,
                        RecordObserver(
                            creation.creationId,
                            OWNER,
                            image
                        )
                    )
                }
            }
        }
    }

    /**
     * onDefault and onCreating ignore their updates; only onReady changes the published list.
     */
    private inner class RecordObserver(
        creationId: String,
        owner: String,
        private val image: AiImage
    ) : CreationObserver(creationId, owner) {
        override fun onDefault(result: List<AiCreationResult>) {
        }

        override fun onCreating(result: Triple<Long, Long, Int>) {
        }

        override fun onReady(result: List<AiCreationResult>) {
            // Nothing is refreshed when the published list is null, empty, or belongs to another
            // image token, so a late poll for an earlier image cannot replace the current image's
            // records.
            _record.value?.let { list ->
                if (list.isNotEmpty() && (list[0].aiImage.aiImageToken == image.aiImageToken)) {
                    // 刷新数据
                    val result = queryCreationByImageToken(image)
                    _record.postValue(result?.let { convertResultToList(image, it) })
                }
            }
        }
    }

    /**
     * The query and the polling are started without waiting for each other, so either may finish
     * first.
     */
    fun updateRecord(image: AiImage) {
        launch({
            withContext(Dispatchers.IO) {
                val result = queryCreationByImageToken(image)
                _record.postValue(result?.let { convertResultToList(image, it) })
            }
        })
        pollRecord(image)
    }

}

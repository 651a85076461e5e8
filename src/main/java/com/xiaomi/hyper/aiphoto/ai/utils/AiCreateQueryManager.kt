/*
 * Polls a remote creation job for each queued creation id, turns each reply into per-slot
 * AiCreationResult lists, stores them on the matching CreationRecord row and notifies the
 * observers registered for that id. startPolling queues an id with its theme, slot number and
 * observer, and starts one IO coroutine if none is running. That coroutine queries the head of the
 * deque every pollIntervalMillis until the deque is empty. dealWithResult picks a result list for
 * each status, merging new images into saved ones with mergeResults, then calls saveStatusToDb,
 * the observers and trackFinish. stopPolling clears all shared maps, the deque and the observers,
 * and cancels the job.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import android.content.ContentValues
import android.util.Base64
import com.miui.gallery.analytics.TrackController
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.ai.bean.CreationRecord
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiCreationList
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiCreationPreViewViewModel
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiCreationResult
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Theme
import com.xiaomi.hyper.aiphoto.cloud.AsyncResult
import com.xiaomi.hyper.aiphoto.dao.GalleryEntityManager
import com.xiaomi.hyper.aiphoto.util.GsonUtils
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AiCreateQueryManager {
    val pollIntervalMillis = 3000
    /**
     * Ids waiting to be polled. Only the head is queried on each tick, and it stays at the head
     * until a final status removes it, so later ids wait behind it.
     */
    private val mCreationIdList = ConcurrentLinkedDeque<String>()
    /**
     * Passed as fileNo when no slot is named; mergeResults then puts the new image into the first
     * slot in indexList that has no successful image.
     */
    val INDEX_INVALID = -1
    /**
     * Passed as fileNo for a full retry; mergeResults then replaces slots by each new result's own
     * fileNo, and tracking reports it as not a single try.
     */
    val INDEX_ALL = -2
    /**
     * The four result slots 0 to 3 used for placeholders and for finding free slots.
     */
    val indexList = arrayListOf<Int>(0, 1, 2, 3)
    private var mThemeList: MutableMap<String, Theme> = ConcurrentHashMap()
    private var mObserverHolder: CreationObserverHolder = CreationObserverHolder()
    /**
     * Slot number per creation id, as given to the first startPolling call for that id while it is
     * still queued.
     */
    private var mIndexMap: MutableMap<String, Int> = ConcurrentHashMap()
    private var mPollingJob: Job? = null
    @Synchronized
    fun startPolling(
        creationId: String,
        beforeRemove: Boolean,
        theme: Theme?,
        fileNo: Int,
        creationObserver: CreationObserver
    ) {
        // With beforeRemove the id moves to the head and is queried on the next tick; otherwise it
        // joins the tail once, and an id already queued keeps its place.
        if (beforeRemove) {
            addToPollingListAndPoll(creationId)
        } else {
            addToPollingList(creationId)
        }
        mObserverHolder.addObserver(creationObserver)
        theme?.let {
            mThemeList[creationId] = theme
        }
        // A later call for an id that is still queued does not change its slot number.
        if (mIndexMap[creationId] == null) {
            mIndexMap[creationId] = fileNo
        }

        // Only one polling coroutine runs at a time; later calls just add to the shared deque and
        // maps that it reads.
        if (mPollingJob == null) {
            mPollingJob = CoroutineScope(Dispatchers.IO).launch {
                // The queue is checked, and the job cleared once it has drained, under the lock
                // startPolling holds, so an id enqueued meanwhile gets this job or a fresh one.
                while (synchronized(this@AiCreateQueryManager) {
                        mCreationIdList.isNotEmpty().also { if (!it) mPollingJob = null }
                    }) {
                    try {
                        val creationId = mCreationIdList.first()
                        val asyncResult: AsyncResult<String> = RequestUtils.queryCreate(creationId)
                        // A non-zero mError leaves the id at the head, so it is queried again
                        // after the delay.
                        if (asyncResult.mError == 0) {
                            val json = JSONObject(asyncResult.mData)
                            val status = json.getString("status")
                            // Only "creating" keeps an id queued after a successful reply: every
                            // status, including unknown ones, makes dealWithResult return true,
                            // and all the others lead to removal of the id, its theme, slot and
                            // observers.
                            if (dealWithResult(
                                    creationId,
                                    mThemeList[creationId],
                                    status,
                                    json,
                                    mObserverHolder,
                                    mIndexMap[creationId]
                                ) && status != "creating"
                            ) {
                                removeFromPollingList(creationId)
                            }
                        }
                    } catch (e: Exception) {
                        DefaultLogger.e(
                            "AiCretionPreViewViewModel",
                            "queryCreate error =>" + e
                        )
                    }

                    // The delay is also where cancellation from stopPolling takes effect.
                    delay(pollIntervalMillis.toLong())
                }
            }
        }
    }

    @Synchronized
    fun stopPolling() {
        // Runs under the same lock as the loop condition, so once the deque is cleared the running
        // loop stops at its next check, even if it is between ticks.
        mThemeList.clear()
        mCreationIdList.clear()
        mObserverHolder.clear()
        mIndexMap.clear()
        mPollingJob?.cancel()
        mPollingJob = null
    }

    private fun addToPollingList(creationId: String) {
        if (mCreationIdList.contains(creationId)) {
            return
        }
        mCreationIdList.addLast(creationId)
    }

    /**
     * Removing first keeps the id from appearing twice in the deque.
     */
    private fun addToPollingListAndPoll(cId: String) {
        if (mCreationIdList.contains(cId)) {
            mCreationIdList.remove(cId)
        }
        mCreationIdList.addFirst(cId)
    }

    private fun removeFromPollingList(creationId: String) {
        mCreationIdList.remove(creationId)
        mThemeList.remove(creationId)
        mObserverHolder.removeObserver(creationId)
        mIndexMap.remove(creationId)
    }

    private fun dealWithResult(
        creationId: String,
        theme: Theme?,
        status: String,
        json: JSONObject,
        observerHolder: CreationObserverHolder?,
        fileNo: Int?
    ): Boolean {
        // Callers always pass the manager's holder, so this return is not reached from the polling
        // loop.
        if (observerHolder == null) return true
        when (status) {
            "ready" -> {
                val success = AiTrackUtils.AI_CREAION_DETAIL_SUCCESS
                // A reply with status "ready" must carry a "result" array; without it getJSONArray
                // throws and the id stays queued.
                val resultArray = json.getJSONArray("result")
                val successList: List<AiCreationResult> =
                    successDataToAiCreationResult(resultArray)
                var res: List<AiCreationResult>
                // Earlier results come from the newest saved record; if there is none, all four
                // slots start as failed placeholders.
                val aiCreationList = queryCreationImage(creationId)
                val aiCreationResults: MutableList<AiCreationResult> =
                    aiCreationList?.imageInfo?.toMutableList() ?: createDefaultToAiCreationResult(
                        AiCreationPreViewViewModel.STATE_FAILED,
                        this.indexList
                    )


                res = mergeResults(
                    aiCreationResults, successList,
                    fileNo ?: INDEX_INVALID,
                    fileNo == INDEX_ALL
                )

                // Status 1 is written together with the merged list and the theme id.
                saveStatusToDb(1, creationId, res, theme?.id)
                // Sorted so observers receive the slots in fileNo order, whatever order mergeResults
                // left them in.
                observerHolder.onReady(creationId, res.sortedBy { it.fileNo })
                if (theme != null) {
                    // isSingleTry is true for any fileNo other than INDEX_ALL, including a missing
                    // one.
                    this.trackFinish(
                        theme, success, successList.size, fileNo != INDEX_ALL
                    )
                }
                return true
            }

            "content review failed" -> {
                // Content review failure marks all four slots as all-failed, whatever slot was
                // asked for.
                val createDefaultToAiCreationResult =
                    createDefaultToAiCreationResult(
                        AiCreationPreViewViewModel.STATE_ALL_FAILED,
                        indexList
                    )


                observerHolder.onDefault(creationId, createDefaultToAiCreationResult)
                // Status 3 is written with the placeholders and without a theme id.
                saveStatusToDb(
                    3,
                    creationId,
                    createDefaultToAiCreationResult,
                    null
                )
                if (theme != null) {
                    val failed = AiTrackUtils.AI_CREAION_DETAIL_FAILED
                    if (fileNo != null && fileNo == INDEX_ALL) {
                        this.trackFinish(theme, failed, 0, false)
                    } else {
                        this.trackFinish(theme, failed, 0, true)
                    }
                }
            }

            "img failed", "create failed" -> {
                val failed = AiTrackUtils.AI_CREAION_DETAIL_FAILED
                var creationResultList: List<AiCreationResult>
                // A failed full retry marks every slot as all-failed; a failed single slot only
                // marks that slot and keeps the other saved results.
                if (fileNo != null && fileNo == INDEX_ALL) {
                    creationResultList =
                        createDefaultToAiCreationResult(
                            AiCreationPreViewViewModel.STATE_ALL_FAILED,
                            indexList
                        )

                } else {
                    var aiCreationResultList: List<AiCreationResult>? =
                        queryCreationImage(
                            creationId
                        )?.imageInfo
                    if (aiCreationResultList == null) {
                        aiCreationResultList =
                            createDefaultToAiCreationResult(
                                AiCreationPreViewViewModel.STATE_ALL_FAILED,
                                indexList
                            )
                    }

                    // mergeResults turns this STATE_ALL_FAILED placeholder into STATE_FAILED and
                    // overwrites its fileNo.
                    creationResultList =
                        mergeResults(
                            aiCreationResultList, mutableListOf(
                                AiCreationResult(
                                    fileNo ?: 0,
                                    "",
                                    false,
                                    AiCreationPreViewViewModel.STATE_ALL_FAILED
                                )
                            ), fileNo ?: INDEX_INVALID, fileNo == INDEX_ALL
                        )

                }
                // Observers get this list in whatever order mergeResults left it, not sorted by
                // fileNo as in the ready case.
                observerHolder.onDefault(creationId, creationResultList)
                // Status 4 is written for both "img failed" and "create failed".
                saveStatusToDb(4, creationId, creationResultList, null)

                if (theme != null) {
                    if (fileNo != null && fileNo == INDEX_ALL) {
                        this.trackFinish(theme, failed, 0, false)
                    } else {
                        this.trackFinish(theme, failed, 0, true)
                    }
                }
            }


            "creating" -> {
                val msg = json.getJSONObject("message")
                // queueCount and waitTime are required and throw if missing; process is optional
                // and falls back to 0.
                val queueCount = msg.getLong("queueCount")
                val waitTime = msg.getLong("waitTime")
                val process = try {
                    msg.getInt("process")
                } catch (_: JSONException) {
                    0
                }
                // Progress is only passed to observers; nothing is written to the database for
                // this status.
                observerHolder.onCreating(
                    creationId,
                    Triple(queueCount, waitTime, process)
                )

                return true
            }


            else -> {}
        }
        return true

    }

    private fun mergeResults(
        actionList: List<AiCreationResult>,
        successList: List<AiCreationResult>,
        fileNo: Int,
        allRetry: Boolean
    ): List<AiCreationResult> {
        // A full retry replaces results by position; otherwise the first result
        // takes the given slot or the first slot without a successful image.
        val res = actionList.toMutableList()
        // For example, with slots 0..3 and one new result whose fileNo is 2, the old slot 2 entry
        // is dropped and the new one is appended at the end.
        if (allRetry) {
            for (i in successList.indices) {
                res.removeIf { it.fileNo == successList[i].fileNo }
                res.add(successList[i])
            }
        } else {
            // indexList order is kept, so for slot 1 as the only success, failedList is {0, 2, 3}
            // and first() gives 0.
            val failedList = this.indexList.subtract(
                actionList.filter { it.state == AiCreationPreViewViewModel.STATE_SUCCESS }
                    .map { it.fileNo }.toSet()
            )
            if (successList.isNotEmpty()) {
                // Only the first new result is used outside a full retry; it is relabelled with
                // the target slot and appended after the old entry for that slot is removed.
                if (fileNo != INDEX_INVALID) {
                    successList[0].fileNo = fileNo
                    res.removeIf { it.fileNo == fileNo }
                    res.add(successList[0])
                } else {
                    // If all four slots already hold successes, the new image is dropped and res
                    // is unchanged apart from the state fix below.
                    if (failedList.isNotEmpty()) {
                        successList[0].fileNo = failedList.first()
                        res.removeIf { it.fileNo == failedList.first() }
                        res.add(successList[0])
                    }
                }
            }
        }

        // Every slot that is not a success ends up STATE_FAILED, which also turns STATE_ALL_FAILED
        // placeholders into STATE_FAILED.
        for (i in res.indices) {
            if (res[i].state != AiCreationPreViewViewModel.STATE_SUCCESS) {
                res[i].state = AiCreationPreViewViewModel.STATE_FAILED
            }
        }

        return res

    }

    private fun saveStatusToDb(
        status: Int,
        creationId: String,
        resultList: List<AiCreationResult>?,
        themeId: String?
    ) {

        val entityManager = GalleryEntityManager.getInstance()
        val creationRecord = ContentValues()
        creationRecord.put("status", status)
        // A null list leaves "extra" untouched, so only status and theme id change.
        resultList?.let {
            val resultInfo = AiCreationList(resultList)
            creationRecord.put("extra", GsonUtils.toJson(resultInfo))

        }
        themeId?.let { creationRecord.put("theme_id", themeId) }
        // Updates every CreationRecord row whose creation_id matches; no row is inserted when none
        // exists.
        entityManager.update(
            CreationRecord::class.java,
            creationRecord, "creation_id =?", arrayOf(creationId)
        )
    }

    /**
     * Returns null when no record exists or the newest record's extraInfo is blank.
     */
    fun queryCreationImage(creationId: String): AiCreationList? {
        val queryCreationFromDb = queryCreationFromDb(creationId)
        return convertToAiCreationList(queryCreationFromDb)
    }

    fun queryCreationFromDb(creationId: String): List<CreationRecord> {
        // Quotes are doubled so the id stays a single SQL string literal
        val selection = String.format(
            " %s =  '%s' ",
            "creation_id",
            creationId.replace("'", "''")
        )
        val entityManager = GalleryEntityManager.getInstance()
        // Newest rows come first by _id, so convertToAiCreationList reads the latest record.
        return entityManager.query(
            CreationRecord::class.java,
            selection, null,
            "_id DESC", null
        )
    }

    fun convertToAiCreationList(
        creationRecords: List<CreationRecord>?
    ): AiCreationList? {
        creationRecords?.let {
            if (creationRecords.isNotEmpty() &&
                creationRecords[0].extraInfo.isNotBlank()
            ) {
                return GsonUtils.safefromJson(
                    creationRecords[0].extraInfo.toString(),
                    AiCreationList::class.java
                )
            }
        }
        return null
    }

    /**
     * use closes the stream even when write throws; the method returns true or throws, never
     * false.
     */
    private fun saveByteArrayToFile(byteArray: ByteArray, outputStream: OutputStream): Boolean {

        outputStream.use { it.write(byteArray) }
        return true
    }


    /**
     * Each result's fileNo is its index in the array, so an entry whose file save returns a null
     * path leaves a gap instead of moving later entries down.
     */
    private fun successDataToAiCreationResult(array: JSONArray): List<AiCreationResult> {
        val list = mutableListOf<AiCreationResult>()
        val count = array.length()

        for (i in 0 until count) {
            val jsonObject = array.getJSONObject(i)
            val encodedImage: String = jsonObject.getString("imageData")
            // NO_WRAP only controls line breaks in the encoded text; the decoded bytes are written
            // out as they are.
            val decodedBytes = Base64.decode(encodedImage, Base64.NO_WRAP);
            val filePath = AiGalleryUtil.savePicToFileInSha1 { out ->
                saveByteArrayToFile(decodedBytes, out)
            }

            filePath?.let {

                list.add(
                    AiCreationResult(
                        i,
                        it,
                        false,
                        AiCreationPreViewViewModel.STATE_SUCCESS
                    )
                )
            }
        }
        return list
    }

    /**
     * Builds one placeholder per index with an empty path and the given state, e.g. indexList
     * gives four entries with fileNo 0 to 3.
     */
    fun createDefaultToAiCreationResult(
        state: Int,
        indexList: Collection<Int>
    ): MutableList<AiCreationResult> {
        val list = mutableListOf<AiCreationResult>()
        for (i in indexList) {

            list.add(AiCreationResult(i, "", false, state))
        }
        return list
    }

    private fun trackFinish(
        theme: Theme,
        status: String,
        count: Int,
        isSingleTry: Boolean
    ) {
        val map: HashMap<String, Any> = HashMap()
        val tip: String
        map["status"] = status
        map["count"] = count
        map["is_single_try"] = isSingleTry
        // A blank scene name is reported under the free-title type at both subject levels and with
        // the other tip string.
        if (theme.sceneName.isBlank()) {
            tip = "1386.11.0.1.35490"
            map["subject_name_level1"] = AiTrackUtils.AI_THEME_TYPE_FREE_TITLE
            map["subject_name_level2"] = AiTrackUtils.AI_THEME_TYPE_FREE_TITLE
        } else {
            tip = "1386.11.0.1.35488"
            map["subject_name_level2"] = theme.sceneName
            map["subject_name_level1"] = theme.themeName
        }
        map["tip"] = tip
        TrackController.trackStats(map)
    }

    /**
     * Keeps observers keyed by creation id; the copy-on-write set lets the polling thread iterate
     * while callers add or remove observers.
     */
    class CreationObserverHolder {
        private var observers: MutableSet<CreationObserver> =
            CopyOnWriteArraySet<CreationObserver>()

        fun addObserver(observer: CreationObserver) {
            // At most one observer is kept per creation id and owner; registering again replaces
            // the older one.
            observers.removeIf { obs ->
                obs.creationId == observer.creationId && obs.owner == observer.owner
            }
            observers.add(observer)
        }

        /**
         * Drops every observer for the id, whatever its owner, once polling for that id ends.
         */
        fun removeObserver(creationId: String) {
            observers.removeIf { obs ->
                obs.creationId == creationId
            }
        }

        fun onReady(creationId: String, item: List<AiCreationResult>) {

            observers.filter { it.creationId == creationId }.forEach { it.onReady(item) }
        }

        fun onCreating(creationId: String, data: Triple<Long, Long, Int>) {

            observers.filter { it.creationId == creationId }
                .forEach { it.onCreating(data) }
        }

        fun onDefault(creationId: String, defaultValue: List<AiCreationResult>) {
            observers.filter { it.creationId == creationId }.forEach { it.onDefault(defaultValue) }
        }

        fun clear() {
            observers.clear()
        }
    }
}

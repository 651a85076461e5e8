/*
 * Fetches pre-made creations from the server for stored AI images and writes them into the local
 * gallery database. handleNoPreWork picks the images, either one by token or every stored image
 * whose folded state is 90. It asks RequestUtils.obtainPreWork for each and converts the response
 * only when its status is "ready". For each image that yields a list, it sets the PersonImage
 * state to 95 and then upserts one CreationRecord per creation, updating by creation_id and
 * inserting when no row matched. queryAvailableImage and queryImage turn PersonImage rows into
 * AiImage objects for that selection.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import android.content.ContentValues
import android.text.TextUtils
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.ai.bean.CreationRecord
import com.xiaomi.hyper.aiphoto.ai.bean.PersonImage
import com.xiaomi.hyper.aiphoto.ai.bean.PreWork
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiCreationList
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiCreationResult
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImage
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Creation
import com.xiaomi.hyper.aiphoto.ai.viewmodel.Theme
import com.xiaomi.hyper.aiphoto.dao.GalleryEntityManager
import com.xiaomi.hyper.aiphoto.util.GsonUtils

object AiPreWorkUtils {
    /**
     * Wraps the list in AiCreationList before serialising it with GsonUtils, so the stored extra
     * is a JSON object rather than a bare array.
     */
    private fun listToJson(list: List<AiCreationResult>): String = GsonUtils.toJson(AiCreationList(list))

    private fun obtainPreWork(token: String, aiImage: AiImage): List<Creation>? {
        // Returns null on a request error (mError not 0), on missing data, and when the pre-work
        // is not ready, so callers cannot tell these cases apart.
        val modelList = RequestUtils.obtainPreWork(token)
        //预制资源直接返回数据
        return if (modelList.mError == 0 && modelList.mData != null) {
            modelList.mData.preWorkToCreation(aiImage)
        } else {
            null
        }
    }

    private fun PreWork.preWorkToCreation(aiImage: AiImage): List<Creation>? {
        // Only "ready" yields a list; "finished", "creating" and any other status give null. A
        // ready result that is empty, or whose items are all theme type 3, gives an empty list
        // rather than null.
        return when (status) {
            "finished" -> {
                null
            }

            "ready" -> {
                val creations = ArrayList<Creation>()
                // Theme type 3 entries are skipped but still advance the index
                result.forEachIndexed { index, item ->
                    if (item.themeType != 3) {
                        // Null or empty title and themeContent become empty strings, and the first
                        // and last Theme arguments are always empty. Items of theme types 1, 3 and
                        // 2 give creations with indices 0 and 2.
                        creations.add(
                            Creation(
                                index,
                                item.requestId, aiImage, Theme(
                                    "",
                                    if (TextUtils.isEmpty(item.title)) "" else item.title,
                                    if (TextUtils.isEmpty(item.themeContent)) "" else item.themeContent,
                                    ""
                                ), 0, AiGalleryUtil.imageBase64ToCreationResult(item.imageData)
                            )
                        )
                    }
                }
                return creations
            }

            "creating" -> {
                null
            }

            else -> {
                null
            }
        }

    }

    /**
     * Any exception from the request, the conversion or the database is caught and logged once and
     * ends the whole loop, so images after the failing one are skipped in that call. A token with
     * no matching row processes nothing.
     */
    fun handleNoPreWork(token: String?) {
        try {
            val loadData = if (token != null) {
                queryImage(token)
            } else {
                // The placeholder that queryAvailableImage appends has status 92, which folds to
                // 92, so this filter always drops it.
                queryAvailableImage().filter {
                    AiImageStatusUtils.dealTrainState(it.status) == 90
                }
            }
            loadData.forEach { data ->
                val preCreate = obtainPreWork(data.aiImageToken, data)
                // An empty but non-null list still moves the image to state 95 while writing no
                // creation records.
                preCreate?.let {
                    GalleryEntityManager.getInstance().apply {
                        update(
                            PersonImage::class.java,
                            ContentValues().apply {
                                put("state", 95)
                            },
                            "image_token =?",
                            arrayOf(data.aiImageToken)
                        )
                    }
                    it.forEach { creation ->
                        GalleryEntityManager.getInstance().apply {
                            // update returns the number of rows changed. A result of 0 means no
                            // CreationRecord with this creation_id exists yet, so one is inserted
                            // with the same creation data plus the image token and a trailing 1.
                            if (update(
                                    CreationRecord::class.java, ContentValues().apply {
                                        put(
                                            "creation_id",
                                            creation.creationId
                                        )
                                        put(
                                            "theme_info",
                                            creation.theme.themeName
                                        )
                                        put(
                                            "theme_tag",
                                            creation.theme.sceneName
                                        )
                                        put(
                                            "type",
                                            0
                                        )
                                        put(
                                            "extra",
                                            listToJson(creation.creationImageList)
                                        )
                                        put(
                                            "theme_id",
                                            creation.theme.id
                                        )
                                    }, "creation_id =?", arrayOf(
                                        creation.creationId
                                    )
                                ) == 0
                            ) {
                                insert(
                                    CreationRecord(
                                        creation.creationId,
                                        data.aiImageToken,
                                        creation.theme.sceneName,
                                        creation.theme.themeName,
                                        0,
                                        listToJson(creation.creationImageList),
                                        creation.theme.id,
                                        1
                                    )
                                )
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            DefaultLogger.e("AiPhotoPageViewModel", "handleNoPreWork error $e${e.stackTraceToString()}")
        }
    }

    fun queryAvailableImage(): List<AiImage> {
        // Rows come newest _id first. Each AiImage id is its position in that list, not the
        // database _id, and a null avatarName or extras becomes an empty string.
        val originImageList: List<PersonImage> = GalleryEntityManager.getInstance().query(
            PersonImage::class.java,
            null,
            null,
            "_id DESC",
            null
        ).toList()
        val peopleImages = ArrayList<AiImage>()
        for (i in originImageList.indices) {
            peopleImages.add(
                AiImage(
                    id = i,
                    name = originImageList[i].imagePeopleName,
                    imageUrl = originImageList[i].avatarName ?: "",
                    status = originImageList[i].status,
                    aiImageToken = originImageList[i].imageToken,
                    isUpdate = AiImageDataWrapUtils.isUpdateImage(originImageList[i].extras ?: "")
                )
            )
        }
        // Always appends one extra entry with status 92 and an empty token, whose id equals the
        // row count. Two stored rows give ids 0 and 1, with 2 for the placeholder; with no rows
        // the list holds only the placeholder.
        peopleImages.add(
            AiImage(
                id = originImageList.size,
                name = "",
                imageUrl = "",
                status = 92,
                aiImageToken = ""
            )
        )
        return peopleImages
    }

    fun queryImage(modelId: String): List<AiImage> {
        val originImageList: List<PersonImage> = GalleryEntityManager.getInstance().query(
            PersonImage::class.java,
            "image_token =?",
            arrayOf(modelId)
        ).toList()
        val peopleImages = ArrayList<AiImage>()
        // Only the first matching row is used and its id is fixed at 1; with no match the result
        // is empty. Unlike queryAvailableImage, avatarName is passed through without a fallback.
        if (originImageList.isNotEmpty()) {
            peopleImages.add(
                AiImage(
                    1,
                    originImageList[0].imagePeopleName,
                    originImageList[0].avatarName,
                    originImageList[0].status,
                    originImageList[0].imageToken,
                    isUpdate = AiImageDataWrapUtils.isUpdateImage(originImageList[0].extras ?: "")
                )
            )
        }
        return peopleImages
    }
}

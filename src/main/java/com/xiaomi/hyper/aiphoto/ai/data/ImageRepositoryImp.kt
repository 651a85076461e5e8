/*
 * Builds the AI image list shown to the user by reading the local store, fetching from the cloud
 * every time and merging both lists before the result is published as LiveData. The merge sorts
 * the local and cloud lists into status-based groups using AiImageStatusUtils. The groups are
 * linked through preImageToken and afterImageToken, which record a redraw from an original image
 * to its successor. The groups are concatenated and then reordered to follow the cloud's order.
 * When a local redraw is confirmed, the merge rewrites that database record from the original
 * token to the new one.
 */
package com.xiaomi.hyper.aiphoto.ai.data

import androidx.lifecycle.LiveData

import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.ai.arch.NetworkBoundResource
import com.xiaomi.hyper.aiphoto.ai.arch.Resource
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageDBHelper
import com.xiaomi.hyper.aiphoto.ai.utils.AiImageStatusUtils
import com.xiaomi.hyper.aiphoto.ai.viewmodel.AiImage

import kotlinx.coroutines.CoroutineScope

class ImageRepositoryImp(
    private val local: ImageLocalDataSource,
    private val cloud: ImageCloudDataSource,
    private val scope: CoroutineScope
) {
    /**
     * Each call builds a new NetworkBoundResource tied to the injected scope, so the caller's
     * scope bounds the work of the local read and the cloud fetch.
     */
    fun queryImages(): LiveData<Resource<List<AiImage>>> {
        return object :
            NetworkBoundResource<List<AiImage>, List<AiImage>>(scope) {
            override fun saveCallResult(item: List<AiImage>) {
                local.save(item)
            }

            /**
             * Returns true whatever the cached list holds, so the cloud is queried on every call.
             */
            override fun shouldFetch(list: List<AiImage>?): Boolean {
                return true
            }

            override fun loadFromDb(): List<AiImage> {
                return local.queryImages()
            }

            override fun loadFromCloud(): List<AiImage> {
                return cloud.queryImages()
            }

            /**
             * An empty cloud list is reported as invalid, so mergeImages only ever runs with at
             * least one cloud image.
             */
            override fun isResponseValid(response: List<AiImage>): Boolean {
                return response.isNotEmpty()
            }

            override fun processResponse(response: List<AiImage>): List<AiImage> {
                // The local list is re-read at response time instead of reusing the earlier load,
                // so the merge sees records written in the meantime.
                val localImages = loadFromDb()
                return mergeImages(localImages, response)
            }

        }.asLiveData()
    }

    /**
     * Each group is filtered independently from the two full lists. For example, with cloud items
     * A and B, where B has preImageToken A, reCreateMap is {A: B}. A becomes a reCreateInCloud
     * entry with afterImageToken B, and B is kept out of normalList because it is a value in
     * cloudReCreateIds.
     */
    private fun mergeImages(localImages: List<AiImage>, cloudImages: List<AiImage>): List<AiImage> {
        val mergedImages = ArrayList<AiImage>()
        val cloudIds = cloudImages.map {
            it.aiImageToken
        }
        val localIds = localImages.map {
            it.aiImageToken
        }
        DefaultLogger.d(TAG, "merge start ==> cloud original list $cloudIds")
        DefaultLogger.d(TAG, "merge start ==> local original list $localIds")
        //本地处于重新创建状态的，都当成本地状态处理
        val recreateButNoUploadFile =
            localImages.filter {
                AiImageStatusUtils.isInLocalReCreate(it.status)
            }

        //云端有重绘记录的：preImageToken -> aiImageToken
        val reCreateMap =
            cloudImages.filter {
                it.preImageToken.isNotEmpty()
            }.associate {
                // associate keeps the last pair, so if two cloud items share a preImageToken, only
                // the later one's token is recorded.
                it.preImageToken to it.aiImageToken
            }
        val reCreateInCloud =
            cloudImages.filter { cloud -> reCreateMap.keys.contains(cloud.aiImageToken) }
                .map { cloud ->
                    val afterImageToken = reCreateMap[cloud.aiImageToken] ?: ""
                    // The original image keeps its own token and carries the successor token in
                    // afterImageToken.
                    cloud.copy(isInCloud = true, afterImageToken = afterImageToken)
                }
        //本地创建失败且云端没有返回的，查询训练状态
        val createFail = localImages.filter { local ->
            !cloudIds.contains(local.aiImageToken) &&
                    AiImageStatusUtils.isInLocalCreatingFail(local.status)
        }.map {
            // Makes one queryTrainState call for each failed local image that the cloud did not
            // return.
            it.copy(trainState = cloud.queryTrainState(it.aiImageToken))
        }
        //本地“重绘完成”的数据，直接用本地图
        //afterImageToken作为新的aiImageToken返回
        val reCreateFinish = localImages.filter { local ->
            local.afterImageToken.isNotEmpty() &&
                    reCreateMap[local.aiImageToken] == local.afterImageToken &&
                    isReCreateValid(cloudImages, local)
        }.map { local ->
            local.copy(aiImageToken = local.afterImageToken, isInCloud = false, afterImageToken = "")
        }

        //本地有afterImageToken，但云端没有对应的重绘记录，视为重绘失败
        val reCreateFail = localImages.filter { local ->
            local.afterImageToken.isNotEmpty() && !reCreateMap.keys.contains(local.aiImageToken)
        }.map {
            it.copy(isInCloud = false, afterImageToken = "")
        }

        // These are the successor tokens, because reCreateFinish has already swapped
        // afterImageToken into aiImageToken.
        val localSucceedIds = reCreateFinish.map { it.aiImageToken }
        val cloudReCreateIds = reCreateInCloud.associate {
            it.aiImageToken to it.afterImageToken
        }
        //正常的，云端返回原图，成功、失败，用云端的数据 or 100%
        val normalList =
            cloudImages.filter {
                // A cloud image counts as normal only if it is not a finished local redraw, is on
                // neither side of a cloud redraw pair, and is not waiting for review or upload or
                // being first created from a person album.
                !localSucceedIds.contains(it.aiImageToken) &&
                        !cloudReCreateIds.keys.contains(it.aiImageToken) &&
                        !cloudReCreateIds.values.contains(it.aiImageToken) &&
                        !AiImageStatusUtils.isInCloudReviewOrWaitUpload(it.status) &&
                        !isFirstCreateFromPersonAlbum(it, localIds)
            }.map {
                it.copy(isInCloud = false, afterImageToken = "")
            }
        //云端处于审核中或等待上传、本地也存在的首次创建，用本地图
        val createInCloudButNoReview =
            cloudImages.filter {
                localIds.contains(it.aiImageToken) &&
                        AiImageStatusUtils.isInCloudReviewOrWaitUpload(it.status) &&
                        it.preImageToken.isEmpty()

            }.map { cloud ->
                val local = localImages.first {
                    // This lookup always matches, because the filter above required localIds to
                    // contain this token.
                    it.aiImageToken == cloud.aiImageToken
                }
                cloud.copy(
                    imageUrl = local.imageUrl
                )
            }
        //从人物相册首次创建、云端正在创建中的，用本地图
        val createInCloudFromPersonALbum =
            cloudImages.filter {
                isFirstCreateFromPersonAlbum(it, localIds)
            }.map { cloud ->
                val local = localImages.first {
                    cloud.aiImageToken == it.aiImageToken
                }
                cloud.copy(
                    imageUrl = local.imageUrl
                )
            }

        // The order in which groups are added only decides ties, since the list is re-sorted by
        // cloud position below.
        if (normalList.isNotEmpty()) {
            mergedImages.addAll(normalList)
            DefaultLogger.d(TAG, "normal list ${normalList.map { it.aiImageToken }}")
        }
        if (recreateButNoUploadFile.isNotEmpty()) {
            mergedImages.addAll(recreateButNoUploadFile)
            DefaultLogger.d(TAG, "recreateButNoUploadFile list $recreateButNoUploadFile")
        }
        if (reCreateInCloud.isNotEmpty()) {
            mergedImages.addAll(reCreateInCloud)
            DefaultLogger.d(TAG, "reCreateInCloud list $reCreateInCloud")
        }
        if (createFail.isNotEmpty()) {
            mergedImages.addAll(createFail)
            DefaultLogger.d(TAG, "createFail list $createFail")
        }
        if (reCreateFinish.isNotEmpty()) {
            mergedImages.addAll(reCreateFinish)
            DefaultLogger.d(TAG, "reCreateFinish list $reCreateFinish")
            reCreateFinish.forEach {
                // Recovers the original token from reCreateMap so the database record can be moved
                // from the original token to the successor token.
                val preToken = findKeyByValue(reCreateMap, it.aiImageToken)
                AiImageDBHelper.updateRecordByImage(preToken!!, it.aiImageToken)
            }
        }
        if (reCreateFail.isNotEmpty()) {
            // An original that the cloud still lists normally is already in, from the normal list.
            mergedImages.addAll(reCreateFail.filter { fail -> normalList.none { it.aiImageToken == fail.aiImageToken } })
            DefaultLogger.d(TAG, "reCreateFail list $reCreateFail")
        }
        if (createInCloudButNoReview.isNotEmpty()) {
            mergedImages.addAll(createInCloudButNoReview)
            DefaultLogger.d(TAG, "createInLocalButNoReview list $createInCloudButNoReview")
        }
        if (createInCloudFromPersonALbum.isNotEmpty()) {
            mergedImages.addAll(createInCloudFromPersonALbum)
            DefaultLogger.d(TAG, "createFromPersonALbum list $createInCloudFromPersonALbum")
        }
        //按照云端返回顺序
        val cloudToken = cloudIds.withIndex().associate { it.value to it.index }
        // Tokens the cloud did not return, such as failed local creations, get a null key, and
        // sortBy puts nulls first. Because the sort is stable, those items keep the order in which
        // their groups were added.
        mergedImages.sortBy { image -> cloudToken[image.aiImageToken] }
        val endIds = mergedImages.map { it.aiImageToken }
        DefaultLogger.d(TAG, "merge end ==> merge result $endIds")
        return mergedImages
    }

    private fun findKeyByValue(map: Map<String, String>, value: String): String? {
        // If several originals map to the same successor, the first entry in the map's insertion
        // order wins. The result is null when no entry matches.
        return map.entries.firstOrNull { (_, v) -> v == value }?.key
    }

    companion object {
        private const val TAG = "ImageRepositoryImp"
    }

    private fun isReCreateValid(cloudImages: List<AiImage>, local: AiImage): Boolean {
        // A finished local redraw is accepted only when the cloud already lists the successor
        // image with a status that isCreatable accepts. If the cloud does not list it, the method
        // returns false.
        val afterImage = cloudImages.firstOrNull {
            it.aiImageToken == local.afterImageToken
        }
        return if (afterImage != null) {
            AiImageStatusUtils.isCreatable(afterImage.status)
        } else {
            false
        }
    }

    /**
     * Matches a first creation from a person album: the cloud is still creating it, a local copy
     * exists, a personId is set and there is no predecessor token.
     */
    private fun isFirstCreateFromPersonAlbum(it: AiImage, localIds: List<String>) =
        AiImageStatusUtils.isInCloudCreating(it.status) &&
                localIds.contains(it.aiImageToken) &&
                it.personId.isNotEmpty() &&
                it.preImageToken.isEmpty()
}

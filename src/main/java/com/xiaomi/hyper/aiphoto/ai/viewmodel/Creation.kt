/*
 * Groups a creation's index, id, AiImage, chosen Theme, type and result images.
 */
package com.xiaomi.hyper.aiphoto.ai.viewmodel

data class Creation(
    val index: Int,
    val creationId: String,
    val aiImage: AiImage,
    val theme: Theme,
    val type: Int,
    val creationImageList: List<AiCreationResult>
)

/*
 * A Gson-mapped model record. @Keep stops shrinking from renaming it, and preModelId is read from
 * the JSON key oldTrainId rather than from its field name.
 */
package com.xiaomi.hyper.aiphoto.ai.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AiImageModel(
    @SerializedName("modelId") val modelId: String,
    @SerializedName("status") val status: Int,
    @SerializedName("modelName") val modelName: String,
    @SerializedName("image") val image: String?,
    @SerializedName("personId") val personId: String?,
    @SerializedName("oldTrainId") val preModelId: String?,
)

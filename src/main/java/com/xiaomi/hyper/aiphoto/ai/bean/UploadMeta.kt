/*
 * Upload descriptor naming the algorithm, key and training id, plus nested options, each read from
 * the JSON key of the same name.
 */
package com.xiaomi.hyper.aiphoto.ai.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class UploadMeta(
    @SerializedName("algorithm")
    val algorithm: String,
    @SerializedName("key")
    val key: String,
    @SerializedName("trainId")
    val trainId: String,
    @SerializedName("options")
    val options: Options
)

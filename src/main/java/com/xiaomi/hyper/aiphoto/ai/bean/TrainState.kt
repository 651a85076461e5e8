/*
 * Status snapshot of a training job, where Gson reads each field from the JSON key given in
 * SerializedName.
 */
package com.xiaomi.hyper.aiphoto.ai.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class TrainState(
    @SerializedName("status")
    val status: Int,
    @SerializedName("queueCount")
    var queueCount: Int?,
    @SerializedName("progress")
    var progress: Int?,
    @SerializedName("retry")
    var retry: Int?,
    @SerializedName("remainedTime")
    var remainedTime: Int?,
    @SerializedName("modelId")
    var modelId: String? = ""
)

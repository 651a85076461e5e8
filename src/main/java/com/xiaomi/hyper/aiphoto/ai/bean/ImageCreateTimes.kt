/*
 * Gson-mapped quota reply holding maxTimes and availableTimes counts plus a nullable, reassignable
 * content string.
 */
package com.xiaomi.hyper.aiphoto.ai.bean

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class ImageCreateTimes(
    @SerializedName("maxTimes")
    val maxTimes: Int,
    @SerializedName("availableTimes")
    val availableTimes: Int,
    @SerializedName("content")
    var content: String?
)

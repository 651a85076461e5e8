/*
 * Gson-mapped reply to a delete request: result text, retriable flag, integer code, description
 * and a ts value, each bound to its JSON key.
 */
package com.xiaomi.hyper.aiphoto.ai.bean

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class DeleteImage(
    @SerializedName("result")
    val result: String = "",
    @SerializedName("retriable")
    val retriable: Boolean = false,
    @SerializedName("code")
    val code: Int,
    @SerializedName("description")
    val description: String = "",
    @SerializedName("ts")
    val ts: Long = 0
)

/*
 * Gson-mapped wrapper holding a single string under the JSON key iv.
 */
package com.xiaomi.hyper.aiphoto.ai.bean

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class Options(
    @SerializedName("iv")
    val iv: String
)

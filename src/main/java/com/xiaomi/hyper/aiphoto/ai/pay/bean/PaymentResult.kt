/*
 * Gson-mapped payment outcome: an error code string, plus order fee and payment time as longs.
 */
package com.xiaomi.hyper.aiphoto.ai.pay.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PaymentResult(
    @SerializedName("errCode")
    val errCode: String,
    @SerializedName("orderFee")
    val orderFee: Long,
    @SerializedName("payTime")
    val payTime: Long
)

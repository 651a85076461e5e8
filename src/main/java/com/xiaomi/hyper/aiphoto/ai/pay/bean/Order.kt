/*
 * Gson model of one page of orders: the total count and a records list that may be null.
 */
package com.xiaomi.hyper.aiphoto.ai.pay.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Order(
    @SerializedName("total")
    val total: Int,
    @SerializedName("records")
    val records: List<OrderItem>?
)

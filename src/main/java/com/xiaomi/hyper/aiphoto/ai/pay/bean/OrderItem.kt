/*
 * Gson model of one row in the order list. The JSON field rightStatus is read into orderStatus,
 * the code the pay helpers turn into a label and colour.
 */
package com.xiaomi.hyper.aiphoto.ai.pay.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class OrderItem(
    @SerializedName("channelId")
    val channelId: String,
    @SerializedName("userId")
    val userId: String,
    @SerializedName("skuId")
    val skuId: String,
    @SerializedName("orderFee")
    val orderFee: Long,
    @SerializedName("createTime")
    val createTime: Long,
    @SerializedName("orderDesc")
    val orderDesc: String,
    @SerializedName("showPrice")
    val showPrice: String,
    @SerializedName("rightStatus")
    val orderStatus: Int
) : TypeItem()

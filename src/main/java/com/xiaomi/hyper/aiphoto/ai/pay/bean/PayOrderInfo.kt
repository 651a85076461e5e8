/*
 * Gson model of a created payment order with its fee, sender signature and notify details. The
 * JSON key orderFee is stored in orderFree. rightId has no serialized name and is a nullable var,
 * so it can be changed after the object is built.
 */
package com.xiaomi.hyper.aiphoto.ai.pay.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PayOrderInfo(
    @SerializedName("orderId")
    val orderId: String,
    @SerializedName("orderFee")
    val orderFree: Long,
    @SerializedName("createTime")
    val createTime: Long,
    @SerializedName("sender")
    val sender: String,
    @SerializedName("isSplitOrder")
    val isSplitOrder: Boolean,
    @SerializedName("senderSign")
    val senderSign: String,
    @SerializedName("notifyUrl")
    val notifyUrl: String,
    @SerializedName("orderDesc")
    val orderDesc: String,
    @SerializedName("msgId")
    val msgId: String,
    @SerializedName("xiaomiId")
    val xiaomiId: String,
    var rightId: String? = ""
)

/*
 * Gson-mapped purchasable product entry. The id and name strings are nullable with empty defaults,
 * while both prices and showPrice must be passed when constructing it in Kotlin.
 */
package com.xiaomi.hyper.aiphoto.ai.pay.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ProductBean(
    @SerializedName("channelId")
    val channelId: String? = "",
    @SerializedName("skuId")
    val skuId: String? = "",
    @SerializedName("skuName")
    val skuName: String? = "", //商品名称
    @SerializedName("rightId")
    val rightId: String? = "",
    @SerializedName("linePrice")
    val linePrice: Long, //商品划线价
    @SerializedName("discountPrice")
    val discountPrice: Long, //商品划线后价格
    @SerializedName("showPrice")
    val showPrice: String,
)

package com.xiaomi.hyper.aiphoto.ai.pay.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

//权益数据
@Keep
data class RightInfo(
    @SerializedName("couponId")
    val couponId: String?,
    @SerializedName("rightId")
    val rightId: String?,
)

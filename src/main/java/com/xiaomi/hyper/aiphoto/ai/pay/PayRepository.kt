/*
 * Runs each payment request helper call on the IO dispatcher for coroutine callers, selecting the
 * AI avatar product and reducing a payment check to a boolean.
 */
package com.xiaomi.hyper.aiphoto.ai.pay

import android.text.TextUtils
import com.xiaomi.hyper.aiphoto.ai.pay.bean.ProductBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PayRepository {

    suspend fun queryOrderList(startIndex: Int) = withContext(Dispatchers.IO) {
        PayRequestUtils.queryOrderList(startIndex)
    }

    suspend fun queryAiImageProduct() = withContext(Dispatchers.IO) {
        // A null product list yields null; otherwise the first product whose channelId equals
        // "AI_AVATAR" is returned, or null if none matches.
        val productList = PayRequestUtils.queryProduct() ?: return@withContext null
        for (productBean: ProductBean in productList) {
            if (TextUtils.equals("AI_AVATAR", productBean.channelId)) {
                return@withContext productBean
            }
        }
        return@withContext null
    }

    suspend fun payResultIsSuccess(orderId: String) = withContext(Dispatchers.IO) {
        val orderResultBean = PayRequestUtils.checkPaymentResult(orderId)
        // A null result or any errCode other than "200" counts as not paid.
        TextUtils.equals(orderResultBean?.errCode, "200")
    }

    suspend fun hasAiImageRight(rightId: String) = withContext(Dispatchers.IO) {
        PayRequestUtils.queryRight(rightId)
    }

    suspend fun getPayOrderInfo(productBean: ProductBean) = withContext(Dispatchers.IO) {
        PayRequestUtils.submitProduct(productBean)
    }

}

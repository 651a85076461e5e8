/*
 * Wraps five POST endpoints of the avatar purchase backend: buying a product, listing orders,
 * checking one payment, listing products and listing rights. Every function runs the same chain:
 * check network consent, get the signed-in account and its "miuisec_pay" token, add channel and
 * user fields to a JSON body, send it with miId, oaid and timestamp query pairs through
 * CloudUtils.postToXiaomi, then parse the response's "data" field with GsonUtils. A failing step
 * sets a negative errCode and skips the rest, and a closing log line records that code with the
 * result. Each function returns what it parsed directly, so its caller waits for the request.
 */
package com.xiaomi.hyper.aiphoto.ai.pay

import android.util.Log
import com.google.common.reflect.TypeToken
import com.miui.gallery.util.AccountHelper
import com.miui.gallery.util.AiPhotoPreferences.CTA
import com.miui.gallery.util.StaticContext
import com.miui.gallery.util.logger.DefaultLogger
import com.miui.gallery.util.logger.logw
import com.xiaomi.hyper.aiphoto.AiPhotoApp
import com.xiaomi.hyper.aiphoto.ai.pay.bean.Order
import com.xiaomi.hyper.aiphoto.ai.pay.bean.PayOrderInfo
import com.xiaomi.hyper.aiphoto.ai.pay.bean.PaymentResult
import com.xiaomi.hyper.aiphoto.ai.pay.bean.ProductBean
import com.xiaomi.hyper.aiphoto.ai.pay.bean.RightInfo
import com.xiaomi.hyper.aiphoto.ai.utils.append
import com.xiaomi.hyper.aiphoto.ai.utils.createNameValuePairParams
import com.xiaomi.hyper.aiphoto.cloud.CloudUtils
import com.xiaomi.hyper.aiphoto.util.GsonUtils
import com.xiaomi.hyper.aiphoto.util.IdentifierManager
import org.json.JSONObject

/**
 * Being abstract, it cannot be instantiated directly; its functions are called on the companion,
 * as in PayRequestUtils.queryProduct().
 */
abstract class PayRequestUtils {

    companion object {
        /**
         * Evaluated once, when the companion is first initialized, so changing the preview-staging
         * setting afterwards does not switch hosts for the running process.
         */
        private val BASE_HOST: String = if (CloudUtils.isUsePreviewStaging()) {
            "https://preview-avatar.service.example"
        } else {
            "https://avatar.service.example"
        }

        /**
         * 购买商品
         */
        fun submitProduct(productBean: ProductBean): PayOrderInfo? {
            // errCode starts at -1 and is overwritten by the step that decides the outcome: -11
            // when network use is not allowed, -4 without an account name, -3 without a token, -6
            // for a null response, -104 for any exception, otherwise the server's own errCode.
            // Here it only reaches the log; the caller gets just the parsed order info or null.
            var errCode = -1
            var result: PayOrderInfo? = null
            // orderFee takes the discounted price, not a list price, and createTime is read when
            // the body is built, separately from the timestamp query pair added later.
            val params = JSONObject().apply {
                put("skuId", productBean.skuId)
                put("orderFee", productBean.discountPrice)
                put("createTime", System.currentTimeMillis())
                put("orderDesc", productBean.skuName)
            }
            // When consent is missing, no account lookup or request happens and result stays null.
            if (!CTA.canConnectNetwork()) {
                errCode = -11
            } else {
                try {
                    val application = AiPhotoApp.sGetAndroidContext()
                    val account = AccountHelper.getXiaomiAccount(application)
                    val name = account?.name
                    // A missing account and an account without a name are treated alike, both
                    // giving -4.
                    if (name == null) {
                        errCode = -4
                    } else {
                        // All five functions ask for a token with the same "miuisec_pay" scope; a
                        // null token ends the call with -3 before any request.
                        val aiPhotoToken = CloudUtils.getExtToken(application, account, "miuisec_pay")
                        if (aiPhotoToken == null) {
                            errCode = -3
                        } else {
                            // The body is completed only on this path, after the account is known;
                            // userId repeats the account name that is also sent as the miId query
                            // pair.
                            val oaid = IdentifierManager.getDeviceID(StaticContext.sGetAndroidContext())
                            params.put("channelId", "AI_AVATAR")
                            params.put("userId", account.name)
                            DefaultLogger.d("PayRequestUtils", "postRequest\uFF1Aparams is $params")
                            val url = "$BASE_HOST/api/cert/submit"
                            // These pairs travel beside the JSON body; the timestamp is read again
                            // here, so it can differ by a few milliseconds from createTime in the
                            // body.
                            val requestParams = createNameValuePairParams()
                                .append("miId", name)
                                .append("oaid", oaid.toString())
                                .append("timestamp", System.currentTimeMillis().toString())
                            // The same token is passed in two argument positions, and the numeric
                            // and boolean arguments are identical in all five functions.
                            val postRequestResult = CloudUtils.postToXiaomi(
                                url,
                                requestParams,
                                params,
                                account,
                                aiPhotoToken,
                                0,
                                false,
                                0,
                                aiPhotoToken
                            )
                            "postRequestResult is $postRequestResult".logw("PayRequestUtils")
                            // A null response gives -6; a non-null one is parsed even when its
                            // errCode reports failure, so result can be non-null alongside a
                            // server error code.
                            if (postRequestResult == null) {
                                errCode = -6
                            } else {
                                // optInt yields 0 when the field is missing, so an absent errCode
                                // is logged as 0 rather than -1.
                                errCode = postRequestResult.optInt("errCode")
                                val jsonStr = postRequestResult.optString("data")
                                // Only the "data" field is mapped onto PayOrderInfo; nothing else
                                // in the response besides errCode is read.
                                result = GsonUtils.fromJson(jsonStr, PayOrderInfo::class.java)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Parsing failures land here too, leaving result null because it is assigned
                    // only after fromJson returns.
                    Log.e("PayRequestUtils", "postRequest: path /api/cert/submit request exception $e")
                    errCode = -104
                }
            }
            // Callers see only the parsed object or null; the error code itself appears only in
            // this log.
            DefaultLogger.w("PayRequestUtils", "submitProduct: result is $result\uFF0Ccode is $errCode")
            return result
        }

        /**
         * 查询订单列表
         */
        fun queryOrderList(startIndex: Int): Order? {
            // Logged before anything else, so the page start and host are recorded even when the
            // call fails early.
            DefaultLogger.w("PayRequestUtils", "queryOrderList: page is $startIndex,base host is $BASE_HOST")
            var errCode = -1
            var result: Order? = null
            // startIndex is sent as given, with no range check here.
            val params = JSONObject().apply {
                put("startIndex", startIndex)
            }
            if (!CTA.canConnectNetwork()) {
                errCode = -11
            } else {
                try {
                    val application = AiPhotoApp.sGetAndroidContext()
                    val account = AccountHelper.getXiaomiAccount(application)
                    val name = account?.name
                    if (name == null) {
                        errCode = -4
                    } else {
                        val aiPhotoToken = CloudUtils.getExtToken(application, account, "miuisec_pay")
                        if (aiPhotoToken == null) {
                            errCode = -3
                        } else {
                            val oaid = IdentifierManager.getDeviceID(StaticContext.sGetAndroidContext())
                            params.put("channelId", "AI_AVATAR")
                            params.put("userId", account.name)
                            DefaultLogger.d("PayRequestUtils", "postRequest\uFF1Aparams is $params")
                            // Same flow as submitProduct, differing only in the body, the path and
                            // the target type Order.
                            val url = "$BASE_HOST/api/cert/query/orderList"
                            val requestParams = createNameValuePairParams()
                                .append("miId", name)
                                .append("oaid", oaid.toString())
                                .append("timestamp", System.currentTimeMillis().toString())
                            val postRequestResult = CloudUtils.postToXiaomi(
                                url,
                                requestParams,
                                params,
                                account,
                                aiPhotoToken,
                                0,
                                false,
                                0,
                                aiPhotoToken
                            )
                            "postRequestResult is $postRequestResult".logw("PayRequestUtils")
                            if (postRequestResult == null) {
                                errCode = -6
                            } else {
                                errCode = postRequestResult.optInt("errCode")
                                val jsonStr = postRequestResult.optString("data")
                                // Order is parsed from "data" just as in submitProduct, including
                                // when errCode signals an error.
                                result = GsonUtils.fromJson(jsonStr, Order::class.java)
                            }
                        }
                    }
                } catch (e: java.lang.Exception) {
                    Log.e("PayRequestUtils", "postRequest: path /api/cert/query/orderList request exception $e")
                    errCode = -104
                }
            }
            DefaultLogger.w("PayRequestUtils", "queryOrderList: result is $result\uFF0Ccode is $errCode")
            return result
        }


        /**
         * 查询订单支付结果
         */
        fun checkPaymentResult(orderId: String): PaymentResult? {
            var errCode = -1
            var result: PaymentResult? = null
            // The body carries the orderId plus the channel and user fields added later; no check
            // is made that orderId is non-empty.
            val params = JSONObject().apply {
                put("orderId", orderId)
            }
            if (!CTA.canConnectNetwork()) {
                errCode = -11
            } else {
                try {
                    val application = AiPhotoApp.sGetAndroidContext()
                    val account = AccountHelper.getXiaomiAccount(application)
                    val name = account?.name
                    if (name == null) {
                        errCode = -4
                    } else {
                        val aiPhotoToken = CloudUtils.getExtToken(application, account, "miuisec_pay")
                        if (aiPhotoToken == null) {
                            errCode = -3
                        } else {
                            val oaid = IdentifierManager.getDeviceID(StaticContext.sGetAndroidContext())
                            params.put("channelId", "AI_AVATAR")
                            params.put("userId", account.name)
                            DefaultLogger.d("PayRequestUtils", "postRequest\uFF1Aparams is $params")
                            // Asks about a single order, so the result is one PaymentResult
                            // object, not a list.
                            val url = "$BASE_HOST/api/cert/query/check"
                            val requestParams = createNameValuePairParams()
                                .append("miId", name)
                                .append("oaid", oaid.toString())
                                .append("timestamp", System.currentTimeMillis().toString())
                            val postRequestResult = CloudUtils.postToXiaomi(
                                url,
                                requestParams,
                                params,
                                account,
                                aiPhotoToken,
                                0,
                                false,
                                0,
                                aiPhotoToken
                            )
                            "postRequestResult is $postRequestResult".logw("PayRequestUtils")
                            if (postRequestResult == null) {
                                errCode = -6
                            } else {
                                errCode = postRequestResult.optInt("errCode")
                                val jsonStr = postRequestResult.optString("data")
                                // As elsewhere, a server error code does not stop this parse;
                                // check the result's own fields before trusting it.
                                result = GsonUtils.fromJson(jsonStr, PaymentResult::class.java)
                            }
                        }
                    }
                } catch (e: java.lang.Exception) {
                    Log.e("PayRequestUtils", "postRequest: path /api/cert/query/check request exception $e")
                    errCode = -104
                }
            }
            DefaultLogger.w("PayRequestUtils", "checkPaymentResult: result is $result\uFF0Ccode is $errCode")
            return result
        }


        /**
         * 查询商品列表
         */
        fun queryProduct(): List<ProductBean>? {
            // Null and an empty list mean different things here: null means nothing was parsed,
            // empty means the data held no products.
            var errCode = -1
            var result: List<ProductBean>? = null
            // The body has no product filter; it holds only channelId and userId once they are
            // added.
            val params = JSONObject()
            // The anonymous TypeToken subclass keeps List<ProductBean> as the full generic type at
            // runtime, so Gson builds ProductBean elements instead of generic maps.
            val productListType = object : TypeToken<List<ProductBean>>() {}.type
            if (!CTA.canConnectNetwork()) {
                errCode = -11
            } else {
                try {
                    val application = AiPhotoApp.sGetAndroidContext()
                    val account = AccountHelper.getXiaomiAccount(application)
                    val name = account?.name
                    if (name == null) {
                        errCode = -4
                    } else {
                        val aiPhotoToken = CloudUtils.getExtToken(application, account, "miuisec_pay")
                        if (aiPhotoToken == null) {
                            errCode = -3
                        } else {
                            val oaid = IdentifierManager.getDeviceID(StaticContext.sGetAndroidContext())
                            params.put("channelId", "AI_AVATAR")
                            params.put("userId", account.name)
                            DefaultLogger.d("PayRequestUtils", "postRequest\uFF1Aparams is $params")
                            val url = "$BASE_HOST/api/cert/sku/queryList"
                            val requestParams = createNameValuePairParams()
                                .append("miId", name)
                                .append("oaid", oaid.toString())
                                .append("timestamp", System.currentTimeMillis().toString())
                            val postRequestResult = CloudUtils.postToXiaomi(
                                url,
                                requestParams,
                                params,
                                account,
                                aiPhotoToken,
                                0,
                                false,
                                0,
                                aiPhotoToken
                            )
                            "postRequestResult is $postRequestResult".logw("PayRequestUtils")
                            if (postRequestResult == null) {
                                errCode = -6
                            } else {
                                errCode = postRequestResult.optInt("errCode")
                                val jsonStr = postRequestResult.optString("data")
                                result = if (productListType != null) {
                                    GsonUtils.fromJson(jsonStr, productListType)
                                } else {
                                    GsonUtils.fromJson(jsonStr, List::class.java) as List<ProductBean>?
                                }
                            }
                        }
                    }
                } catch (e: java.lang.Exception) {
                    // A failure while parsing the product list also ends here with -104 and result
                    // null.
                    Log.e("PayRequestUtils", "postRequest: path /api/cert/sku/queryList request exception $e")
                    errCode = -104
                }
            }
            DefaultLogger.w("PayRequestUtils", "queryProduct:result is $result\uFF0Ccode is $errCode")
            return result
        }

        /**
         * 查询权益列表
         */
        fun queryRight(rightId: String): Pair<Boolean, Boolean> {
            // Unlike the other functions, this one reports status to the caller through a pair of
            // flags instead of returning parsed objects.
            var errCode = -1
            var result: List<RightInfo>? = null
            val params = JSONObject().apply {
                put("rightId", rightId)
            }
            // Same role as productListType: keeps RightInfo as the list's element type for Gson.
            val rightType = object : TypeToken<List<RightInfo>>() {}.type

            if (!CTA.canConnectNetwork()) {
                errCode = -11
            } else {
                try {
                    val application = AiPhotoApp.sGetAndroidContext()
                    val account = AccountHelper.getXiaomiAccount(application)
                    val name = account?.name
                    if (name == null) {
                        errCode = -4
                    } else {
                        val aiPhotoToken = CloudUtils.getExtToken(application, account, "miuisec_pay")
                        if (aiPhotoToken == null) {
                            errCode = -3
                        } else {
                            val oaid = IdentifierManager.getDeviceID(StaticContext.sGetAndroidContext())
                            params.put("channelId", "AI_AVATAR")
                            params.put("userId", account.name)
                            DefaultLogger.d("PayRequestUtils", "postRequest\uFF1Aparams is $params")
                            val url = "$BASE_HOST/api/cert/right/queryList"
                            val requestParams = createNameValuePairParams()
                                .append("miId", name)
                                .append("oaid", oaid.toString())
                                .append("timestamp", System.currentTimeMillis().toString())
                            val postRequestResult = CloudUtils.postToXiaomi(
                                url,
                                requestParams,
                                params,
                                account,
                                aiPhotoToken,
                                0,
                                false,
                                0,
                                aiPhotoToken
                            )
                            "postRequestResult is $postRequestResult".logw("PayRequestUtils")
                            if (postRequestResult == null) {
                                errCode = -6
                            } else {
                                errCode = postRequestResult.optInt("errCode")
                                val jsonStr = postRequestResult.optString("data")
                                result = if (rightType != null) {
                                    GsonUtils.fromJson(jsonStr, rightType)
                                } else {
                                    GsonUtils.fromJson(jsonStr, List::class.java) as List<RightInfo>?
                                }
                            }
                        }
                    }
                } catch (e: java.lang.Exception) {
                    Log.e("PayRequestUtils", "postRequest: path /api/cert/right/queryList request exception $e")
                    errCode = -104
                }
            }

            DefaultLogger.w("PayRequestUtils", "queryRight:result is $result\uFF0Ccode is $errCode")
            // First flag is true only when errCode is exactly 200; second is true when at least
            // one right was parsed. Examples: errCode 200 with data holding no rights gives (true,
            // false); blocked network leaves errCode -11 and gives (false, false); an exception
            // while parsing replaces a server 200 with -104, also giving (false, false).
            return Pair(errCode == 200, !result.isNullOrEmpty())
        }
    }
}

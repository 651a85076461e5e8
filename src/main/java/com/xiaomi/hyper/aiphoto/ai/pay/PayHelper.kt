/*
 * PayHelper runs an in-app purchase through the Mibi SDK and reports the outcome to an
 * IPayResultListener. confirmPayRight shows a loading dialog, loads the product and the user's
 * right status from PayRepository, then opens either a right-tip dialog or a confirm-pay dialog.
 * Confirming fetches an order, keeps it in payOrderInfo, serializes it and passes the JSON to pay,
 * which opens the Mibi pay page. The host activity must forward its activity result to
 * dealActivityResult, which reads payOrderInfo on success. checkPayResult is a separate
 * server-side check of one order.
 */
package com.xiaomi.hyper.aiphoto.ai.pay

import android.app.Activity
import android.content.Intent
import android.text.TextUtils

import com.elrerel.sdk.MibiFactory
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.pay.bean.PayOrderInfo
import com.xiaomi.hyper.aiphoto.ai.utils.AiLoadingDialogManager
import com.xiaomi.hyper.aiphoto.ai.utils.AiToastUtils
import com.xiaomi.hyper.aiphoto.util.GsonUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PayHelper(private val payResult: IPayResultListener) {

    fun pay(
        context: Activity,
        orderInfo: String?
    ) {
        // TextUtils.isEmpty treats both null and "" as missing, so neither reaches the Mibi SDK.
        if (TextUtils.isEmpty(orderInfo)) {
            AiToastUtils.makeText(context, R.string.pay_fail)
            PayUtils.trackPayResult("支付失败")
            return
        }
        val mibi = MibiFactory.getMibi(context)
        DefaultLogger.d(TAG, "pay: order info is $orderInfo")
        mibi.payForOrder(context, orderInfo, null, null)
    }

    /**
     * 校验支付结果
     */
    suspend fun checkPayResult(
        orderId: String?,
        payFail: () -> Unit,
        paySuccess: () -> Unit
    ) {
        // A null orderId is sent to the repository as an empty string rather than skipping the
        // query.
        val payResult = PayRepository.payResultIsSuccess(orderId ?: "")
        if (payResult) {
            paySuccess()
        } else {
            payFail()
        }
    }

    fun confirmPayRight(
        activity: Activity,
        source: String,
        isDealManualPhoto: Boolean,
        trackType: String,
        isUpdateImage: Boolean,
        scope: CoroutineScope,
        paySuccessAction: (String?) -> Unit
    ) {
        // Runs on the main dispatcher because it shows dialogs and toasts between the suspending
        // repository calls.
        scope.launch(Dispatchers.Main) {
            val loadingDialog =
                AiLoadingDialogManager.getLoadingDialog(activity)
            loadingDialog.show()
            val productBean = PayRepository.queryAiImageProduct()
            val rightId = productBean?.rightId
            // A missing product or a blank rightId is reported as a network failure and ends the
            // flow before the right check.
            if (productBean == null || rightId.isNullOrEmpty()) {
                AiToastUtils.makeText(activity, R.string.ai_network_failed)
                loadingDialog.dismiss()
                return@launch
            }

            // When both values are true, the tip dialog's action calls paySuccessAction with the
            // rightId and no payment is made. When hasRight is true and tip is false, the
            // confirm-pay dialog is shown. When hasRight is false, only a toast is shown.
            val (hasRight, tip) = PayRepository.hasAiImageRight(rightId)
            loadingDialog.dismiss()
            if (hasRight) {
                if (tip) {
                    //展示权益弹框
                    PayDialogUtils.showHasRightTipDialog(
                        activity,
                        productBean.showPrice,
                        source
                    ) { paySuccessAction(productBean.rightId) }
                } else {
                    //展示支付弹框
                    PayDialogUtils.showConfirmPayDialog(
                        activity,
                        productBean.showPrice,
                        source,
                        isDealManualPhoto,
                        trackType,
                        isUpdateImage,
                        {
                            // The same dialog instance was dismissed after the right check, so it
                            // is shown again while the order is fetched.
                            if (!loadingDialog.isShowing) {
                                loadingDialog.show()
                            }
                            scope.launch(Dispatchers.Main) {
                                val orderInfo = PayRepository.getPayOrderInfo(productBean)
                                if (loadingDialog.isShowing) {
                                    loadingDialog.dismiss()
                                }
                                if (orderInfo == null) {
                                    AiToastUtils.makeText(
                                        activity,
                                        R.string.ai_network_failed
                                    )
                                } else {
                                    // The JSON is built before rightId is set, so the string sent
                                    // to Mibi lacks it while the stored object carries it.
                                    val orderInfoJson: String? =
                                        GsonUtils.toJson(orderInfo)
                                    orderInfo.rightId = productBean.rightId //不存入订单id
                                    // Kept so that dealActivityResult can pass this order to
                                    // paySuccess after the pay page returns.
                                    payOrderInfo = orderInfo
                                    if (orderInfoJson == null) {    //订单为空，请求失败
                                        AiToastUtils.makeText(
                                            activity,
                                            R.string.ai_network_failed
                                        )
                                    } else {
                                        pay(activity, orderInfoJson)
                                    }
                                }
                            }
                        }
                    )

                }
            } else {
                AiToastUtils.makeText(activity, R.string.ai_network_failed)
            }
        }
    }

    /**
     * Stays null until a confirmed order has been fetched, so a success result before that passes
     * null to paySuccess.
     */
    var payOrderInfo: PayOrderInfo? = null

    fun dealActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        val mibi = MibiFactory.getMibi(activity)
        // The Mibi instance is released on every activity result, before the request code is
        // checked.
        mibi.release()
        // request code of the Mibi pay page
        if (requestCode == 424) {
            // Each branch calls one listener method and yields the tracking label. For example,
            // RESULT_CANCELED calls payCancel, shows pay_fail and tracks "支付取消". Codes other than
            // OK and CANCELED count as failure.
            val payResultStr: String = when (resultCode) {
                Activity.RESULT_OK -> {
                    payResult.paySuccess(payOrderInfo)
                    "支付成功"
                }

                Activity.RESULT_CANCELED -> {
                    payResult.payCancel()
                    AiToastUtils.makeText(activity, R.string.pay_fail)
                    "支付取消"
                }

                else -> {
                    payResult.payFail()
                    AiToastUtils.makeText(activity, R.string.pay_fail)
                    "支付失败"
                }
            }
            PayUtils.trackPayResult(payResultStr)
        }
    }

    /**
     * Enum constants are single shared instances, so assigning eventData on one changes it for
     * every holder of that constant.
     */
    enum class PayEvent(var eventData: String = "") {
        PAY_SUCCESS,
        PAY_FAIL,
        PAY_CANCEL,
        INVALID
    }

    companion object {
        private const val TAG = "AI-PayHelper"
    }
}

/*
 * Turns numeric order status codes into labels and colours read through the app-wide context,
 * reports payment results as exposure events, and picks the plural quantity for price text. The
 * order list adapter calls the status and price helpers while binding each row.
 */
package com.xiaomi.hyper.aiphoto.ai.pay

import com.miui.gallery.analytics.TrackController
import com.xiaomi.hyper.aiphoto.AiPhotoApp
import com.xiaomi.hyper.aiphoto.R

abstract class PayUtils {
    companion object {
        /**
         * Codes 1 to 5 each have their own label, and any other code, such as 0, gives an empty
         * string.
         */
        fun getOrderStatusText(orderStatus: Int): String = when (orderStatus) {
            1 -> AiPhotoApp.sGetAndroidContext().getString(R.string.ai_order_status_to_be_use)
            2 -> AiPhotoApp.sGetAndroidContext().getString(R.string.ai_order_status_busy)
            3 -> AiPhotoApp.sGetAndroidContext().getString(R.string.ai_order_status_done)
            4 -> AiPhotoApp.sGetAndroidContext().getString(R.string.ai_order_status_refunding)
            5 -> AiPhotoApp.sGetAndroidContext().getString(R.string.ai_order_status_refund)
            else -> ""
        }

        /**
         * Codes 1, 4 and 5 get their own colour, with 4 and 5 sharing one. Codes 2 and 3 and
         * unknown codes use the normal colour.
         */
        fun getOrderStatusColor(orderStatus: Int): Int {
            val colorRes = when (orderStatus) {
                1 -> R.color.ai_order_to_be_use_color
                4 -> R.color.ai_order_refund
                5 -> R.color.ai_order_refund
                else -> R.color.ai_order_status_normal_color
            }
            return AiPhotoApp.sGetAndroidContext().getColor(colorRes)
        }

        fun trackPayResult(status: String) {
            val trackParamMap = HashMap<String, String>()
            trackParamMap["tip"] = "1386.33.1.1.35562"
            trackParamMap["status"] = status
            // Each call sends one event with a fixed tip value and the given status.
            TrackController.trackExpose(trackParamMap)
        }

        // Plural quantity for the price text: 1 only when the price is exactly 1
        fun getPriceQuality(showPrice: String): Int {
            return try {
                // Unparsable text gives null, which never equals 1.0f, so "1.00" gives 1, while
                // "abc" or "2" give 0.
                if (showPrice.toFloatOrNull() == 1.0f) 1 else 0
            } catch (e: Exception) {
                0
            }
        }
    }
}

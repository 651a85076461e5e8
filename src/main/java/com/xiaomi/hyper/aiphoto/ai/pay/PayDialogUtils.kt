/*
 * Shows three payment-related AlertDialogs (a pay tip, a payment confirmation with pay and cancel
 * buttons, and a has-right tip) and reports analytics events for each through TrackController.
 * Each public show method converts the price string to an Int for tracking, builds the dialog from
 * fixed resources, shows it, and puts a plural price text on it chosen by
 * PayUtils.getPriceQuality. It then logs an expose event and turns off focusability of the parent
 * panel. Button handlers log a click event with a fixed element label, and positive buttons run
 * the caller's action first. The private track helpers only fill and send a parameter map.
 */
package com.xiaomi.hyper.aiphoto.ai.pay

import android.app.Activity
import android.widget.TextView
import com.miui.gallery.analytics.TrackController
import com.miui.gallery.util.AccessibilityUtils
import com.xiaomi.hyper.aiphoto.R
import miuix.appcompat.app.AlertDialog
import java.util.HashMap

abstract class PayDialogUtils {
    companion object {

        /**
         * Expose and click events for each dialog share enter_source and the integer price; click
         * events add element_name to tell the buttons apart.
         */
        private fun trackPayTipDialogExpose(source: String, price: Int) {
            val param = HashMap<String, Any>()
            param["tip"] = "1386.25.3.1.35559"
            param["enter_source"] = source
            param["price"] = price
            TrackController.trackExpose(param)
        }

        private fun trackPayTipDialogClick(source: String, price: Int, elementName: String) {
            val param = HashMap<String, Any>()
            param["tip"] = "1386.25.3.1.35560"
            param["enter_source"] = source
            param["price"] = price
            param["element_name"] = elementName
            TrackController.trackClick(param)
        }

        /**
         * The tip code depends on isSpecialPage, action_type on isUpdate, and trackType is sent
         * unchanged as page_status.
         */
        private fun trackPayConfirmDialogExpose(
            source: String,
            price: Int,
            isSpecialPage: Boolean,
            trackType: String,
            isUpdate: Boolean
        ) {
            val param = HashMap<String, Any>()
            param["tip"] = if (isSpecialPage) "1386.13.1.1.35551" else "1386.3.2.1.35549"
            param["enter_source"] = source
            param["price"] = price
            param["action_type"] = if (isUpdate) {
                "\u66f4\u65b0"
            } else {
                "\u65b0\u5efa"
            }
            param["page_status"] = trackType
            TrackController.trackExpose(param)
        }

        /**
         * Uses the same switches as the expose event but with its own pair of tip codes.
         */
        private fun trackPayConfirmDialogClick(
            source: String,
            price: Int,
            elementName: String,
            isSpecialPage: Boolean,
            trackType: String,
            isUpdate: Boolean
        ) {
            val param = HashMap<String, Any>()
            param["tip"] = if (isSpecialPage) "1386.13.1.1.35554" else "1386.3.2.1.35553"
            param["enter_source"] = source
            param["price"] = price
            param["element_name"] = elementName
            param["action_type"] = if (isUpdate) {
                "\u66f4\u65b0"
            } else {
                "\u65b0\u5efa"
            }
            param["page_status"] = trackType

            TrackController.trackClick(param)
        }

        /**
         * Has-right dialog events carry no page or action fields, unlike the confirm dialog
         * events.
         */
        private fun trackHasRightDialogExpose(source: String, price: Int) {
            val param = HashMap<String, Any>()
            param["tip"] = "1386.32.0.1.35557"
            param["enter_source"] = source
            param["price"] = price
            TrackController.trackExpose(param)
        }

        private fun trackHasRightDialogClick(source: String, price: Int, elementName: String) {
            val param = HashMap<String, Any>()
            param["tip"] = "1386.32.0.1.35558"
            param["enter_source"] = source
            param["price"] = price
            param["element_name"] = elementName
            TrackController.trackClick(param)
        }

        fun showPayTipDialog(activity: Activity, showPrice: String, source: String, confirmAction: () -> Unit) {
            val price = showPrice.toDouble().toInt()
            val dialog = AlertDialog.Builder(activity, R.style.AIDialog)
                .setTitle(R.string.ai_create_image_title)
                .setView(R.layout.layout_pay_tip_dialog)
                .setPositiveButton(
                    R.string.ai_go_to_select_photo
                ) { _, _ ->
                    confirmAction.invoke()
                    // Tracking runs after confirmAction, so a throwing action leaves the click
                    // unlogged.
                    trackPayTipDialogClick(source, price, "\u53bb\u9009\u62e9\u7167\u7247")
                }.create()
            dialog.show()
            // Looked up after show(); the safe call leaves the text unchanged if no price_tip view
            // is found.
            val priceTip = dialog.findViewById<TextView>(R.id.price_tip)
            // The quantity picks the plural form, while the untouched string fills the
            // placeholder, so decimals are kept in the displayed price.
            priceTip?.text = activity.resources.getQuantityString(
                R.plurals.ai_later_pay_tip,
                PayUtils.getPriceQuality(showPrice),
                showPrice
            )
            trackPayTipDialogExpose(source, price)
            // Makes the parent panel non-focusable for accessibility services, as the other two
            // dialogs also do.
            AccessibilityUtils.disableFocusable(dialog.findViewById(miuix.appcompat.R.id.parentPanel))
        }

        fun showConfirmPayDialog(
            activity: Activity,
            showPrice: String,
            source: String,
            isSpecialPage: Boolean,
            trackType: String,
            isUpdate: Boolean,
            confirmAction: () -> Unit
        ) {
            val price = showPrice.toDouble().toInt()
            val dialog = AlertDialog.Builder(activity, R.style.AIDialog)
                .setTitle(R.string.ai_order_desc)
                .setView(R.layout.layout_confirm_pay_dialog)
                .setPositiveButton(
                    R.string.ai_go_pay
                ) { _, _ ->
                    confirmAction.invoke()
                    // Both buttons log a click with the same fields, differing only in the element
                    // label; only the positive one runs confirmAction.
                    trackPayConfirmDialogClick(
                        source,
                        price,
                        "\u53bb\u652f\u4ed8",
                        isSpecialPage,
                        trackType,
                        isUpdate
                    )
                }.setNegativeButton(
                    R.string.ai_cancel
                ) { _, _ ->
                    trackPayConfirmDialogClick(
                        source,
                        price,
                        "\u53d6\u6d88",
                        isSpecialPage,
                        trackType,
                        isUpdate
                    )
                }
                .create()
            dialog.show()
            // The expose event is logged before the price text is set, whereas the pay-tip dialog
            // sets the text first; neither order changes the event's content.
            trackPayConfirmDialogExpose(source, price, isSpecialPage, trackType, isUpdate)
            val priceTip = dialog.findViewById<TextView>(R.id.price_tip)
            priceTip?.text = activity.resources.getQuantityString(
                R.plurals.ai_pay_mibi_tip,
                PayUtils.getPriceQuality(showPrice),
                showPrice
            )
            AccessibilityUtils.disableFocusable(dialog.findViewById(miuix.appcompat.R.id.parentPanel))
        }

        fun showHasRightTipDialog(
            activity: Activity,
            showPrice: String,
            source: String,
            confirmAction: () -> Unit
        ) {
            val price = showPrice.toDouble().toInt()
            // Here the price text goes into setMessage before show(), so no view lookup is needed.
            val dialog = AlertDialog.Builder(activity, R.style.AIDialog)
                .setTitle(R.string.ai_has_right_dialog_title)
                .setMessage(
                    activity.resources.getQuantityString(
                        R.plurals.ai_has_right_dialog_msg,
                        PayUtils.getPriceQuality(showPrice),
                        showPrice
                    )
                )
                .setPositiveButton(R.string.ai_has_right_dialog_btn_text) { _, _ ->
                    confirmAction.invoke()
                    // This dialog defines no negative button, so confirming is the only click that
                    // gets tracked.
                    trackHasRightDialogClick(source, price, "\u786e\u8ba4\u4f7f\u7528")
                }
                .create()
            dialog.show()
            trackHasRightDialogExpose(source, price)
            AccessibilityUtils.disableFocusable(dialog.findViewById(miuix.appcompat.R.id.parentPanel))
        }
    }
}

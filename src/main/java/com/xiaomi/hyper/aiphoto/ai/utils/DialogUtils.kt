/*
 * Shows the AI charge notice dialog once, on first entry and not on international builds. A stored
 * preference flag records that it was shown.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import android.content.Context
import com.miui.gallery.preference.PreferenceHelper
import com.miui.gallery.util.BaseBuildUtil
import com.xiaomi.hyper.aiphoto.R
import miuix.appcompat.app.AlertDialog

abstract class DialogUtils {
    companion object {

        private fun hasShownChargeNotice(): Boolean {
            return PreferenceHelper.getBoolean("show_ai_charge_notice_dialog", false)
        }

        private fun recordShownChargeNotice() {
            PreferenceHelper.putBoolean("show_ai_charge_notice_dialog", true)
        }

        /**
         * 首次入口时会弹出计费提示的Dialog
         */
        fun ensureShowChargeNoticeDialog(context: Context) {
            if (hasShownChargeNotice()) {
                return
            }
            /**
             * 国际版本不进行弹出
             */
            if (BaseBuildUtil.isInternational()) {
                return
            }
            // The flag is set as soon as the dialog shows, not only on the positive button, so
            // closing the dialog any other way still keeps it from showing again.
            AlertDialog.Builder(context, R.style.AIDialog)
                .setTitle(R.string.ai_charge_notice_title)
                .setMessage(R.string.ai_charge_notice_msg)
                .setPositiveButton(R.string.ai_charge_notice_btn_text) { _, _ -> recordShownChargeNotice() }
                .setOnShowListener {
                    recordShownChargeNotice()
                }
                .show()
        }
    }
}

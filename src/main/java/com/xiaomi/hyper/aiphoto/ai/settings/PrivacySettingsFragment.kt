/*
 * Runs a privacy settings screen with two preferences: one opens the privacy policy and one starts
 * revoking consent. Revoking shows a confirmation dialog whose confirm button stays disabled
 * during a ten-second countdown driven by a main-looper handler. The handler and the dialog
 * callbacks share mRemainTime and mDeletePrivacyDialog. Confirming calls the revoke request off
 * the main thread and, on success, deletes local AI data, broadcasts an exit to other pages and
 * finishes the activity. Each click and the dialog exposure are reported to TrackController.
 */
package com.xiaomi.hyper.aiphoto.ai.settings

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import com.miui.gallery.analytics.TrackController
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.utils.AiAgreement
import com.xiaomi.hyper.aiphoto.ai.utils.AiIntentUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiLoadingDialogManager
import com.xiaomi.hyper.aiphoto.ai.utils.AiToastUtils
import com.xiaomi.hyper.aiphoto.ai.utils.DeleteDataUtils
import com.xiaomi.hyper.aiphoto.ai.utils.RequestUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import miuix.appcompat.app.AlertDialog
import miuix.preference.PreferenceFragment

class PrivacySettingsFragment : PreferenceFragment() {
    companion object {
        private const val TAG = "PrivacySettingsFragment"
        private const val PRIVACY = "privacy"
        private const val DELETE_PRIVACY = "delete_privacy"
        private const val CLICK_TRACK_TIP = "1386.30.0.1.35545"

        private const val CLICK_RECALL_TIP = "1386.30.1.1.35546"
        private const val EXPOSE_RECALL_TIP = "1386.30.1.1.35547"

        private const val MSG_REFRESH_TIME = 1
        private const val REFRESH_TIME_INTERVAL: Long = 1000
    }

    private var mDeletePrivacyDialog: AlertDialog? = null
    /**
     * Seconds left before the revoke button unlocks; the dialog's dismiss listener resets it to
     * 10.
     */
    private var mRemainTime = 10
    /**
     * Each MSG_REFRESH_TIME tick lowers the count by one, updates the button and schedules the
     * next tick while the count is above zero. Starting from 10, the tenth tick reaches 0, enables
     * the button with the confirm text and stops.
     */
    private val mHandler by lazy {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                if (msg.what == MSG_REFRESH_TIME) {
                    // Clears any queued tick so only one countdown chain stays pending at a time.
                    removeMessages(MSG_REFRESH_TIME)
                    --mRemainTime
                    refreshDeleteDialogBtn(mRemainTime <= 0, getRevokeBtnText(mRemainTime))
                    if (mRemainTime > 0) {
                        sendEmptyMessageDelayed(MSG_REFRESH_TIME, REFRESH_TIME_INTERVAL)
                    }
                }
            }
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.privacy_settings)
        val privacy = findPreference<Preference>(PRIVACY)
        val deletePrivacy = findPreference<Preference>(DELETE_PRIVACY)
        privacy?.setOnPreferenceClickListener {
            requireActivity().startActivity(AiAgreement.privacyIntent)
            trackPrivicyClick("隐私政策")
            true
        }
        deletePrivacy?.setOnPreferenceClickListener {
            ensureDeletePrivacy()
            trackPrivicyClick("撤回同意隐私政策")
            true
        }
    }

    /**
     * Shows a loading dialog, then calls the revoke request on the IO dispatcher; the local data
     * deletion happens only when the returned mData is true.
     */
    private fun deletePrivacyAction() {
        val loadingDialog = AiLoadingDialogManager.getLoadingDialog(requireActivity(), getString(R.string.ai_delete_privacy_loading_text))
        loadingDialog.show()
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                Log.i(TAG, "ensureDeletePrivacy: ready delete ")
                val result = RequestUtils.revokePrivacy().mData
                // 如果撤销用户协议成功, 就清除AI相册在本地的数据
                if (result) {
                    DeleteDataUtils.deleteAIData(true)
                    // The broadcast and finishing the activity run back on the main thread; the
                    // 100 ms delay comes before the loading dialog is dismissed.
                    withContext(Dispatchers.Main) {
                        AiIntentUtils.broadcastToExitAllPage(activity)
                        delay(100)
                        loadingDialog.dismiss()
                        activity?.finish()
                    }
                } else {
                    loadingDialog.dismiss()
                    AiToastUtils.makeText(requireActivity(), R.string.ai_delete_privacy_fail_toast)
                }
            }
        }
    }

    /**
     * Builds and shows the revoke confirmation dialog; the countdown starts from its show listener
     * and stops in its dismiss listener.
     */
    private fun ensureDeletePrivacy() {
        val spanned = Html.fromHtml(
            getString(
                R.string.ai_delete_privacy_dialog_message,
                "1",
                "2"
            ),
            Html.FROM_HTML_MODE_LEGACY
        )
        val privacyRevokeDialog = AlertDialog.Builder(requireActivity(), R.style.AIDialog)
            .setTitle(R.string.ai_delete_privacy_title)
            .setMessage(spanned)
            .setPositiveButton(getRevokeBtnText(mRemainTime)) { _, _ ->
                deletePrivacyAction()
                trackPrivicyDialogClick("撤回")
            }
            .setNegativeButton(R.string.ai_cancel) { _, _ ->
                trackPrivicyDialogClick("取消")
            }
            .setOnShowListener {
                // The button starts disabled and shows the current count before the first tick.
                refreshDeleteDialogBtn(false, getRevokeBtnText(mRemainTime))
                mHandler.sendEmptyMessageDelayed(MSG_REFRESH_TIME, REFRESH_TIME_INTERVAL)
            }
            .setOnDismissListener {
                // Resetting here and dropping pending ticks means reopening the dialog restarts
                // the full ten-second wait.
                mRemainTime = 10
                mHandler.removeCallbacksAndMessages(null)
            }.show()
        trackPrivicyDialogExpose()
        // Kept so that refreshDeleteDialogBtn can reach the dialog's positive button.
        privacyRevokeDialog.let {
            mDeletePrivacyDialog = it
        }
    }

    /**
     * Returns the plain confirm label at exactly 0; any other value selects a plural countdown
     * string with the count as its argument, for example 3 gives the label for three seconds.
     */
    private fun getRevokeBtnText(remainTime: Int): CharSequence {
        return if (remainTime == 0) {
            getString(R.string.ai_delete_privacy_confirm_btn_text)
        } else {
            requireActivity().resources.getQuantityString(
                R.plurals.ai_count_down_delete_btn_text,
                remainTime,
                remainTime
            )
        }
    }

    private fun refreshDeleteDialogBtn(enable: Boolean, text: CharSequence) {
        // android.R.id.button1 is the positive button in an Android dialog; when no dialog is
        // stored the lookup is null and nothing changes.
        val btn = mDeletePrivacyDialog?.findViewById<View>(android.R.id.button1)
        if (btn is TextView) {
            btn.isEnabled = enable
            btn.text = text
        }
    }

    /**
     * Reports a click on one of the two preferences under the settings click tip.
     */
    private fun trackPrivicyClick(elementName: String) {
        TrackController.trackClick(
            hashMapOf(
                "tip" to CLICK_TRACK_TIP,
                "element_name" to elementName
            )
        )
    }

    /**
     * Reports which dialog button was pressed under the dialog click tip.
     */
    private fun trackPrivicyDialogClick(elementName: String) {
        TrackController.trackClick(
            hashMapOf(
                "tip" to CLICK_RECALL_TIP,
                "element_name" to elementName
            )
        )
    }

    private fun trackPrivicyDialogExpose() {
        TrackController.trackExpose(
            hashMapOf(
                "tip" to EXPOSE_RECALL_TIP
            )
        )
    }


    override fun onDestroy() {
        super.onDestroy()
        // Removes any pending countdown ticks so the handler does not touch the dialog after the
        // fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null)
    }
}

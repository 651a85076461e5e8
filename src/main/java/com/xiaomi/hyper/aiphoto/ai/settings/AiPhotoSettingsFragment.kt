/*
 * Loads the AI photo settings list from R.xml.aiphoto_preference and wires click handlers on four
 * entries. Privacy and About open AiSettingsActivity with a title resource and a screen type,
 * Feedback goes through IntentUtils.jumpToFeedback, and Order opens PayOrderListActivity. About
 * and Order are made visible only on non-international builds, and on international builds Order
 * is removed from its parent. Each handler reports the click through trackSettingClick, using the
 * entry's title, and returns true to mark the click handled.
 */
package com.xiaomi.hyper.aiphoto.ai.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import com.miui.gallery.analytics.TrackController
import com.miui.gallery.util.BaseBuildUtil
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.pay.ui.PayOrderListActivity
import com.xiaomi.hyper.aiphoto.ai.utils.IntentUtils
import miuix.preference.PreferenceFragment
import miuix.preference.TextPreference

class AiPhotoSettingsFragment : PreferenceFragment(){

    private lateinit var mPrivacySettings: TextPreference

    companion object {
        private const val TRACK_TIP_SETTING_PAGE = "1386.29.0.1.35542"
        private const val KEY_PRIVACY_SETTINGS = "privacy_setting"
        private const val KEY_FEEDBACK = "feedback"
        private const val KEY_ABOUT ="about"
        private const val KEY_ORDER = "order"
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.aiphoto_preference)

        // Privacy is the one required entry: if the XML lacks the privacy_setting key, the !!
        // throws here. The other entries are skipped when missing.
        mPrivacySettings = findPreference<TextPreference>(KEY_PRIVACY_SETTINGS)!!
        mPrivacySettings.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // requireActivity throws if the fragment is no longer attached when the click arrives.
            val activity = requireActivity()
            AiSettingsActivity.startAiSettingsActivity(activity, R.string.ai_privacy_setting_title,
                AiSettingsActivity.TYPE_PRIVACY)
            trackSettingClick(getString(R.string.ai_privacy_setting_title))
            true
        }
        findPreference<TextPreference>(KEY_FEEDBACK)?.let {
            it.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // With no activity attached, the feedback jump is skipped, but the click is still
                // tracked.
                activity?.let { activity ->
                    IntentUtils.jumpToFeedback(activity)
                }
                trackSettingClick(getString(R.string.ai_feedback_title))
                true
            }
        }

        // On international builds this block is skipped, so About keeps the visibility set in the
        // XML and gets no click listener.
        if (!BaseBuildUtil.isInternational()) {
            findPreference<TextPreference>(KEY_ABOUT)?.let {
                it.isVisible = true
                it.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    val activity = requireActivity()
                    AiSettingsActivity.startAiSettingsActivity(activity, R.string.ai_about_title,
                        AiSettingsActivity.TYPE_ABOUT)
                    trackSettingClick(getString(R.string.ai_about_title))
                    true
                }
            }
        }

        findPreference<TextPreference>(KEY_ORDER)?.let {
            if (BaseBuildUtil.isInternational()) {
                // The entry is removed from the hierarchy rather than hidden. If it has no parent,
                // the safe call leaves it in place.
                it.parent?.removePreference(it)
            } else {
                it.isVisible = true
                it.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // The intent names PayOrderListActivity explicitly. It is started through
                    // IntentUtils rather than the fragment's own startActivity.
                    activity?.let { context ->
                        IntentUtils.startActivity(context,
                            Intent(context, PayOrderListActivity::class.java))
                    }
                    trackSettingClick(getString(R.string.ai_image_pay_order))
                    true
                }
            }
        }
    }
    override fun onViewInflated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewInflated(rootView, savedInstanceState)
    }

    /**
     * Every event carries the same page tip, plus the entry's localized title as element_name, so
     * the recorded names follow the device language.
     */
    private fun trackSettingClick(element_name: String) {
        val params = HashMap<String, String>()
        params["tip"] = TRACK_TIP_SETTING_PAGE
        params["element_name"] = element_name
        TrackController.trackClick(params)
    }
}

/*
 * Hosts one of three settings screens in a fragment container, chosen by an int type extra.
 * startAiSettingsActivity packs that type and a title string resource id into the launch intent.
 * targetFragmentClass, onCreate, and registerExitBroadcast each reread the type extra, and all
 * three fall back to TYPE_SETTINGS when it is absent.
 */
package com.xiaomi.hyper.aiphoto.ai.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.miui.gallery.analytics.TrackController
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.ai.activity.AiBaseFragmentContainerActivity

class AiSettingsActivity : AiBaseFragmentContainerActivity() {
    companion object {
        private const val KEY_TITLE = "title_key"
        private const val KEY_TYPE = "type_key"

        /**
         * Because this constant is private, outside callers can request only privacy or about; the
         * main settings screen comes from omitting the type extra.
         */
        private const val TYPE_SETTINGS = 1
        const val TYPE_PRIVACY: Int = 2
        const val TYPE_ABOUT = 3

        fun startAiSettingsActivity(context: Context, title: Int, type: Int) {
            val intent = Intent(context, AiSettingsActivity::class.java)
            intent.putExtra(KEY_TYPE, type)
            intent.putExtra(KEY_TITLE, title)
            context.startActivity(intent)
        }

        fun buildPreferenceFragmentClass(type: Int): Class<*> {
            DefaultLogger.w("TAG-AiSettingsActivity", "type is $type")
            // Any unrecognized type falls back to the main settings screen; for example, type 7
            // yields AiPhotoSettingsFragment.
            return when (type) {
                TYPE_SETTINGS -> AiPhotoSettingsFragment::class.java
                TYPE_PRIVACY -> PrivacySettingsFragment::class.java
                TYPE_ABOUT -> AiAboutFragment::class.java
                else -> AiPhotoSettingsFragment::class.java
            }
        }

    }

    override val targetFragmentClass: Class<*>
        get() {
        val type = intent.getIntExtra(KEY_TYPE, TYPE_SETTINGS)
        return buildPreferenceFragmentClass(type)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val actionBar = appCompatActionBar
        actionBar?.isResizable = false
        actionBar?.title = parseTitle()
        actionBar?.show()
        trackView(intent.getIntExtra(KEY_TYPE, TYPE_SETTINGS))
    }

    private fun parseTitle(): String {
        val titleId: Int = intent.getIntExtra(KEY_TITLE, 0)
        // A title id of 0 means no title was passed, and it yields an empty title rather than a
        // getString(0) call.
        return if (titleId != 0) getString(titleId) else ""
    }

    override fun registerExitBroadcast(): Boolean {
        val type: Int = intent.getIntExtra(KEY_TYPE, TYPE_SETTINGS)
        // Only the privacy screen returns false here; about, main settings, and unknown types all
        // return true.
        return type != TYPE_PRIVACY
    }

    private fun trackView(type: Int) {
        val params = HashMap<String, String>()
        // Only settings and privacy add a tip, so the about screen and unknown types send
        // trackView an empty map.
        when(type) {
            TYPE_SETTINGS -> {
                params["tip"] = "1386.29.0.1.35543"
            }
            TYPE_PRIVACY -> {
                params["tip"] = "1386.30.0.1.35544"
            }
        }
        TrackController.trackView(params)
    }
}

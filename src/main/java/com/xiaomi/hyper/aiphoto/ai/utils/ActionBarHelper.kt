/*
 * Puts a tappable more-icon at the end of an action bar. Tapping it opens the AI settings screen
 * and then records a click event through TrackController.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import android.content.Context
import android.util.Log
import android.view.ViewGroup
import android.widget.ImageView

import com.miui.gallery.analytics.TrackController
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.ext.dp2px
import com.xiaomi.hyper.aiphoto.ai.settings.AiSettingsActivity

import miuix.appcompat.app.ActionBar

abstract class ActionBarHelper {

    companion object {
        fun setAiCreationRecordActionbar(context: Context, actionBar: ActionBar) {
            Log.i("ActionBarHelper", "setAiCreationRecordActionbar: ")
            val endImage = ImageView(context)
            endImage.contentDescription = context.getString(miuix.appcompat.R.string.more)
            endImage.layoutParams =
                ViewGroup.LayoutParams(40f.dp2px().toInt(), 40f.dp2px().toInt())
            endImage.setImageResource(R.drawable.icon_home_more)
            actionBar.endView = endImage

            endImage.setOnClickListener { v ->
                AiSettingsActivity.startAiSettingsActivity(
                    context,
                    R.string.app_name,
                    1
                )
                trackClick()
            }
        }
        private fun trackClick() {
            // Each click builds a new map with two fixed entries and passes it to TrackController.
            val map: MutableMap<String, String> = HashMap()
            map["tip"] = "1386.0.0.0.35541"
            map["element_name"] = "\u5165\u53e3"
            TrackController.trackClick(map)
        }
    }
}

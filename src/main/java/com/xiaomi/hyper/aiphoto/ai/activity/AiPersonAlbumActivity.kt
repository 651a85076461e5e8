/*
 * Hosts AiPersonAlbumFragment. On create it sends a view tracking event carrying a fixed tip value
 * and the caller's enter_source extra, and sets the select-people title. PhotoFilterUtil is
 * released on every resume, not only when the page closes.
 */
package com.xiaomi.hyper.aiphoto.ai.activity

import android.os.Bundle
import com.miui.gallery.analytics.TrackController
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.fragment.AiPersonAlbumFragment
import com.xiaomi.hyper.aiphoto.ai.utils.PhotoFilterUtil

class AiPersonAlbumActivity : AiBaseFragmentContainerActivity() {

    override val targetFragmentClass: Class<*>
        get() = AiPersonAlbumFragment::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val map = HashMap<String, String>()
        map["tip"] = "1386.25.0.1.35529"
        // A null intent or a missing extra both become an empty string, so the map value is never
        // null.
        val trackSource = intent?.getStringExtra("enter_source") ?: ""
        map["enter_source"] = trackSource
        TrackController.trackView(map)
        setTitle(R.string.ai_select_people_title)
    }

    override fun onResume() {
        super.onResume()
        // Called after super.onResume, so it runs again each time the page returns to the
        // foreground.
        PhotoFilterUtil.release()
    }

    companion object
}

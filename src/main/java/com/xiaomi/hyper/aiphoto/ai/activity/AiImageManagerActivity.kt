/*
 * Hosts AiImageManagerFragment under a shown, non-resizable action bar titled
 * ai_image_manager_title, and makes the navigation bar translucent again on every resume.
 */
package com.xiaomi.hyper.aiphoto.ai.activity

import android.os.Bundle
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.fragment.AiImageManagerFragment
import com.xiaomi.hyper.aiphoto.ai.utils.ActivityUtils

class AiImageManagerActivity : AiBaseFragmentContainerActivity() {

    override val targetFragmentClass: Class<*>
        get() = AiImageManagerFragment::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Safe calls skip each step when the theme gives no action bar.
        appCompatActionBar?.setResizable(false)
        appCompatActionBar?.setTitle(getString(R.string.ai_image_manager_title))
        appCompatActionBar?.show()
    }

    override fun onResume() {
        super.onResume()
        // Done in onResume rather than onCreate so it is applied again each time the page comes
        // back to the foreground.
        ActivityUtils.translucentNavigation(this)
    }
}

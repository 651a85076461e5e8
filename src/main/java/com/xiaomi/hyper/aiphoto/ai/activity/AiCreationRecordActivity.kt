/*
 * Hosts AiCreationRecordFragment and finishes at once when AiGalleryUtil.hasUseAccess() returns
 * false. Intents delivered to the running instance are passed to the fragment. PhotoFilterUtil is
 * released when the page is destroyed.
 */
package com.xiaomi.hyper.aiphoto.ai.activity

import android.content.Intent
import android.os.Bundle
import com.xiaomi.hyper.aiphoto.ai.fragment.AiCreationRecordFragment
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.hyper.aiphoto.ai.utils.PhotoFilterUtil

class AiCreationRecordActivity : AiBaseFragmentContainerActivity() {

    override val targetFragmentClass: Class<*>
        get() = AiCreationRecordFragment::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate, so the fragment has already been added and the charge notice
        // check has already run before finish.
        if (!AiGalleryUtil.hasUseAccess()) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        PhotoFilterUtil.release()
    }

    /**
     * Reached when an existing instance is reused for a new launch; the fragment is found by the
     * same simple-name tag the base class used.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A missing fragment makes the cast throw.
        val fragment = supportFragmentManager.findFragmentByTag(targetFragmentClass.simpleName) as AiCreationRecordFragment
        if (intent != null) {
            fragment.handleNewIntent(intent)
        }
    }
}

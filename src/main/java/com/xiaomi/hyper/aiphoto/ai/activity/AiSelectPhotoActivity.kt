/*
 * Hosts AiSelectPhotoFragment in R.id.container under the tag AI_SELECT and hands it the launch
 * intent's extras as arguments. The activity finishes at once when AiGalleryUtil.hasUseAccess is
 * false. Extras survive recreation because onSaveInstanceState copies them into the saved bundle
 * and onCreate merges that bundle back into the intent before it builds the fragment. Back presses
 * and activity results are routed to the fragment found by tag. When that fragment is missing or
 * of another type, back falls through to the default handling and results are dropped.
 */
package com.xiaomi.hyper.aiphoto.ai.activity

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.fragment.AiSelectPhotoFragment
import com.xiaomi.hyper.aiphoto.ai.utils.ActivityUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil

class AiSelectPhotoActivity : AiBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // super gets null, so the base classes restore nothing from the saved bundle. The bundle
        // is used only to rebuild the extras below.
        super.onCreate(null)
        // Checked before any layout is set; finish plus return leaves the activity with no
        // content.
        if (!AiGalleryUtil.hasUseAccess()) {
            DefaultLogger.w(TAG, "onCreate:hasUseAccess false")
            finish()
            return
        }

        // Restored extras are put back into the intent so the fragment gets them as arguments
        var intent = getIntent()
        // putExtras merges every saved key into the current intent, and a saved value replaces an
        // extra with the same key.
        if (savedInstanceState != null) {
            DefaultLogger.w(
                    TAG,
                    "onCreate: restore from save state"
            )
            intent = getIntent()
            intent.putExtras(savedInstanceState)
        }
        setContentView(R.layout.activity_ai_select_photo)
        DefaultLogger.d(TAG, "onCreate: 111")
        // An existing fragment under the tag is only shown. Otherwise a new one is built through
        // the fragment factory by class name.
        var f = supportFragmentManager.findFragmentByTag(AI_SELECT)
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        if (f != null) {
            DefaultLogger.i(
                    TAG,
                    "onCreate: find fragment"
            )
            fragmentTransaction.show(f)
        } else {
            f = supportFragmentManager.fragmentFactory.instantiate(
                    classLoader,
                    AiSelectPhotoFragment::class.java.name
            ).also {
                // Arguments are set before the add, so the fragment sees them from its first
                // lifecycle call. With no extras it has no arguments.
                it.arguments = intent?.extras
            }
            fragmentTransaction.add(R.id.container, f, AI_SELECT)
        }
        // commit is asynchronous, so the fragment is attached later on the main thread, not before
        // this method returns.
        fragmentTransaction.commit()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        DefaultLogger.w(
                TAG,
                "onSaveInstanceState: ready save extras"
        )
        // Copies every extra for the merge in onCreate; nothing is added when the intent has no
        // extras.
        intent?.extras?.let { outState.putAll(it) }
    }

    override fun useBackInvokedDispatcher(): Boolean {
        return true
    }

    override fun onBackPressed() {
        val f = supportFragmentManager.findFragmentByTag(AI_SELECT)
        // The fragment's finish replaces the default back handling entirely.
        if (f is AiSelectPhotoFragment) {
            f.finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val f = supportFragmentManager.findFragmentByTag(AI_SELECT)
        if (f is AiSelectPhotoFragment) {
            // Forwarded only after super has run, together with this activity; nothing happens
            // when the fragment is absent.
            f.dealActivityResult(this, requestCode, resultCode, data)
        }
    }

    override fun onResume() {
        super.onResume()
        ActivityUtils.translucentNavigation(this)
    }

    companion object {
        private const val TAG = "TAG-AiSelectPhotoActivity"
        private const val AI_SELECT = "AiSelect"
    }
}

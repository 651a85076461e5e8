/*
 * Shows AiThemePickerFragment through the container base class by naming it in
 * targetFragmentClass, and passes system back to that fragment after the default handling.
 */
package com.xiaomi.hyper.aiphoto.ai.activity

import androidx.fragment.app.Fragment
import com.xiaomi.hyper.aiphoto.ai.fragment.AiThemePickerFragment

class AiThemePickActivity : AiBaseFragmentContainerActivity() {
    override val targetFragmentClass: Class<*>
        get() = AiThemePickerFragment::class.java

    protected override fun useBackInvokedDispatcher(): Boolean {
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The tag is the class's simple name, and the cast throws if no AiThemePickerFragment is
        // found under it.
        val fragment: Fragment? =
            supportFragmentManager.findFragmentByTag(targetFragmentClass.simpleName)
        (fragment as AiThemePickerFragment).handleBackPress()
    }
}

/*
 * Hosts AiCreationFragment and, on API 33+, routes the system back gesture through onBackPressed.
 */
package com.xiaomi.hyper.aiphoto.ai.activity

import com.xiaomi.hyper.aiphoto.ai.fragment.AiCreationFragment

class AiCreationDetailActivity : AiBaseFragmentContainerActivity() {

    override val targetFragmentClass: Class<*>
        get() = AiCreationFragment::class.java

    /**
     * Default back handling runs before the fragment is told, so handleBackPress runs after the
     * activity may already be finishing.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val fragment = supportFragmentManager.findFragmentByTag(targetFragmentClass.simpleName) as AiCreationFragment
        fragment.handleBackPress()
    }

    override fun useBackInvokedDispatcher(): Boolean {
        return true
    }
}

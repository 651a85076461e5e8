/*
 * Hosts AiImageProgressFragment and hands control to it at two points: back presses call the
 * fragment's finish, and window focus changes ask it to fit the navigation bar. Because
 * useBackInvokedDispatcher returns true, the system back gesture on API 33+ also goes through
 * onBackPressed.
 */
package com.xiaomi.hyper.aiphoto.ai.activity

import com.xiaomi.hyper.aiphoto.ai.fragment.AiImageProgressFragment

class AiImageProgressActivity : AiBaseFragmentContainerActivity() {

    override val targetFragmentClass: Class<*>
        get() = AiImageProgressFragment::class.java

    override fun onBackPressed() {
        // The is check also covers a missing fragment, which falls back to the default back
        // behaviour.
        val fragment = supportFragmentManager.findFragmentByTag(targetFragmentClass.simpleName)
        if (fragment is AiImageProgressFragment) {
            fragment.finish()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Runs on both gaining and losing focus, so fitNavigationBar is called for each change.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val fragment = supportFragmentManager.findFragmentByTag(targetFragmentClass.simpleName)
        if (fragment is AiImageProgressFragment) {
            fragment.fitNavigationBar()
        }
    }

    override fun useBackInvokedDispatcher(): Boolean {
        return true
    }

    companion object
}

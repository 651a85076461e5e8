/*
 * Hosts one fragment of a class chosen by the subclass in R.id.container, tagged with its simple
 * class name. If the fragment manager already holds a fragment with that tag, as after recreation,
 * it is shown. Otherwise a new one is made through the fragment factory, with the launching
 * intent's extras as arguments. After that it asks DialogUtils to make sure the charge notice
 * dialog is shown.
 */
package com.xiaomi.hyper.aiphoto.ai.activity

import android.os.Bundle
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.utils.DialogUtils

abstract class AiBaseFragmentContainerActivity : AiBaseActivity() {

    /**
     * Its name is used to create the fragment and its simpleName as the tag that subclasses use to
     * find it again.
     */
    abstract val targetFragmentClass: Class<*>

    companion object {

        private const val TAG = "TAG-AiBaseFragmentContainerActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ai_home_layout)
        val targetFragment = targetFragmentClass
        val fragmentManager = supportFragmentManager
        // Looking up first avoids adding a second copy on top of the one the fragment manager
        // restored.
        val fragment = fragmentManager.findFragmentByTag(targetFragment.simpleName)
        val transaction = supportFragmentManager.beginTransaction()
        if (fragment != null) {
            DefaultLogger.i(TAG, "onCreate: find fragment")
            transaction.show(fragment)
        } else {
            transaction.add(R.id.container, fragmentManager.fragmentFactory.instantiate(classLoader, targetFragment.name).apply {
                arguments = intent?.extras
            }, targetFragment.simpleName)
        }
        // Does not throw when the state has already been saved; a transaction made after that may
        // be lost.
        transaction.commitAllowingStateLoss()
        DialogUtils.ensureShowChargeNoticeDialog(this)
    }
}

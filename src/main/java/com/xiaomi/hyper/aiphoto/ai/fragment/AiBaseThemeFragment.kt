/*
 * Base fragment that sets the AI fragment theme and, after inflation, applies a resizable flag to
 * the action bar; subclasses override actionBarIsResizable to opt out.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import android.os.Bundle
import android.view.View
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil

abstract class AiBaseThemeFragment : BaseFragment() {

    override fun getThemeRes(): Int {
        return R.style.GalleryTheme_AiFragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so the navigation call happens ahead of the base class's own
        // creation steps.
        AiGalleryUtil.setNavigation(requireActivity(), false)
        super.onCreate(savedInstanceState)
    }

    override fun onViewInflated(view: View, savedInstanceState: Bundle?) {
        super.onViewInflated(view, savedInstanceState)
        actionBar?.setResizable(actionBarIsResizable())
    }

    protected open fun actionBarIsResizable(): Boolean {
        return true
    }

}

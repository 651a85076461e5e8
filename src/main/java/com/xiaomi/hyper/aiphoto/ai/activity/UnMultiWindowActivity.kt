/*
 * Base activity that covers its window with a full-size tip view while in multi-window mode.
 * checkMultiWindowState runs on every resume and on every multi-window change. It inflates the tip
 * once, adds it over the decor view, and later only toggles its visibility. The tip's back image
 * calls onBackPressed, and accessibility focus plus a spoken title point TalkBack users to it. A
 * decor-view insets listener installed with the tip resets its padding and is removed in
 * onDestroy.
 */
package com.xiaomi.hyper.aiphoto.ai.activity

import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.ImageView
import android.widget.TextView
import com.miui.gallery.util.AccessibilityUtils
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.R

abstract class UnMultiWindowActivity : BaseActivity() {
    /**
     * Null until the first multi-window check, then kept and reused for the activity's lifetime.
     */
    private var view: View? = null

    // Shows a full-window tip over the content while in multi-window mode
    private fun checkMultiWindowState() {
        if (this.isInMultiWindowMode) {
            if (view == null) {
                // Inflated without a parent; its match-parent layout params come from the addView
                // call below.
                view = LayoutInflater.from(this).inflate(R.layout.ai_layout_multi_window_tip, null)
                view!!.findViewById<View>(R.id.back_image)
                    .setOnClickListener { this.onBackPressed() }

                val decorView: View? = getWindow().getDecorView()
                // The listener takes the place of the decor view's own insets handling. It zeroes
                // the tip's and back image's padding, requests focus again and returns the insets
                // unchanged.
                decorView!!.setOnApplyWindowInsetsListener { _: View, insets: WindowInsets ->
                    view!!.setPadding(0, 0, 0, 0)
                    view!!.findViewById<View>(R.id.back_image).setPadding(0, 0, 0, 0)
                    AccessibilityUtils.requestFocusable(view!!.findViewById<ImageView?>(R.id.back_image))
                    insets
                }
            }
            // A parent means the tip was added on an earlier pass. It is made visible again
            // instead of added twice, because adding a view that already has a parent throws
            // IllegalStateException.
            if (view!!.getParent() != null) {
                view!!.setVisibility(View.VISIBLE)
                AccessibilityUtils.requestFocusable(view!!.findViewById<ImageView?>(R.id.back_image))
                val title = view!!.findViewById<TextView>(R.id.guide_title)
                // Speaks an empty string when the layout has no title view.
                AccessibilityUtils.speakDirectly(view!!, title?.getText() ?: "")
            } else {
                val decorView = getWindow().getDecorView()
                // The tip is added only when the decor view is a ViewGroup; otherwise nothing is
                // shown.
                if (decorView is ViewGroup) {
                    decorView.addView(
                        view,
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    )
                    AccessibilityUtils.requestFocusable(view!!.findViewById<ImageView?>(R.id.back_image))
                    val title = view!!.findViewById<TextView>(R.id.guide_title)
                    AccessibilityUtils.speakDirectly(
                        view!!,
                        title?.getText() ?: ""
                    )
                }
            }
        } else {
            if (view != null) {
                // Hidden rather than removed, so the next multi-window entry takes the
                // visible-again branch.
                view!!.setVisibility(View.GONE)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only logs the new uiMode; nothing is re-laid out here.
        DefaultLogger.d(
            TAG,
            "onConfigurationChanged: config has change " + newConfig.uiMode
        )
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        // Re-evaluated on each change, covering both entering and leaving multi-window mode.
        checkMultiWindowState()
    }

    override fun onResume() {
        super.onResume()
        // Also checked on resume, because the mode-change callback does not fire when the activity
        // starts already in multi-window mode.
        checkMultiWindowState()
    }

    override fun onDestroy() {
        super.onDestroy()
        val window = getWindow()
        if (window != null) {
            val decorView = window.getDecorView()
            if (decorView != null) {
                // Clears the listener installed with the tip, which holds a reference to the tip
                // view.
                decorView.setOnApplyWindowInsetsListener(null)
            }
        }
    }

    /**
     * Moves focus to the back image only when the window is in multi-window mode, TalkBack is
     * active and the tip is visible; otherwise it does nothing.
     */
    fun requestFocusWhenTalkback() {
        if (this.isInMultiWindowMode) {
            if (AccessibilityUtils.isTalkBackActive(this)) {
                if (view != null && view!!.getVisibility() == View.VISIBLE) {
                    AccessibilityUtils.requestFocusable(view!!.findViewById<ImageView>(R.id.back_image))
                }
            }
        }
    }

    companion object {
        private const val TAG = "TAG-UnMultiWindowActivity"
    }
}

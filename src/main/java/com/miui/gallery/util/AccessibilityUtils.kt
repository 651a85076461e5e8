package com.miui.gallery.util

import android.content.Context
import android.view.View
import android.view.accessibility.AccessibilityManager

import androidx.core.view.ViewCompat

/**
 * Functions to provide access to miscellaneous accessibility-related methods.
 */
abstract class AccessibilityUtils {
    companion object {
        /**
         * Disables focus on a view.
         */
        fun disableFocusable(view: View?) {
            // A null view makes this a no-op.
            view ?: return
            // Focus is changed only while TalkBack is active, so touch-only users keep normal
            // focus behaviour.
            if (!isTalkBackActive(view.context)) return
            ViewCompat.setImportantForAccessibility(
                view,
                ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO
            )

            // Touch-mode and regular focusability are both cleared before clearFocus, so the view
            // cannot take focus again.
            view.isFocusableInTouchMode = false
            view.focusable = View.NOT_FOCUSABLE
            view.isFocusable = false
            view.clearFocus()
        }

        /**
         * Returns true if the Talkback service is on.
         *
         * @param context Used to retrieve the System Service.
         * @return Whether or not the Talkback service is on.
         */
        fun isTalkBackActive(context: Context): Boolean {
            val am = context.getSystemService(AccessibilityManager::class.java)
            // TalkBack counts as active only when accessibility and touch exploration are both on.
            // The non-short-circuit `and` always evaluates both.
            return am.isEnabled and am.isTouchExplorationEnabled
        }

        /**
         * Requests focus on a view.
         */
        fun requestFocusable(view: View?) {
            view ?: return
            if (!isTalkBackActive(view.context)) return
            ViewCompat.setImportantForAccessibility(view, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO)

            // Posted to the view's queue, so focus is requested after the work already queued
            // there.
            view.post {
                view.isFocusableInTouchMode = true
                view.isFocusable = true
                view.requestFocus()
                view.requestFocusFromTouch()
            }
        }

        /**
         * Announces the content if the Talkback service is on.
         *
         * @param view The view that makes the announcement.
         * @param content The text to announce.
         */
        fun speakDirectly(view: View, content: CharSequence) {
            // Nothing is announced while TalkBack is off.
            if (!isTalkBackActive(view.context)) {
                return
            }
            view.announceForAccessibility(content)
        }
    }

}

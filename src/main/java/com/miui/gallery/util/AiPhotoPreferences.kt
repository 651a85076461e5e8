/*
 * Keeps a network-permission flag in a boolean preference. International builds always report the
 * flag as allowed.
 */
package com.miui.gallery.util

import com.miui.gallery.preference.PreferenceHelper

object AiPhotoPreferences {
    object CTA {
        fun canConnectNetwork(): Boolean {
            return PreferenceHelper.getBoolean("can_connect_network", false) || BaseBuildUtil.isInternational()
        }

        fun setCanConnectNetwork(
            canConnectNetwork: Boolean,
            threadBlock: () -> Unit = {}
        ) {
            val preValue = canConnectNetwork()
            PreferenceHelper.putBoolean("can_connect_network", canConnectNetwork)
            // threadBlock runs only on a false-to-true change. For example, stored false set to
            // true runs it. On an international build preValue is already true, so it never runs.
            if (!preValue && canConnectNetwork) {
                threadBlock()
            }
        }
    }
}

/*
 * Returns the OAID from IdentifierManager when SdkHelper.IS_MIUI is set and the manager reports
 * support. Otherwise it returns an empty string.
 */
package com.miui.gallery.util

import android.content.Context

import com.android.id.IdentifierManager

abstract class IdentifierManagerCompat {
    companion object {
        fun getOAID(context: Context): String {
            if (SdkHelper.IS_MIUI) {
                // Any Throwable from the support check or the lookup is swallowed, and the call
                // falls through to the empty result.
                try {
                    if (IdentifierManager.isSupported()) {
                        return IdentifierManager.getOAID(context)
                    }
                } catch (t: Throwable) {
                }
            }
            return ""
        }
    }
}

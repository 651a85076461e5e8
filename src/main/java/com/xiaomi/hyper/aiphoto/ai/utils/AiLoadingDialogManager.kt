/*
 * Builds a non-cancelable loading dialog and shows it with guards. getLoadingDialog only creates
 * and configures a ProgressDialog; it does not show it. Callers then show it through the safeShow
 * extension, which does nothing when the dialog is already visible or when its context is an
 * Activity that is finishing.
 */
@file:JvmName("AiLoadingDialogManagerKt")

package com.xiaomi.hyper.aiphoto.ai.utils

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.View
import com.miui.gallery.util.AccessibilityUtils
import com.xiaomi.hyper.aiphoto.R
import miuix.appcompat.app.ProgressDialog

abstract class AiLoadingDialogManager {
    companion object {
       fun getLoadingDialog(
            context: Context, msg: String? = null,
            themeResId: Int = R.style.AIDialog,
        ): ProgressDialog {
            // A ContextThemeWrapper that is not an Activity is unwrapped one level, so its own
            // theme is dropped in favour of themeResId. Activities are used as they are.
            val baseContext: Context = if (context !is Activity && context is ContextThemeWrapper) {
                context.baseContext
            } else {
                context
            }
            val dialog = ProgressDialog(baseContext, themeResId)
            // A null or empty msg falls back to the ai_loading string, resolved from the caller's
            // context rather than the unwrapped one.
            dialog.setMessage(
                if (TextUtils.isEmpty(msg)) context.getString(R.string.ai_loading) else msg
            )
            // Progress is fixed at 50 out of 100 and is not updated anywhere in this code.
            dialog.max = 100
            dialog.progress = 50
            dialog.setProgressStyle(0)
            // Once shown, the progress view and the parent panel are made unfocusable for
            // accessibility and their content descriptions are cleared. The ?. calls skip any view
            // that findViewById does not return.
            dialog.setOnShowListener {
                AccessibilityUtils.disableFocusable(dialog.findViewById(android.R.id.progress))
                AccessibilityUtils.disableFocusable(dialog.findViewById(miuix.appcompat.R.id.parentPanel))
                dialog.findViewById<View>(android.R.id.progress)?.contentDescription = null
                dialog.findViewById<View>(miuix.appcompat.R.id.parentPanel)?.contentDescription = null
            }
            // Back presses cannot cancel the dialog, so callers must dismiss it themselves.
            dialog.setCancelable(false)
            return dialog
        }

    }
}

public fun ProgressDialog.safeShow() {
    val dialogContext: Context = context
    // A non-Activity context is only checked for isShowing. An Activity context must also not be
    // finishing, because adding a window for a finishing Activity can fail.
    if (dialogContext !is Activity) {
        if (!isShowing) {
            show()
        }
    } else if (!dialogContext.isFinishing) {
        if (!isShowing) {
            show()
        }
    }
}

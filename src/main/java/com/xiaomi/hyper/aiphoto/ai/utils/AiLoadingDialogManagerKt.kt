@file:JvmName("AiLoadingDialogManagerKt")

package com.xiaomi.hyper.aiphoto.ai.utils

import android.app.Activity
import android.content.Context
import miuix.appcompat.app.ProgressDialog

/**
 * Shows only when not already showing. When the context is an Activity, it also shows only while
 * that Activity is not finishing.
 */
public fun ProgressDialog.safeShow() {
    val dialogContext: Context = context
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

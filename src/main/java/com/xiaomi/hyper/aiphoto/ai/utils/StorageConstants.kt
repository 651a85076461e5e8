/*
 * Holds two storage paths computed once when the companion loads: an ai_creation folder under the
 * first external files directory, and a DCIM subfolder.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import android.os.Environment

import androidx.core.content.ContextCompat

import com.xiaomi.hyper.aiphoto.AiPhotoApp

import java.io.File

abstract class StorageConstants {

    companion object {
        val RELATIVE_PATH_AI_CREATION = ContextCompat.getExternalFilesDirs(AiPhotoApp.sGetAndroidContext(), null)[
        0].path + File.separator + "ai_creation"
        val RELATIVE_DIRECTORY_AI_CREATIVE = Environment.DIRECTORY_DCIM + "/AiCreative"// 外部存储
    }
}

package com.xiaomi.hyper.aiphoto.ai.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * The runtime permissions the app asks for: reading the photos (READ_MEDIA_IMAGES from Android
 * 13, READ_EXTERNAL_STORAGE before) and posting notifications.
 */
object PermissionUtil {

    @JvmStatic
    fun getPostNotificationPermission(): String = Manifest.permission.POST_NOTIFICATIONS

    @JvmStatic
    fun hasStorageRequestPermission(context: Context): Boolean {
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }
}

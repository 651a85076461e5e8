package com.miui.gallery.util

import android.content.Context
import android.provider.Settings

/**
 * Gets a phone id from the Android id, falling back to the advertising id.
 */
abstract class GaidManager {
    companion object {
        fun getPhoneId(context: Context): String {
            // Any exception yields an empty string instead of an id.
            return try {
                // When ANDROID_ID is null, the advertising id is used instead.
                Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID
                ) ?: AdvertisingIdClient.getAdvertisingId(context)
            } catch (e: Exception) {
                ""
            }
        }
    }
}

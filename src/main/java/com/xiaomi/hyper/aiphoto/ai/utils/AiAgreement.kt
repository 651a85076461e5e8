/*
 * Builds locale-specific privacy and user-agreement web addresses, plus a view intent that opens
 * the privacy page.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import android.content.Intent
import android.net.Uri

import com.miui.gallery.util.BaseBuildUtil

import java.util.Locale

abstract class AiAgreement {
    companion object {
        /**
         * The template is chosen once, when the companion loads, by whether the build is
         * international. Both templates take the language first and then the country.
         */
        internal val PRIVACY_URL = if (BaseBuildUtil.isInternational())
            "https://privacy.vendor.example/AIPhotoglobal/%s_%s/"
        else
            "https://privacy.vendor.example/AIPhoto/%s_%s/"

        /**
         * Each read creates a new ACTION_VIEW intent around the current privacy address.
         */
        val privacyIntent: Intent
            get() = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(privacyUrl)
            }

        /**
         * This is recomputed on every read from the current default locale. Formatting with
         * Locale.US keeps the format call itself locale-neutral. For example, language en and
         * country GB give an address ending in en_GB/.
         */
        val privacyUrl: String
            get() = String.format(
                Locale.US, PRIVACY_URL,
                Locale.getDefault().language, Locale.getDefault().country
            )

        val userAgreementUrl: String
            get() = String.format(
                Locale.US,
                "https://terms.vendor.example/doc/aiphoto/%s_%s.html",
                Locale.getDefault().language,
                Locale.getDefault().country
            )
    }
}

package com.miui.gallery.util;

import android.content.Context;

/**
 * Stand-in for the advertising-id client of Google Play services (an ad service that is not
 * available here). It reports no advertising id: an empty string.
 */
public class AdvertisingIdClient {

    private AdvertisingIdClient() {
    }

    public static String getAdvertisingId(Context context) {
        return "";
    }
}

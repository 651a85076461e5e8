// Stand-in for the system API com.android.id.IdentifierManager (present only on the maker's
// devices): the anonymous device id (OAID) is taken from the framework's Settings.Secure.ANDROID_ID.
package com.android.id;

import android.content.Context;
import android.provider.Settings;

public class IdentifierManager {

    public static boolean isSupported() {
        return true;
    }

    public static String getOAID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }
}

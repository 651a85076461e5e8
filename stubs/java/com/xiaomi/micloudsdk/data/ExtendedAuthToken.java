// Stand-in for the cloud request SDK's ExtendedAuthToken (com.xiaomi.micloudsdk): the account
// token string "authToken,security" split into its two parts.
package com.xiaomi.micloudsdk.data;

import android.text.TextUtils;

public class ExtendedAuthToken {
    public final String authToken;
    public final String security;

    private ExtendedAuthToken(String authToken, String security) {
        this.authToken = authToken;
        this.security = security;
    }

    /** Returns null unless the string holds two non-empty parts split by a comma. */
    public static ExtendedAuthToken parse(String token) {
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        String[] parts = token.split(",", 2);
        if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
            return null;
        }
        return new ExtendedAuthToken(parts[0], parts[1]);
    }
}

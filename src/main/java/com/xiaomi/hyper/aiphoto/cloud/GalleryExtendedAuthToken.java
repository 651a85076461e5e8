/*
 * Wraps an SDK ExtendedAuthToken together with the service id it was issued for, so the token can
 * later be renewed for the same service.
 */
package com.xiaomi.hyper.aiphoto.cloud;

import android.text.TextUtils;

import com.xiaomi.micloudsdk.data.ExtendedAuthToken;

public class GalleryExtendedAuthToken {
    private ExtendedAuthToken mToken;
    private String mSID;

    public GalleryExtendedAuthToken(ExtendedAuthToken token) {
        mToken = token;
    }

    public ExtendedAuthToken getExtendedAuthToken() {
        return mToken;
    }

    /**
     * Null or empty strings return null before reaching the SDK parser, and a string the SDK
     * cannot parse also gives null.
     */
    public static GalleryExtendedAuthToken parse(String authToken) {
        if (TextUtils.isEmpty(authToken)) {
            return null;
        }

        ExtendedAuthToken token = ExtendedAuthToken.parse(authToken);
        return token != null ? new GalleryExtendedAuthToken(token) : null;
    }

    public String getAuthToken() {
        return mToken.authToken;
    }

    public String getSID() {
        return mSID;
    }

    /**
     * Returns this so a parsed token can be tagged inline, as in parse(...).setSID(sid).
     */
    public GalleryExtendedAuthToken setSID(String SID) {
        mSID = SID;
        return this;
    }

    @Override
    public String toString() {
        // Joins token and security with a comma; resetAuthToken hands this exact string to
        // invalidateAuthToken.
        return mToken.authToken + "," + mToken.security;
    }
}

// Stand-in for Firebase's FirebaseMessaging (com.google.firebase.messaging): the auto-init switch is
// kept in the app's SharedPreferences "firebase_messaging"; the push service is not reachable here,
// so the token task completes unsuccessfully.
package com.google.firebase.messaging;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.io.IOException;

public class FirebaseMessaging {
    private static final String KEY_AUTO_INIT = "auto_init";
    private final SharedPreferences mPrefs;

    private FirebaseMessaging(FirebaseApp app) {
        mPrefs = app.getApplicationContext().getSharedPreferences("firebase_messaging", 0);
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance());
    }

    public boolean isAutoInitEnabled() {
        return mPrefs.getBoolean(KEY_AUTO_INIT, true);
    }

    public void setAutoInitEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_AUTO_INIT, enabled).apply();
    }

    public Task<String> getToken() {
        return new Task<>(new IOException("push service not available"));
    }
}

/*
 * A push helper backed by Firebase Cloud Messaging. init starts Firebase, turns on
 * auto-initialization and requests the registration token. unRegister only turns
 * auto-initialization back off.
 */
package com.miui.gallery.push

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging

class FirebasePushHelper : IPushHelper {

    override fun init(context: Context, callback: IPushInitCallback?) {
        FirebaseApp.initializeApp(context)
        Firebase.messaging.isAutoInitEnabled = true
        Firebase.messaging.token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                // A failed token fetch is logged with its exception, and init has already returned
                // normally by then.
                Log.e("PushManager", "Fetching FCM registration token failed", task.exception)
                return@addOnCompleteListener
            }
        }
    }

    override fun unRegister(context: Context) {
        // disable the auto-initialization
        Firebase.messaging.isAutoInitEnabled = false
    }

    companion object
}

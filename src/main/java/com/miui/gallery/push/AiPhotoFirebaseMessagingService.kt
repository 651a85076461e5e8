/*
 * A Firebase messaging service subclass that overrides nothing and has an empty companion.
 */
package com.miui.gallery.push

import com.google.firebase.messaging.FirebaseMessagingService

/**
 * firebase 消息
 */
class AiPhotoFirebaseMessagingService : FirebaseMessagingService() {

    companion object
}

/*
 * Relays push notification arrivals inside the app: after the push SDK's base handling of a
 * notification message, it sends a local broadcast with the AI image push action, skipping it when
 * no context is given.
 */
package com.miui.gallery.push;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

public final class AiPhotoPushReceiver extends PushMessageReceiver {
    public AiPhotoPushReceiver() {
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        super.onNotificationMessageArrived(context, miPushMessage);
        if (context != null) {
            // A local broadcast stays in this process, so listeners must register this action with
            // the same LocalBroadcastManager.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.miui.gallery.action.AI_IMAGE_PUSH_ARRIVE"));
        }
    }
}

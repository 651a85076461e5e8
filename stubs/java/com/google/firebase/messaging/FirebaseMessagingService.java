// Stand-in for Firebase's FirebaseMessagingService (com.google.firebase.messaging): a plain Service
// with nothing to deliver, as the push service is not reachable here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

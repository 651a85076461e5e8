// Stand-in for the market update SDK's XiaomiUpdateAgent (com.market.sdk, not served by any
// registry): no app store is reachable here, so an update check answers on the main thread, through
// the listener, with the answer set by setAnswer; by default STATUS_NO_UPDATE (no newer version).
// arrange() opens the app's page in the market app.
package com.market.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.market.sdk.utils.AppGlobal;

public class XiaomiUpdateAgent {
    public static final int STATUS_UPDATE = 0;
    public static final int STATUS_NO_UPDATE = 1;
    private static final String TAG = "XiaomiUpdateAgent";

    private static volatile UpdateListener sListener;
    private static volatile int sAnswerStatus = STATUS_NO_UPDATE;
    private static volatile UpdateInfo sAnswerInfo;
    private static boolean sDebug;
    private static ServerType sServer = ServerType.PRODUCT;

    /** Sets what the next update checks answer (for tests: STATUS_UPDATE with the offered version). */
    public static void setAnswer(int status, UpdateInfo info) {
        sAnswerStatus = status;
        sAnswerInfo = info;
    }

    public static void setUpdateListener(UpdateListener listener) {
        sListener = listener;
    }

    public static void enableDebug(boolean debug) {
        sDebug = debug;
    }

    public static void setServer(ServerType server) {
        sServer = server;
    }

    public static void update(Context context, boolean onlyWifi) {
        final int status = sAnswerStatus;
        final UpdateInfo info = sAnswerInfo;
        if (sDebug) {
            Log.d(TAG, "update: server " + sServer + " answers status " + status);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            UpdateListener listener = sListener;
            if (listener != null) {
                listener.onUpdateReturned(status, info);
            }
        });
    }

    public static void arrange() {
        Context context = AppGlobal.getContext();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()))
                .setPackage("com.xiaomi.market")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "arrange: no market app", e);
        }
    }
}

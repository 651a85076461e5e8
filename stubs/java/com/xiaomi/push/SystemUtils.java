// Stand-in for the push SDK's SystemUtils (com.xiaomi.push): logging switches read from the
// framework (the app's debuggable flag and the "XMPush" log tag's level).
package com.xiaomi.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class SystemUtils {

    public static boolean isExternalLoggerEnabled(Context context) {
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebugMode() {
        return Log.isLoggable("XMPush", Log.DEBUG);
    }
}

package com.miui.gallery.util;

import android.app.ActivityManager;

public class ProcessUtils {

    private ProcessUtils() {
    }

    /**
     * @return whether this app's process is in the foreground (the user sees one of its screens)
     */
    public static boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}

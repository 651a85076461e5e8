package com.miui.gallery.util;

import android.content.Context;

/**
 * Holds the application context for code that has no context of its own. The application sets
 * it in onCreate.
 */
public class StaticContext {
    private static Context sContext;

    private StaticContext() {
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context sGetAndroidContext() {
        return sContext;
    }
}

// Stand-in for the market update SDK's AppGlobal (com.market.sdk.utils): the context the SDK uses.
package com.market.sdk.utils;

import android.content.Context;

public class AppGlobal {
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getContext() {
        return sContext;
    }
}

/*
 * Reports whether the active network of the app-wide context is connected.
 */
package com.xiaomi.hyper.aiphoto.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.miui.gallery.util.StaticContext;

public abstract class NetworkUtils {

  public static boolean isNetworkConnected() {
    Context context = StaticContext.sGetAndroidContext();
    ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no connectivity service or no active network, the device counts as offline.
    if (cm == null) {
      return false;
    }
    NetworkInfo activeNet = cm.getActiveNetworkInfo();
    return activeNet != null && activeNet.isConnected();
  }


}

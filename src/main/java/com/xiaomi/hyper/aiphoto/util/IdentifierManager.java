/*
 * Picks the device identifier by build region: international builds use the phone id from
 * GaidManager, and other builds use the OAID from IdentifierManagerCompat.
 */
package com.xiaomi.hyper.aiphoto.util;

import android.content.Context;

import com.miui.gallery.util.BaseBuildUtil;
import com.miui.gallery.util.GaidManager;
import com.miui.gallery.util.IdentifierManagerCompat;

public abstract class IdentifierManager {

  public static String getDeviceID(Context context) {
    if (BaseBuildUtil.isInternational()) {
      return GaidManager.Companion.getPhoneId(context);
    } else {
      return IdentifierManagerCompat.Companion.getOAID(context);
    }
  }
}

/*
 * Contract for starting push registration with a callback, and for undoing it.
 */
package com.miui.gallery.push;

import android.content.Context;

public interface IPushHelper {
    void init(Context context, IPushInitCallback callback);

    void unRegister(Context context);
}

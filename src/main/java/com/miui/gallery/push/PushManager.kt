/*
 * A process-wide entry point that picks one push implementation when the object loads: Firebase
 * for the "global" build region and MiPush otherwise. It forwards init and unRegister to that
 * implementation. A volatile flag and a class-level lock let init reach the implementation at most
 * once until unRegister clears the flag.
 */
package com.miui.gallery.push

import android.content.Context
import android.text.TextUtils
import com.miui.gallery.util.GlobalConfig
import com.miui.gallery.util.StaticContext
import java.lang.ref.WeakReference

object PushManager {

    private var mPushCallback: WeakReference<IPushInitCallback>? = null
    @Volatile
    private var sInitialized = false

    private var IMPL: IPushHelper;

    init {
        IMPL = if (TextUtils.equals("global", GlobalConfig.getBuildRegion())) {
            FirebasePushHelper()
        } else {
            MiPushHelper()
        }
    }

    fun init(context: Context, callback: IPushInitCallback?) {
        // 只初始化一次
        if (sInitialized) return
        // 当前回调
        callback?.let { mPushCallback = WeakReference(callback) }
        // Double-checked lock: a second caller that passed the unlocked check waits here, then
        // returns once the first caller has set the flag.
        synchronized(PushManager::class.java) {
            if (sInitialized) return
            IMPL.init(context, callback)
            sInitialized = true
        }
    }

    fun unRegister() {
        // 没注册过不反注册
        if (!sInitialized) return

        synchronized(PushManager::class.java) {
            // unRegister takes no context argument, so it uses the app-wide context.
            IMPL.unRegister(StaticContext.sGetAndroidContext())
            sInitialized = false
        }
    }
}

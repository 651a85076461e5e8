/*
 * Stores the Application in a companion object when the base context attaches, then runs
 * networking, density, region and CTA-dependent setup in onCreate.
 */
package com.xiaomi.hyper.aiphoto

import android.app.Application
import android.content.Context
import com.miui.gallery.util.GlobalConfig
import com.miui.gallery.util.StaticContext
import com.xiaomi.hyper.aiphoto.util.InitializerByCta
import com.xiaomi.micloudsdk.request.utils.Request
import miuix.autodensity.AutoDensityConfig

class AiPhotoApp : Application() {

    public companion object {
        /**
         * Set in attachBaseContext; calling sGetAndroidContext before that throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var mContext: Application
        fun sGetAndroidContext(): Application {
            return mContext
        }
    }

    private fun initTask() {
        Request.init(this)
        AutoDensityConfig.init(this) // miuix dpi相关的初始化
        GlobalConfig.setBuildRegion("cn")
        // Relies on mContext, which attachBaseContext sets before onCreate runs.
        InitializerByCta.init(mContext)
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        mContext = this
        StaticContext.init(this)
    }

    override fun onCreate() {
        super.onCreate()
        initTask()
    }


}

/*
 * Initializes app services only when CTA.canConnectNetwork() allows network access. Storage and
 * UpgradeHelper setup runs on the caller's thread and the auth token is invalidated. Account,
 * tracking and push setup then runs on a new background thread.
 */
package com.xiaomi.hyper.aiphoto.util

import android.content.Context
import com.miui.gallery.analytics.TrackController
import com.miui.gallery.push.IPushInitCallback
import com.miui.gallery.push.PushManager
import com.miui.gallery.storage.StorageSolutionProvider
import com.miui.gallery.util.AiPhotoPreferences.CTA
import com.miui.gallery.util.BaseBuildUtil
import com.xiaomi.hyper.aiphoto.ai.utils.AiAccessHelper
import com.xiaomi.hyper.aiphoto.cloud.AccountCache

/**
 * 根据隐私协议来初始化
 */
abstract class InitializerByCta {

    companion object {

        fun init(context: Context) {
            if (CTA.canConnectNetwork()) {
                initSync(context)
                AiAccessHelper.invalidateAuthToken(context)
                // The thread starts after initSync has finished. It is not joined, so init returns
                // before the background setup completes.
                Thread { initInThread(context) }.start()
            }
        }

        private fun initInThread(context: Context) {
            AccountCache.getAccountInfo()
            TrackController.init(context.applicationContext)
            // PushManager gets a callback object only on international builds, otherwise null.
            PushManager.init(context.applicationContext, if (true == BaseBuildUtil.isInternational()) object : IPushInitCallback {
            } else null)
        }

        private fun initSync(context: Context) {
            StorageSolutionProvider.init(context.applicationContext)
            UpgradeHelper.init(context)
        }
    }
}

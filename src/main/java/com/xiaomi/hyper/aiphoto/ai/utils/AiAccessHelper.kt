/*
 * Drops cached account tokens on a background pool. For the account returned by AccountHelper, it
 * fetches the AI service token and a pay token, then asks AccountManager to invalidate each one in
 * its cache so that a later request must obtain a fresh token.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import android.accounts.AccountManager
import android.content.Context

import com.miui.gallery.concurrent.ThreadPool
import com.miui.gallery.util.AccountHelper
import com.miui.gallery.util.concurrent.ThreadManager
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.cloud.CloudUtils

abstract class AiAccessHelper {
    companion object {
        //清除本地缓存的票证
        fun invalidateAuthToken(context: Context) {
            // The work is submitted to the misc pool, so the call returns at once and callers get
            // no signal of success or failure.
            ThreadManager.getMiscPool().submit { _: ThreadPool.JobContext ->
                try {
                    DefaultLogger.w(
                        "AiAccessHelper",
                        "invalidateAuthToken: ready invalidate auth token!"
                    )
                    val xiaomiAccount = AccountHelper.getXiaomiAccount(context)
                    // When no account is present, nothing is invalidated.
                    if (null != xiaomiAccount) {
                        val accountManager = AccountManager.get(context)
                        val aiToken = CloudUtils.getExtToken(
                            context,
                            xiaomiAccount,
                            RequestUtils.getAI_SID()
                        )
                        // aiToken?.toString() yields null when no token came back.
                        accountManager.invalidateAuthToken("com.xiaomi", aiToken?.toString())
                        val payToken =
                            CloudUtils.getExtToken(context, xiaomiAccount, "miuisec_pay")
                        accountManager.invalidateAuthToken("com.xiaomi", payToken?.toString())
                    }
                } catch (e: Exception) {
                }
                // The job lambda must return a value, so it ends with Unit.
                Unit
            }
        }
    }
}

/*
 * Listens for system account-change broadcasts and acts only on accounts of type "com.xiaomi".
 * Before a change, it clears cloud cookies. If the update type is also 1, it enqueues a one-time
 * DeleteAccountWork, which resets the request environment cache and then calls
 * AccountChangeUtils.deleteAccount on a WorkManager thread. After a change with update type 2, it
 * enqueues AddAccountWork, which only logs and succeeds. Both requests are built with empty
 * constraints, so nothing delays them beyond WorkManager's own scheduling.
 */
package com.xiaomi.hyper.aiphoto.ai.broadcast

import android.accounts.Account
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import androidx.work.Constraints
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.AiPhotoApp
import com.xiaomi.hyper.aiphoto.ai.utils.AccountChangeUtils
import com.xiaomi.hyper.aiphoto.cloud.CloudUtils
import com.xiaomi.hyper.aiphoto.cloud.RequestEnvCaChe

class AccountBroadcastReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "Ai-AccountBroadcastReceiver"
    }

    open class DeleteAccountWork(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
        override fun doWork(): Result {
            Log.w(TAG, "doWork: deleteAccountWork ready to do ,thread is ${Thread.currentThread().name}")
            // The cache is cleared before the account deletion call, and both run inside the
            // worker rather than in onReceive.
            RequestEnvCaChe.resetRequestEnvCaChe()//先清空缓存变量
            AccountChangeUtils.deleteAccount()
            return Result.success()
        }
    }

    open class AddAccountWork(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
        override fun doWork(): Result {
            Log.w(TAG, "doWork: AddAccountWork ready to do ,thread is ${Thread.currentThread().name}")
            return Result.success()
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        DefaultLogger.d(TAG, "onReceive: receive intent action is ${intent?.action}")
        if (intent == null) return
        // This branch runs before the account set changes. The post-change branch below is the
        // only other action handled; any other action falls through and does nothing.
        if (TextUtils.equals("android.accounts.LOGIN_ACCOUNTS_PRE_CHANGED", intent.action)){
            val account: Account? = intent.getParcelableExtra("extra_account")
            if (account != null && !TextUtils.equals("com.xiaomi", account.type)) {
                // 不是小米账号
                return
            }
            // A null account also stops here, so cookies are cleared only for a com.xiaomi
            // account, whatever its update type turns out to be.
            if (account == null){
                return
            }
            //重置cookie信息
            CloudUtils.clearCookies();
            // When the extra is absent, the default -1 matches neither 1 nor 2, so nothing is
            // enqueued.
            val update = intent.getIntExtra("extra_update_type", -1);
            // 1: 账号被删除
            if (1 != update) {
                return
            }
            // Work is enqueued with the application context from AiPhotoApp, and the nullable
            // context parameter is never read.
            WorkManager.getInstance(AiPhotoApp.sGetAndroidContext())
                .enqueue(
                    OneTimeWorkRequest.Builder(DeleteAccountWork::class.java)
                        .setConstraints(
                            Constraints.Builder()
                                .build()
                        )
                        .build()
                )
        } else if (TextUtils.equals("android.accounts.LOGIN_ACCOUNTS_POST_CHANGED", intent.action)){
            val account: Account? = intent.getParcelableExtra("extra_account")
            // Unlike the pre-change branch, this one leaves cookies untouched.
            if (account == null || !TextUtils.equals("com.xiaomi", account.type)) {
                return
            }
            val update = intent.getIntExtra("extra_update_type", -1);
            // 2: 账号被添加
            if (2 != update) {
                return
            }
            WorkManager.getInstance(AiPhotoApp.sGetAndroidContext())
                .enqueue(
                    OneTimeWorkRequest.Builder(AddAccountWork::class.java)
                        .setConstraints(
                            Constraints.Builder()
                                .build()
                        )
                        .build()
                )
        }
    }
}

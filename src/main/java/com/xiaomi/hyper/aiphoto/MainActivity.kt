/*
 * Transparent entry activity that requires the CTA privacy agreement first, then shows a loading
 * dialog, checks for updates and sends the user to the target page or to AiAccessActivity.
 * onCreate either calls readyJumpTargetPage directly or opens the CTA screen, and onActivityResult
 * leads back to readyJumpTargetPage. The shared mLoadingDialog's show and dismiss listeners arm
 * and cancel a 10-second timeout on mMainHandler, so dismissing the dialog by any route cancels
 * the forced finish.
 */
package com.xiaomi.hyper.aiphoto

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.lifecycleScope
import com.miui.gallery.util.AiPhotoPreferences
import com.miui.gallery.util.BaseBuildUtil
import com.miui.gallery.util.ToastUtils
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.ai.activity.AiAccessActivity
import com.xiaomi.hyper.aiphoto.ai.activity.BaseActivity
import com.xiaomi.hyper.aiphoto.ai.utils.AiGalleryUtil
import com.xiaomi.hyper.aiphoto.ai.utils.AiIntentUtils
import com.xiaomi.hyper.aiphoto.ai.utils.AiJumpGuideHelper
import com.xiaomi.hyper.aiphoto.ai.utils.AiLoadingDialogManager
import com.xiaomi.hyper.aiphoto.ai.utils.AiThreadManager
import com.xiaomi.hyper.aiphoto.ai.utils.RecoverDataUtils
import com.xiaomi.hyper.aiphoto.util.InitializerByCta
import com.xiaomi.hyper.aiphoto.util.UpgradeHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import miuix.appcompat.app.ProgressDialog

// 主入口Activity
class MainActivity : BaseActivity() {

    companion object {
        private const val REQUEST_CODE_CTA = 100
    }


    // 弹框管理
    private var mLoadingDialog: ProgressDialog? = null

    // 设置 10s 没有触发界面跳转时，自动finish界面
    private val mDismissDialogRunnable by lazy {
        // Runs only if the dialog stays shown for 10 seconds: it shows a network-failure toast,
        // dismisses the dialog and posts finish.
        Runnable {
            ToastUtils.makeText(this@MainActivity, R.string.ai_network_failed)
            mLoadingDialog?.dismiss()
            mMainHandler.post {
                finish()
            }
        }
    }
    private val mMainHandler by lazy {
        Handler(Looper.getMainLooper())
    }

    private fun showAiCtaDialog() {
        // Returns without doing anything when network access is already granted; otherwise the CTA
        // result comes back with REQUEST_CODE_CTA.
        if (AiPhotoPreferences.CTA.canConnectNetwork()) {
            return
        }
        startActivityForResult(AiIntentUtils.getCtaIntent(this), REQUEST_CODE_CTA)
    }

    // 关闭 loading 弹框后再结束界面
    override fun finish() {
        mLoadingDialog?.dismiss()
        super.finish()
    }

    private fun readyJumpTargetPage() {
        // Listeners are attached before show() so the timeout is armed on the first showing.
        mLoadingDialog?.setOnShowListener {
            // 10s 超时强制 finish
            mMainHandler.postDelayed(mDismissDialogRunnable, 10 * 1000L)
        }

        // Removing the timeout here keeps a normal dismiss from also triggering the toast and
        // finish.
        mLoadingDialog?.setOnDismissListener {
            DefaultLogger.w("TAG-MainActivity", "onDismiss: remove time over runnable")
            mMainHandler.removeCallbacks(mDismissDialogRunnable)
        }
        mLoadingDialog?.show()

        // 检查应用更新，完成后跳转
        UpgradeHelper.checkAppUpdate(this@MainActivity, true) {
            // Launched in lifecycleScope on Main, so the work is cancelled if the activity is
            // destroyed before the update check calls back.
            lifecycleScope.launch(Dispatchers.Main) {
                // 如果有使用权限，直接 do action 跳转所需界面
                if (AiGalleryUtil.hasUseAccess()) {
                    // 确保 loading 弹框显示
                    mLoadingDialog?.also { if (!it.isShowing) it.show() }

                    // 持久化使用权限
                    AiGalleryUtil.conferUseAccess()

                    // doAction runs on the request pool because recoverData blocks; doAction then
                    // moves back to Main on its own.
                    AiThreadManager.requestPool.asExecutorService().execute {
                        // 只在国内环境恢复数据
                        doAction(recoverData = !BaseBuildUtil.isInternational())
                    }
                }
                // 否则，跳转使用权申请界面
                else {
                    // Posted on mMainHandler, so removeCallbacksAndMessages in onDestroy drops
                    // this 200 ms jump if the activity is destroyed first.
                    mMainHandler.postDelayed({
                        // startActivity 和 finish 在 dialog 消失后执行
                        mLoadingDialog?.also { if (it.isShowing) it.dismiss() }

                        startActivity(Intent(this@MainActivity, AiAccessActivity::class.java))
                        finish()
                    }, 200L)
                }
            }
        }
    }

    // 按需恢复数据后跳转目标页面
    private fun doAction(recoverData: Boolean) {
        if (recoverData) {
            // 耗时操作，需在子线程调用
            RecoverDataUtils.recoverData(applicationContext)
        }
        // Called from the pool thread; lifecycleScope moves back to Main for the page jump and
        // passes the loading dialog along.
        lifecycleScope.launch(Dispatchers.Main) {
            AiJumpGuideHelper.getInstance().jumpTargetPage(
                this@MainActivity, ignoreCreation = false, trackEntranceClick = true,
                miuix.appcompat.R.style.AlertDialog_Theme_DayNight, "相册推荐页",
                this@MainActivity, mLoadingDialog
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        DefaultLogger.w(
            "TAG-MainActivity",
            "requestCode $requestCode,resultCode $resultCode"
        )
        // 666 closes the activity, -3 reopens the CTA screen, and any other code, including
        // RESULT_OK (-1) and RESULT_CANCELED (0), grants network access and proceeds.
        if (requestCode == REQUEST_CODE_CTA) {
            when (resultCode) {
                666 -> finish()
                -3 -> showAiCtaDialog() // 没有点击同意协议时，重新弹隐私协议弹窗
                else -> {
                    AiPhotoPreferences.CTA.setCanConnectNetwork(true) {
                        InitializerByCta.init(context = applicationContext)
                    }
                    readyJumpTargetPage()
                }
            }
        }
    }

    // Activity 通过 IntentFilter 拉起时，如果 Activity 没有退出，会调用此方法
    // 此时重新检查隐私协议
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        showAiCtaDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 设置窗口背景完全透明
        window.decorView.setBackgroundColor(Color.TRANSPARENT)

        // 全局 loading dialog
        mLoadingDialog =
            AiLoadingDialogManager.getLoadingDialog(
                this@MainActivity,
                themeResId = miuix.appcompat.R.style.AlertDialog_Theme_DayNight
            )

        if (AiPhotoPreferences.CTA.canConnectNetwork()) {
            readyJumpTargetPage()
        } else {
            // Activity 重建时不重复弹窗
            if (savedInstanceState == null) {
                showAiCtaDialog()
            }
        }
    }

    override fun onDestroy() {
        // Clears both the pending timeout and the delayed jump to AiAccessActivity.
        mMainHandler.removeCallbacksAndMessages(null)
        mLoadingDialog?.dismiss()
        // 注销监听
        UpgradeHelper.unregisterUpdateListener()
        super.onDestroy()
    }
}

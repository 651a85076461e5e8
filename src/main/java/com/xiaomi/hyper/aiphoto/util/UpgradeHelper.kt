/*
 * Checks for a forced upgrade through the update agent and shows a non-cancelable dialog that
 * sends the user to the market app or a web page. init must run before checkAppUpdate and records
 * this in sInit. On international builds both do nothing, except that checkAppUpdate still calls
 * checkFinishBlock. checkAppUpdate registers a listener before starting the query, and
 * unregisterUpdateListener clears that listener.
 */
package com.xiaomi.hyper.aiphoto.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.market.sdk.ServerType
import com.market.sdk.XiaomiUpdateAgent
import com.market.sdk.utils.AppGlobal
import com.miui.gallery.util.BaseBuildUtil
import com.miui.gallery.util.PackageUtils
import com.xiaomi.hyper.aiphoto.R
import miuix.appcompat.R.style
import miuix.appcompat.app.AlertDialog

object UpgradeHelper {

    private const val TAG = "UpgradeHelper"

    /**
     * Volatile so the flag written by init is seen by calls on other threads.
     */
    @Volatile
    private var sInit = false

    /**
     * 检测强更，如果强更就自动弹窗
     */
    fun checkAppUpdate(context: Context?, exitOnExit: Boolean = false, checkFinishBlock: () -> Unit) {

        // 国际版sdk不做任何处理
        if (BaseBuildUtil.isInternational()) {
            checkFinishBlock()
            return
        }

        // These early returns skip checkFinishBlock.
        if (!sInit) {
            Log.w(TAG, "checkAppUpdate: please init firstly")
            return
        }

        if (context == null) return

        XiaomiUpdateAgent.setUpdateListener { status, info ->
            when {
                // Only status 0 can lead to the dialog. Every other status goes straight to
                // checkFinishBlock.
                status == 0 -> {
                    Log.w(TAG, "checkAppUpdate: should update ")
                    val versionCode = info.versionCode
                    // When the dialog is shown, checkFinishBlock is not called, and the flow ends
                    // with the button the user picks.
                    if (shouldForceUpdate(versionCode, context)) {
                        val strongUpdateDialog = createForceDialog(context, exitOnExit)
                        if (!strongUpdateDialog.isShowing) {
                            strongUpdateDialog.show()
                        }
                    } else {
                        checkFinishBlock()
                    }

                }

                else -> {
                    Log.w(TAG, "checkAppUpdate: other status is $status")
                    checkFinishBlock()
                }
            }
        }
        XiaomiUpdateAgent.update(context, false)

    }

    /**
     * Because it is not cancelable, only the buttons close it. Each button finishes the Activity
     * only when exitOnExit is set and context is an Activity.
     */
    private fun createForceDialog(context: Context, exitOnExit: Boolean): AlertDialog =
        AlertDialog.Builder(context, style.AlertDialog_Theme_DayNight)
            .setNegativeButton(R.string.ai_cancel) { _, _ ->
                if (exitOnExit && context is Activity) {
                    context.finish()
                }
            }
            .setPositiveButton(R.string.ai_force_update_dialog_btn_text) { _, _ ->
                upgradeApp(context)
                if (exitOnExit && context is Activity) {
                    context.finish()
                }
            }
            .setTitle(R.string.ai_force_update_dialog_title)
            .setMessage(R.string.ai_force_update_dialog_msg)
            .setCancelable(false)
            .create()


    private fun isMiuiMarketExisted(context: Context): Boolean {
        return PackageUtils.isAppInstalled(context, "com.xiaomi.market")
    }

    /**
     * Offered 2001 with 1999 installed forces an update. With 2000 installed it does not.
     */
    private fun shouldForceUpdate(targetVersionCode: Int, context: Context) =
        targetVersionCode >= 2000 &&
                // 当前应用的版本没达到强更版本
                PackageUtils.getAppVersionCode(context.packageName) < 2000L

    // 通过应用商店或网页进行升级
    private fun upgradeApp(context: Context) {
        // Uses the agent's arrange() if the market app is installed. Otherwise it opens the
        // details page with ACTION_VIEW.
        if (isMiuiMarketExisted(context)) {
            XiaomiUpdateAgent.arrange()
        } else {
            val uri = Uri.parse("http://app.mi.com/details?id=com.xiaomi.hyper.aiphoto")
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    fun init(context: Context) {
        // 国际版sdk不做任何处理
        if (BaseBuildUtil.isInternational()) {
            return
        }
        // Repeated calls are ignored, so the agent is configured only once.
        if (sInit) {
            Log.w(TAG, "init: has inited")
            return
        }

        AppGlobal.setContext(context)
        XiaomiUpdateAgent.enableDebug(false)
        XiaomiUpdateAgent.setServer(ServerType.PRODUCT)
        sInit = true
    }

    fun unregisterUpdateListener() {
        if (sInit)
            XiaomiUpdateAgent.setUpdateListener(null)
    }
}

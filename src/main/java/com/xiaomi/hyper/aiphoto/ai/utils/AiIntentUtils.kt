/*
 * Gates AI image creation behind network and server checks and handles the navigation around it.
 * One path checks connectivity, shows a loading dialog on the main thread, queries remaining
 * creation times on the IO dispatcher, then either runs the caller's jump block directly or routes
 * it through a limit or confirm dialog. A second path queries the purchasable product and the
 * user's right, then shows a balance or payment tip dialog or runs the confirm action. The rest
 * unwrap a Context to its Activity, finish or exit pages, build a permission-declaration intent
 * and read typed values from launch or push intents.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.ContextThemeWrapper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.AiPhotoApp
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.bean.ImageCreateTimes
import com.xiaomi.hyper.aiphoto.ai.pay.PayDialogUtils
import com.xiaomi.hyper.aiphoto.ai.pay.PayRepository
import com.xiaomi.hyper.aiphoto.util.NetworkUtils
import com.xiaomi.mipush.sdk.MiPushMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import miuix.appcompat.app.AlertDialog
import miuix.appcompat.app.ProgressDialog
import org.json.JSONObject

/**
 * Holds only companion functions, so it serves as a static namespace; being abstract, it cannot be
 * instantiated.
 */
abstract class AiIntentUtils {
    companion object {
        /**
         * 跳转的弹框
         */
        fun ensureJumpToCreateImage(
            context: Context,
            scope: CoroutineScope,
            isUpdate: Boolean,
            dialogTheme: Int = R.style.AIDialog,
            dialog: ProgressDialog? = null,
            jumpBlock: () -> Unit
        ) {
            // Offline exits before any coroutine starts, and a dialog handed in by the caller is
            // dismissed if it is showing, so no spinner is left on screen.
            if (!NetworkUtils.isNetworkConnected()) {
                dialog?.takeIf {
                    it.isShowing
                }?.dismiss()
                AiToastUtils.makeText(context, R.string.ai_no_net_toast)
                return
            }
            // Dialogs need an Activity window, so a themed wrapper is unwrapped first; the same
            // resolved context is used for the loading dialog and for the follow-up dialogs.
            val activityContext = tryToGetActivityContext(context)
            //耗时操作，开协程
            scope.launch {
                // A caller-supplied dialog is reused instead of creating a second one, and show()
                // is skipped when it is already visible.
                val loadingDialog = withContext(Dispatchers.Main) {
                    val tempDialog = dialog
                        ?: AiLoadingDialogManager.getLoadingDialog(activityContext, themeResId = dialogTheme)
                    if (!tempDialog.isShowing) {
                        tempDialog.show()
                    }
                    tempDialog
                }
                // The dialog is dismissed inside the IO task on the main thread as soon as the
                // request ends, so it closes on both success and error before the result is
                // inspected.
                async(Dispatchers.IO) {
                    RequestUtils.queryCreateImageTimes(0).also {
                        withContext(Dispatchers.Main) {
                            //请求结束，取消弹框
                            loadingDialog.dismiss()
                        }
                    }
                }.await().apply {
                    val data = mData

                    // Both a zero error code and non-null data are required; any other combination
                    // only shows the network-failed toast and never runs the jump block.
                    if (mError == 0 && data != null) {
                        dealNetData(
                            data,
                            activityContext,
                            dialogTheme,
                            scope,
                            isUpdate,
                            jumpBlock
                        )
                    } else {
                        AiToastUtils.makeText(context, R.string.ai_network_failed)
                    }
                }
            }
        }

        /**
         * Chooses the next step from the server reply: availableTimes 0 with non-empty content
         * shows the limit dialog, availableTimes 3 with content shows the confirm dialog, and
         * empty content skips both dialogs whatever the count.
         */
        private suspend fun dealNetData(
            datas: ImageCreateTimes,
            context: Context,
            dialogTheme: Int,
            scope: CoroutineScope,
            isUpdate: Boolean,
            block: () -> Unit
        ) {
            val usageCount = datas.availableTimes
            val content = datas.content
            // An empty or null content means the server sent no text to show, so the dialog step
            // is bypassed.
            if (!content.isNullOrEmpty()) {
                //弹出弹框
                if (usageCount <= 0) {
                    //功能不可用，跳转到弹框
                    withContext(Dispatchers.Main) {
                        showCancelDialog(context, content, isUpdate, dialogTheme)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        showCreateDialog(
                            context,
                            scope,
                            content,
                            isUpdate,
                            dialogTheme,
                            block
                        )
                    }
                }
            } else {
                // Runs directly on the caller's coroutine, not forced onto Main as the dialog
                // branches are.
                block.invoke()
            }
        }

        /**
         * 跳转至支付页面前，先查询商品与余额，有余额则弹余额提示框，无则弹出支付提示框
         * @param activity 用于显示dialog的activity
         * @param showHasRightDialog 网络正常返回且有余额时，是否显示余额提示框
         * @param enterSource 发起支付的入口
         * @param netFinishAction 网络请求成功结束的回调
         * @param netExceptionAction 网络异常的回调，相对于netFinishAction，此处回调在请求失败时执行
         * @param dialogConfirmAction 弹框中确定按钮点击的回调
         */
        suspend fun readyToCreateImage(
            activity: Activity,
            showHasRightDialog: Boolean = false,
            enterSource: String = "",
            netFinishAction: () -> Unit = {},
            netExceptionAction: () -> Unit = {},
            dialogConfirmAction: () -> Unit
        ) {
            // Everything, including all three callbacks, runs on the main thread; each early
            // return leaves only the block, so later steps are skipped.
            withContext(Dispatchers.Main) {
                if (!NetworkUtils.isNetworkConnected()) {
                    netExceptionAction.invoke()
                    AiToastUtils.makeText(activity, R.string.ai_no_net_toast)
                    return@withContext
                }
                val aiImageProduct = PayRepository.queryAiImageProduct()
                // A missing product or empty rightId counts as a network failure, because the
                // right lookup below needs that id.
                if (aiImageProduct == null || aiImageProduct.rightId.isNullOrEmpty()) {
                    AiToastUtils.makeText(activity, R.string.ai_network_failed)
                    netExceptionAction.invoke()
                    return@withContext
                }
                val hasAiImageRight = PayRepository.hasAiImageRight(aiImageProduct.rightId)
                // The first value of the pair is treated as request success; the second, checked
                // below, as whether a balance already exists.
                if (!hasAiImageRight.first) {
                    AiToastUtils.makeText(activity, R.string.ai_network_failed)
                    netExceptionAction.invoke()
                    return@withContext
                }
                // Runs only once both queries succeed, before any dialog is shown.
                netFinishAction.invoke()
                if (hasAiImageRight.second) {
                    //已有余额
                    if (showHasRightDialog) {
                        PayDialogUtils.showHasRightTipDialog(
                            activity,
                            aiImageProduct.showPrice,
                            enterSource,
                            dialogConfirmAction
                        )
                    } else {
                        // With a balance and no tip requested, the confirm action runs at once
                        // without any dialog.
                        dialogConfirmAction.invoke()
                    }
                } else {
                    //无余额，弹出提示弹框
                    PayDialogUtils.showPayTipDialog(
                        activity,
                        aiImageProduct.showPrice,
                        enterSource,
                        dialogConfirmAction
                    )
                }
            }
        }

        /**
         * Dead-end dialog for an exhausted quota: its only button just closes it and the jump
         * block is never reached.
         */
        private fun showCancelDialog(
            context: Context,
            message: String?,
            isUpdate: Boolean,
            dialogTheme: Int
        ) {
            // The title varies with isUpdate, while the button label stays the same in both cases.
            val builder =
                AlertDialog.Builder(context, dialogTheme).setMessage(message ?: "")
                    .setTitle(
                        context.getString(
                            if (isUpdate) R.string.ai_image_over_limit_title_update
                            else R.string.ai_image_over_limit_title
                        )
                    )
                    .setCancelable(true)
                    .setPositiveButton(
                        context.getString(R.string.ai_image_over_limit_button_cancel)
                    ) { _, _ -> }
            builder.show()
        }

        /**
         * The jump block runs only when the positive button is pressed; cancelling or dismissing
         * the dialog drops it.
         */
        private fun showCreateDialog(
            context: Context,
            scope: CoroutineScope,
            message: String?,
            isUpdate: Boolean,
            dialogTheme: Int,
            block: () -> Unit
        ) {
            val builder = AlertDialog.Builder(context, dialogTheme)
                .setMessage(message ?: "")
                .setTitle(context.getString(R.string.ai_creation_delete_title))
                .setCancelable(true)
                .setPositiveButton(
                    context.getString(
                        if (isUpdate) R.string.ai_continue_update_image_btn
                        else R.string.ai_image_over_limit_button_create
                    )
                ) { _, _ ->
                    scope.launch {
                        // Launched in the caller's scope because the button listener is not a
                        // coroutine.
                        block.invoke()
                    }
                }
            builder.show()
        }

        fun broadcastToExitAllPage(context: Context?) {
            // A null context falls back to the application context; the broadcast stays in-process
            // and reaches only receivers registered with LocalBroadcastManager for this action.
            val localBroadcastManager =
                LocalBroadcastManager.getInstance(context ?: AiPhotoApp.sGetAndroidContext())
            //需要执行的操作，退弹框和页面
            val intent = Intent("com.ai.photo.action.EXIT_PAGE")
            localBroadcastManager.sendBroadcast(intent)
        }

        /**
         * Mirrors tryToGetActivityContext's unwrapping but finishes instead of returning; a
         * context that is neither form is silently ignored.
         */
        fun finishActivity(context: Context) {
            when (context) {
                is Activity -> {
                    context.finish()
                }

                is ContextThemeWrapper -> {
                    val baseC = context.baseContext
                    if (baseC is Activity) {
                        baseC.finish()
                    }
                }

                else -> {}
            }
        }

        fun getCtaIntent(context: Context): Intent {
            // Explicitly targets one package, so only that app can resolve the action; the
            // agreement and privacy links come from AiAgreement.
            return Intent().apply {
                setPackage("com.miui.securitycenter")
                action = "miui.intent.action.SYSTEM_PERMISSION_DECLARE_NEW"
                putExtra("appName", context.getString(R.string.app_name))
                putExtra("all_purpose", context.getString(R.string.ai_cta_purpose_msg))
                putExtra("mandatory_permission", true)
                putExtra("use_network", true)
                putExtra("user_agreement", AiAgreement.userAgreementUrl)
                putExtra("privacy_policy", AiAgreement.privacyUrl)
            }
        }

        /**
         * Returns the input unchanged when no Activity is found, so callers must not assume the
         * result is an Activity.
         */
        fun tryToGetActivityContext(context: Context): Context {
            // Activity extends ContextThemeWrapper, so the Activity branch must come first; only
            // one wrapper level is unwrapped.
            return when (context) {
                is Activity -> {
                    context
                }

                is ContextThemeWrapper -> {
                    val baseC = context.baseContext
                    if (baseC is Activity) {
                        baseC
                    } else {
                        context
                    }
                }
                else -> {
                    context
                }
            }
        }

        /**
         * Reads an extra of type T by key: from the intent's extras, else from a push message
         * under "key_message" (its extras, then its JSON content). Null when none has a T there.
         */
        inline fun <reified T> parsePushIntent(intent: Intent, key: String): T? {
            // Intent extras take priority over the push message; T is reified, so the is T checks
            // below test the real runtime type.
            val extra = intent.extras?.get(key)
            if (extra is T) return extra
            // The push message is looked up only when the direct extra is absent or of another
            // type.
            val message = intent.getSerializableExtra("key_message")
            if (message is MiPushMessage) {
                val pushValue = message.extra?.get(key)
                if (pushValue is T) return pushValue
                try {
                    // A null or malformed content makes JSONObject throw; the exception is logged
                    // and the lookup falls through to null.
                    val contentValue = JSONObject(message.content).opt(key)
                    if (contentValue is T) return contentValue
                } catch (e: Exception) {
                    DefaultLogger.e("AiIntentUtils", "parsePushIntent:exception ", e)
                }
            }
            // Reached when no source holds a value of type T, including when key_message is not a
            // push message.
            return null
        }
    }

}

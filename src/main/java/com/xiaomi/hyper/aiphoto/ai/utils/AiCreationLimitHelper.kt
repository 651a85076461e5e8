/*
 * Checks through a background query how many image creations remain, then runs the caller's
 * action, shows a tip dialog whose button runs it, or shows a limit dialog with no action.
 * checkCreateTime is the only public entry. It launches in the caller's scope and dismisses the
 * optional loading dialog on the main thread before a failure toast or either dialog. It then
 * hands the server's text to the two private dialog helpers. Each helper keeps its last dialog in
 * a companion weak reference shared by all callers.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import com.xiaomi.hyper.aiphoto.R
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import miuix.appcompat.app.AlertDialog
import miuix.appcompat.app.ProgressDialog

abstract class AiCreationLimitHelper {
    companion object {
        /**
         * Held weakly so a closed dialog, and the page it belongs to, can still be collected.
         */
        private var mCancelDialog: WeakReference<AlertDialog>? = null

        /** On screen over the given page: its themed context wraps that page's. */
        private fun AlertDialog.isShowingOver(context: Context) =
            isShowing && (this.context as? ContextWrapper)?.baseContext === context

        private fun showCancelDialog(context: Context, content: String) {
            // The weak reference reuses the dialog, with the new text, while it is on screen over
            // this page (its themed context wraps this one); a closed one or one of another page
            // is built anew.
            val dialog= (mCancelDialog?.get()?.takeIf { it.isShowingOver(context) }
                ?.apply { setMessage(content) }) ?: AlertDialog.Builder(context, R.style.AIDialog)
                .setTitle(R.string.ai_image_creation_over_limit_title)
                .setMessage(content)
                .setPositiveButton(R.string.ai_get_it_btn) { _, _ -> }
                .create().also {
                    mCancelDialog = WeakReference(it)
                }
            // A reused dialog is already on screen and is left as it is, so only a newly built one
            // reaches show.
            val showDialog = if (dialog.isShowing){
                null
            }else{
                dialog
            }
            showDialog?.apply {
                setMessage(content)
                show()
            }
        }

        /**
         * Kept the same weak, shared way as mCancelDialog, but for the dialog whose button carries
         * an action.
         */
        private var mConfirmDialog: WeakReference<AlertDialog>? = null

        private fun showConfirmDialog(context: Context, content: String, action: () -> Unit) {
            // As above; a reused dialog also takes the new action.
            val dialog= (mConfirmDialog?.get()?.takeIf { it.isShowingOver(context) }?.apply {
                setMessage(content)
                // Replacing the positive button keeps a reused dialog from running the action of
                // an earlier call.
                setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ai_get_it_btn)) { _, _ -> action() }
            }) ?: AlertDialog.Builder(context, R.style.AIDialog)
                .setTitle(R.string.ai_tip_title)
                .setMessage(content)
                .setPositiveButton(R.string.ai_get_it_btn) { _, _ -> action() }
                .create().also {
                    mConfirmDialog = WeakReference(it)
                }
            val showDialog = if (dialog.isShowing){
                null
            }else{
                dialog
            }
            showDialog?.show()
        }

        fun checkCreateTime(
            context: Context,
            scope: CoroutineScope,
            loadingDialog: ProgressDialog? = null,
            action: () -> Unit
        ) {
            scope.launch {
                val createTimesLimit = async(Dispatchers.IO) {
                    RequestUtils.queryCreateImageTimes(2)
                }.await()
                // A nonzero error code or absent data ends here with a toast, and action never
                // runs.
                if (createTimesLimit.mError != 0 || createTimesLimit.mData == null) {
                    withContext(Dispatchers.Main) {
                        loadingDialog?.dismiss()
                    }
                    AiToastUtils.makeText(context, R.string.ai_network_failed)
                    return@launch
                }

                val availableTimes = createTimesLimit.mData!!.availableTimes
                val content = createTimesLimit.mData!!.content
                // Empty text skips both dialogs and runs action at once in the scope's own
                // context, even with no times left, and leaves the loading dialog open. For
                // example, 0 times with empty text runs action, and 0 with text shows the limit
                // dialog. With 3 times and text, the tip dialog appears and its button runs
                // action.
                if (content.isNullOrEmpty()) {
                    action.invoke()
                } else
                    if (availableTimes <= 0) {
                        withContext(Dispatchers.Main) {
                            loadingDialog?.dismiss()
                            showCancelDialog(context, content)
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            loadingDialog?.dismiss()
                            showConfirmDialog(context, content, action)
                        }
                    }
            }
        }
    }
}

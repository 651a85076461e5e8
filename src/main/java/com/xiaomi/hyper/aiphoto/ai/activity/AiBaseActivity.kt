/*
 * Base activity for the AI pages: on create it requests the traditional disable strategy, paints
 * the navigation bar black and, depending on two overridable flags, registers a local receiver
 * that closes the page and a system back callback. onDestroy undoes both registrations behind the
 * same flags, so an override must return the same value at create and destroy time. Subclasses
 * show and hide one shared loading dialog through helpers that hop to the main thread first.
 */
package com.xiaomi.hyper.aiphoto.ai.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.miui.gallery.app.StrategyContext
import com.xiaomi.hyper.aiphoto.ai.utils.AiLoadingDialogManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import miuix.appcompat.app.ProgressDialog

abstract class AiBaseActivity : UnMultiWindowActivity() {

    /**
     * Lazy, so the dialog is built on first use; the dismiss in onDestroy builds it even if the
     * page never showed it.
     */
    protected val mLoadingDialog: ProgressDialog by lazy { AiLoadingDialogManager.getLoadingDialog(this) }

    /**
     * Held in a lazy so the exact instance registered in onCreate is the one unregistered in
     * onDestroy.
     */
    private val mOnBackInvokedCallback by lazy { OnBackInvokedCallback { onBackPressed() } }

    // Closes this page when the exit-page broadcast is received
    private val mExitBroadcast by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (TextUtils.equals("com.ai.photo.action.EXIT_PAGE", intent?.action)) {
                    finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestDisableStrategy(StrategyContext.DisableStrategyType.TRADITION)
        window.navigationBarColor = Color.BLACK
        // Local broadcasts only reach receivers in this process, so the exit action closes every
        // open page that kept the default flag.
        if (registerExitBroadcast()) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mExitBroadcast, IntentFilter("com.ai.photo.action.EXIT_PAGE"))
        }
        // OnBackInvokedDispatcher only exists from API 33 (TIRAMISU), so older devices keep the
        // plain onBackPressed path.
        if (useBackInvokedDispatcher() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, mOnBackInvokedCallback)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mLoadingDialog.dismiss()
        if (registerExitBroadcast()) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mExitBroadcast)
        }
        if (useBackInvokedDispatcher() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.unregisterOnBackInvokedCallback(mOnBackInvokedCallback)
        }
    }

    /**
     * Default true; an override returning false skips both the registration and the later
     * unregistration.
     */
    protected open fun registerExitBroadcast(): Boolean {
        return true
    }

    /**
     * Default false; pages returning true have the system back on API 33+ routed to their
     * onBackPressed.
     */
    protected open fun useBackInvokedDispatcher(): Boolean {
        return false
    }

    /**
     * Launching on Dispatchers.Main lets any thread call this, and the isShowing check inside the
     * coroutine prevents a second show.
     */
    protected fun showLoadingDialog() {
        lifecycleScope.launch(Dispatchers.Main) {
            if (!mLoadingDialog.isShowing) {
                mLoadingDialog.show()
            }
        }
    }

    protected fun dismissLoadingDialog() {
        lifecycleScope.launch(Dispatchers.Main) {
            if (mLoadingDialog.isShowing) {
                mLoadingDialog.dismiss()
            }
        }
    }

    companion object
}

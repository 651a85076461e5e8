/*
 * Base for gallery fragments whose host must be a miuix AppCompatActivity. onAttach checks and
 * stores the host, and onCreate applies the theme from getThemeRes and registers a resume observer
 * that requests talkback focus. A lazily built loading dialog is shown and dismissed on the main
 * thread through lifecycleScope, and it is dismissed again in onDestroy.
 */
package com.xiaomi.hyper.aiphoto.ai.fragment

import android.content.Context
import android.os.Bundle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.miui.gallery.app.fragment.GalleryFragment
import com.xiaomi.hyper.aiphoto.ai.activity.UnMultiWindowActivity
import com.xiaomi.hyper.aiphoto.ai.utils.AiLoadingDialogManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import miuix.appcompat.app.AppCompatActivity
import miuix.appcompat.app.ProgressDialog

abstract class BaseFragment : GalleryFragment() {

    /**
     * 默认使用 Theme_DayNight_NoTitle
     *
     * 可以重写切换到需要的主题
     */
    protected open fun getThemeRes(): Int {
        // A subclass that returns 0 skips the setThemeRes call in onCreate.
        return miuix.appcompat.R.style.Theme_DayNight_NoTitle
    }

    private val mLifeCycle = object : DefaultLifecycleObserver {

        // This runs on every resume, so focus is requested again each time the fragment comes back
        // to the foreground.
        override fun onResume(owner: LifecycleOwner) {
            super.onResume(owner)
            adapterTalkback()
        }
    }

    /**
     * Does nothing when the host is not an UnMultiWindowActivity.
     */
    private fun adapterTalkback() {
        (activity as? UnMultiWindowActivity)?.requestFocusWhenTalkback()
    }

    protected lateinit var mActivity: AppCompatActivity

    /**
     * Miuix组件的Loading Dialog
     */
    protected val loadingDialog: ProgressDialog by lazy {
        AiLoadingDialogManager.getLoadingDialog(requireActivity())
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        val activity = activity
        // Any other host throws IllegalArgumentException, so mActivity is set before onCreate
        // runs.
        require(activity is AppCompatActivity) { "This fragment can only be attach to miuix.appcompat.app.AppCompatActivity" }
        mActivity = activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(mLifeCycle)
        // 应用子类指定的主题
        val themeRes = getThemeRes()
        if (themeRes != 0) setThemeRes(themeRes)
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(mLifeCycle)
        // Reading isShowing here builds the lazy dialog if it was never used.
        if (loadingDialog.isShowing) loadingDialog.dismiss()
    }

    fun dismissLoadingDialog() {
        // Posting to Main lets callers use any thread, and the job is dropped once the lifecycle
        // is destroyed.
        lifecycleScope.launch(Dispatchers.Main) {
            if (loadingDialog.isShowing) {
                loadingDialog.dismiss()
            }
        }
    }

    protected fun showLoadingDialog() {
        lifecycleScope.launch(Dispatchers.Main) {
            if (!loadingDialog.isShowing) {
                loadingDialog.show()
            }
        }
    }
}

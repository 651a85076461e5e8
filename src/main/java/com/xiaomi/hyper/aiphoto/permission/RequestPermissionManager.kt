/*
 * Requests runtime permissions through one shared PermissionFragment attached to the calling
 * activity. requestPermission drops permissions that are already granted. It then either updates
 * the fragment found by its tag or creates and adds a new one with the list in its arguments, and
 * that fragment makes the system request. The boolean result tells callers whether they can go on
 * now (true) or must wait for the IRequestPermissionResult callback (false). A separate dialog
 * sends the user to the app's system settings page.
 */
package com.xiaomi.hyper.aiphoto.permission

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.fragment.app.FragmentActivity
import com.xiaomi.hyper.aiphoto.R
import com.xiaomi.hyper.aiphoto.ai.utils.PermissionUtil
import miuix.appcompat.app.AlertDialog

/**
 * There is one shared instance, created when Holder is first used and reached through getInstance.
 */
class RequestPermissionManager private constructor() {
    companion object {
        fun getInstance(): RequestPermissionManager {
            return Holder.manager
        }
    }

    private object Holder {
        val manager: RequestPermissionManager = RequestPermissionManager()
    }

    interface IRequestPermissionResult {
        fun onResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
    }

    fun hasPostNotificationPermission(
        context: FragmentActivity, result: IRequestPermissionResult?
    ): Boolean {
        // Asks for the notification permission alone, with one matching description, so the size
        // check in requestPermission passes.
        return requestPermission(
            context, listOf(PermissionUtil.getPostNotificationPermission()), listOf(
                context.getString(
                    R.string.ai_request_notification_permission_desc
                )
            ), result
        )
    }

    fun ensureRequestExternalPermission(
        context: FragmentActivity, hasPermissionAction: () -> Unit
    ) {
        hasPermissionAction()

    }

    fun hasExternalPermission(
        context: FragmentActivity, result: IRequestPermissionResult?
    ): Boolean {
        return true

    }

    fun showExternalRequestDialog(activity: Activity) {
        AlertDialog.Builder(activity, R.style.AIDialog)
            .setTitle(R.string.ai_storage_per_dialog_title)
            .setMessage(R.string.ai_storage_per_dialog_msg)
            .setPositiveButton(R.string.ai_storage_per_dialog_btn) { _, _ ->

                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // Points the settings screen at this app's own package so the user lands on its
                // details page.
                val uri = Uri.fromParts("package", activity.packageName, null)
                intent.data = uri
                activity.startActivity(intent)
            }.show()


    }

    private fun getRequestResult(
        activity: FragmentActivity, permissions: List<String>, descList: List<String?>?
    ): ArrayList<String> {
        val size = permissions.size
        val requestList: ArrayList<String> = ArrayList<String>()
        for (i in 0 until size) {
            // Keeps only the permissions not yet granted, in the order given.
            if (activity.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                requestList.add(permissions[i])
            }
        }
        return requestList
    }

    /**
     *
     * @param activity 请求权限的页面
     * @param permissions 授权列表
     * @param descList 请求权限信息 null表示不显示
     * @param result 权限处理返回
     * @return 是否处理
     */
    fun requestPermission(
        activity: FragmentActivity,
        permissions: List<String>,
        descList: List<String?>?,
        result: IRequestPermissionResult?
    ): Boolean {
        if (permissions.isEmpty()) {
            return true
        }
        // A non-empty description list must match the permissions one to one. Otherwise the method
        // returns true without asking.
        if (descList != null && !(descList.isEmpty()) && descList.size != permissions.size) {
            return true
        }
        val requestResult: ArrayList<String> = getRequestResult(activity, permissions, descList)
        if (requestResult.isEmpty()) {
            return true
        }
        val manager = activity.supportFragmentManager
        val transaction = manager.beginTransaction()
        // The fragment is found by its class's simple name, the same tag used when it is added
        // below, so repeated calls share one fragment.
        var fragment = manager.findFragmentByTag(PermissionFragment::class.java.simpleName)
        fragment?.let {
            transaction.show(it)
            if (it is PermissionFragment) {
                // An existing fragment asks again for the new list and answers the new callback.
                it.setRequestPermissionCallback(result)
                // A reused fragment without arguments gets the new callback but does not ask
                // again.
                it.takeIf { it.arguments != null }?.let {
                    it.requireArguments().putStringArrayList("permission_list", requestResult)
                    it.readyRequestPermission(it.requireArguments())
                }
            }
        } ?: run {
            // The fragment is created through the fragment factory and added without a container,
            // so it has no view and only serves the permission request.
            fragment =
                manager.fragmentFactory.instantiate( activity.classLoader, PermissionFragment::class.java.name)
            val bundle = Bundle()
            bundle.putStringArrayList("permission_list", requestResult)
            fragment?.arguments = bundle
            if (fragment is PermissionFragment) {
                (fragment as PermissionFragment).setRequestPermissionCallback(result)
            }
            fragment?.let {
                transaction.add(it, PermissionFragment::class.java.simpleName)
            }
        }
        // Lets the commit go ahead after the activity has saved its state instead of throwing.
        transaction.commitAllowingStateLoss()
        // false means the request was launched, and the outcome arrives only through the callback.
        return false
    }

}

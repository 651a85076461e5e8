/*
 * A storage permission strategy that would grant any check outright while manage-external-storage
 * is held. Because that flag is fixed to false, every check falls through to the parent MIUI file
 * API strategy.
 */
package com.miui.gallery.storage.strategies.android30

import android.content.Context
import com.miui.gallery.storage.strategies.IStoragePermissionStrategy
import com.miui.gallery.storage.strategies.android28.MIUIFileApiStorageStrategy

class ManageExternalStorageStrategy(private val context: Context) : MIUIFileApiStorageStrategy(context) {

    val mManageExternalStorageGuarded: Boolean by lazy(LazyThreadSafetyMode.NONE) {
        // 固定视为未获得管理外部存储权限
        false
    }

    override fun checkPermission(name: String?, permission: IStoragePermissionStrategy.Permission?): IStoragePermissionStrategy.PermissionResult {
        return if (mManageExternalStorageGuarded) {
            val result =  IStoragePermissionStrategy.PermissionResult(name, permission)
            // The granted result keeps the requested name and permission and only sets granted.
            result.granted = true
            result
        } else {
            super.checkPermission(name, permission)
        }
    }

    companion object
}

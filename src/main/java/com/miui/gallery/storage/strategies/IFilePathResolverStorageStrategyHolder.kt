package com.miui.gallery.storage.strategies

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * An ordered list of storage strategies; a path is served by the first one that grants it.
 */
interface IFilePathResolverStorageStrategyHolder {

    /**
     * @param strategyOrder the invoker tag of the operation asking, named in the log when no
     * strategy serves the path
     */
    fun getDocumentFile(
        strategyOrder: String,
        path: String?,
        permission: IStoragePermissionStrategy.Permission?,
        bundle: Bundle?
    ): DocumentFile?

    fun addAt(strategy: IStorageStrategy, index: Int)

    fun append(strategy: IStorageStrategy)

    /** Keeps the access the user granted to a document tree picked in the system file picker. */
    fun onHandleRequestPermissionResult(fragment: Fragment, uri: Uri?)

    fun onHandleRequestPermissionResult(activity: FragmentActivity, requestCode: Int, resultCode: Int, intent: Intent?)

    fun onHandleRequestPermissionResult(host: FragmentActivity, uri: Uri?)
}

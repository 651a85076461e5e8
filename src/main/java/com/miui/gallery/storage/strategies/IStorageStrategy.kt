package com.miui.gallery.storage.strategies

import android.os.Bundle

import androidx.documentfile.provider.DocumentFile

/**
 * One way to reach files: it hands out a DocumentFile for a path it may serve.
 */
interface IStorageStrategy : IStoragePermissionStrategy {

    /**
     * @return the document for the path, or null when this strategy is not allowed to serve it
     */
    fun getDocumentFile(path: String, permission: IStoragePermissionStrategy.Permission?, bundle: Bundle?): DocumentFile?
}

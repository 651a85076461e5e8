/*
 * Grants access per path and operation, then wraps a raw java.io file, passing along the requested
 * path. checkPermission computes the answer, getDocumentFile turns a refusal into null, and the
 * private helpers decide whether a path is the app's own and whether the app holds runtime access.
 */
package com.miui.gallery.storage.strategies.android28

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Process

import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.documentfile.provider.DocumentFileHandleRecordWrapper
import androidx.documentfile.provider.GalleryRawDocumentFile

import com.miui.gallery.storage.strategies.IStoragePermissionStrategy
import com.miui.gallery.storage.strategies.IStorageStrategy

import java.io.File

/**
 * Reaches files through the plain file API (java.io). The app's own directories are always
 * allowed; other paths need the storage permission of the operation (read for QUERY, write for
 * the others) or, from Android 11, the "all files" access.
 */
open class MIUIFileApiStorageStrategy(private val context: Context) : IStorageStrategy {

    override fun checkPermission(
        name: String?,
        permission: IStoragePermissionStrategy.Permission?
    ): IStoragePermissionStrategy.PermissionResult {
        val result = IStoragePermissionStrategy.PermissionResult(name, permission)
        // A null name is refused; own paths are checked first, so they need neither a runtime
        // permission nor the app op.
        result.granted = name != null && (isAppOwnPath(name) || hasStorageAccess(permission))
        return result
    }

    override fun getDocumentFile(
        path: String,
        permission: IStoragePermissionStrategy.Permission?,
        bundle: Bundle?
    ): DocumentFile? {
        if (!checkPermission(path, permission).granted) {
            return null
        }
        // The file's existence is not checked, so a missing file still gets a document; callers
        // such as CheckAction test exists() themselves.
        return DocumentFileHandleRecordWrapper(GalleryRawDocumentFile(null, File(path)), path)
    }

    private fun isAppOwnPath(path: String): Boolean {
        val canonical = File(path).absolutePath
        // Own roots are the parent of filesDir, the cache dir, and the parent of each external
        // files dir, so .../Android/data/pkg/files widens to .../Android/data/pkg; null entries
        // for unmounted volumes are dropped.
        val ownDirs = listOfNotNull(context.filesDir.parentFile, context.cacheDir) +
                ContextCompat.getExternalFilesDirs(context, null).filterNotNull().map { it.parentFile ?: it }
        // Matches the root itself or anything below it; the added separator keeps a sibling such
        // as /data/app2 from matching the root /data/app.
        return ownDirs.any { canonical == it.absolutePath || canonical.startsWith(it.absolutePath + File.separator) }
    }

    /** The "all files" access of Android 11+, an app op the user grants in the settings. */
    private fun isExternalStorageManager(): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        return appOps.unsafeCheckOpNoThrow(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.packageName
        ) == AppOpsManager.MODE_ALLOWED
    }

    private fun hasStorageAccess(permission: IStoragePermissionStrategy.Permission?): Boolean {
        // On Android 11+ the all-files app op overrides the per-operation permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isExternalStorageManager()) {
            return true
        }
        // A null permission takes the write branch and so needs WRITE_EXTERNAL_STORAGE.
        val needed = if (permission == IStoragePermissionStrategy.Permission.QUERY) {
            Manifest.permission.READ_EXTERNAL_STORAGE
        } else {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        }
        return ContextCompat.checkSelfPermission(context, needed) == PackageManager.PERMISSION_GRANTED
    }
}

package com.miui.gallery.storage.strategies

/**
 * Decides whether the app may do an operation on a path.
 */
interface IStoragePermissionStrategy {

    /** The operations asked for: read, create, change or remove. */
    enum class Permission {
        QUERY, INSERT, UPDATE, DELETE
    }

    /** The answer for one path and operation; refused until a strategy grants it. */
    class PermissionResult(val name: String?, val permission: Permission?) {
        var granted: Boolean = false
    }

    fun checkPermission(name: String?, permission: Permission?): PermissionResult
}

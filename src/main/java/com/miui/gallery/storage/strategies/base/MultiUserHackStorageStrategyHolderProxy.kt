/*
 * Wraps an IFilePathResolverStorageStrategyHolder. Members not written here reach the holder
 * through `by holder` interface delegation, and the explicit overrides below call the same holder,
 * so every result comes from that one wrapped instance.
 */
package com.miui.gallery.storage.strategies.base

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.miui.gallery.storage.strategies.IFilePathResolverStorageStrategyHolder
import com.miui.gallery.storage.strategies.IStoragePermissionStrategy
import com.miui.gallery.storage.strategies.IStorageStrategy

/**
 * Forwards every call to the wrapped [IFilePathResolverStorageStrategyHolder].
 */
class MultiUserHackStorageStrategyHolderProxy(
    private val context: Context,
    private val holder: IFilePathResolverStorageStrategyHolder
) : IFilePathResolverStorageStrategyHolder by holder {

    /**
     * Passes strategyOrder, path, permission and bundle unchanged, including nulls, so any null
     * handling rests with the wrapped holder.
     */
    override fun getDocumentFile(
        strategyOrder: String,
        path: String?,
        permission: IStoragePermissionStrategy.Permission?,
        bundle: Bundle?
    ): DocumentFile? {
        return holder.getDocumentFile(strategyOrder, path, permission, bundle)
    }

    /**
     * Strategy list changes are applied to the wrapped holder, so other code sharing that holder
     * instance sees them too.
     */
    override fun addAt(strategy: IStorageStrategy, index: Int) = holder.addAt(strategy, index)
    override fun append(strategy: IStorageStrategy) = holder.append(strategy)
    /**
     * There are three permission-result overloads: one for a Fragment, one for an activity with
     * request and result codes, and one for an activity with a Uri. Each returns whatever the
     * holder returns.
     */
    override fun onHandleRequestPermissionResult(fragment: Fragment, uri: Uri?) =
        holder.onHandleRequestPermissionResult(fragment, uri)
    override fun onHandleRequestPermissionResult(activity: FragmentActivity, requestCode: Int, resultCode: Int, intent: Intent?) =
        holder.onHandleRequestPermissionResult(activity, requestCode, resultCode, intent)
    override fun onHandleRequestPermissionResult(host: FragmentActivity, uri: Uri?) =
        holder.onHandleRequestPermissionResult(host, uri)

}

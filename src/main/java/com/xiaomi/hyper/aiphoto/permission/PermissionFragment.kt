/*
 * A headless fragment that asks for the permissions named in its "permission_list" argument as
 * soon as it is created, then passes the system's answer to a callback. RequestPermissionManager
 * adds it or reuses it, and can call readyRequestPermission again to ask for a new list.
 */
package com.xiaomi.hyper.aiphoto.permission

import android.os.Bundle
import android.util.Log
import com.miui.gallery.util.logger.DefaultLogger
import com.xiaomi.hyper.aiphoto.permission.RequestPermissionManager.IRequestPermissionResult
import miuix.appcompat.app.Fragment

class PermissionFragment : Fragment() {

    private var mRequestResultCallback: IRequestPermissionResult? = null
    private val mPermissionList = ArrayList<String>()

    companion object {
        private const val TAG = "PermissionFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            readyRequestPermission(it)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // When no callback is set, the result is only logged.
        mRequestResultCallback?.onResult(requestCode, permissions, grantResults)
        DefaultLogger.w(TAG, "onRequestPermissionsResult:$requestCode")
    }


    fun readyRequestPermission(bundle: Bundle) {
        // The list is cleared first so a reused fragment asks only for the latest list. A missing
        // list leaves it empty, and then no request is made.
        mPermissionList.clear()
        mPermissionList.addAll(bundle.getStringArrayList("permission_list") ?: emptyList())
        mPermissionList.iterator().forEach {
            Log.d(TAG, "readyRequestPermission: permission is $it")
        }
        if (mPermissionList.isNotEmpty()) {
            // The request code is always 0, so callbacks always receive 0.
            requestPermissions(mPermissionList.toTypedArray(), 0)
        }
    }

    fun setRequestPermissionCallback(callback: IRequestPermissionResult?) {
        mRequestResultCallback = callback
    }

}

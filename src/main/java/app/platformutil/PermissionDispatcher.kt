/*
 * Pairs each permission request with its callback by request code; the callback runs only when the
 * result is passed to dispatchPermissionResult.
 */
package app.platformutil

import android.app.Activity
import androidx.core.app.ActivityCompat

/**
 * 权限申请回调分发。通过 [requestPermissions] 发起申请并缓存回调；
 * 由 [dispatchPermissionResult] 分发结果。
 */
object PermissionDispatcher {

    /**
     * Reusing a request code before its result arrives replaces the earlier callback.
     */
    private val callbacks = HashMap<Int, PermissionCallback>()

    /** 分发权限申请结果。 */
    fun dispatchPermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        callbacks[requestCode]?.run { onRequestPermissionsResult(permissions, grantResults) }
        // Removing after the call means each callback fires at most once, and an unknown code does
        // nothing.
        callbacks.remove(requestCode)
    }

    /** 发起权限申请并缓存结果回调。 */
    fun requestPermissions(
        context: Activity,
        requestCode: Int,
        permissions: Array<String>,
        callback: PermissionCallback,
    ) {
        callbacks[requestCode] = callback
        ActivityCompat.requestPermissions(context, permissions, requestCode)
    }
}

/*
 * Reports whether the app may draw over other apps, picks the overlay window type for the running
 * API level, and opens the system page that grants the permission. getOverlayWindowType returns -1
 * when no type is allowed, so callers must check for it before creating a window.
 */
package app.platformutil

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.WindowManager

abstract class OverlayPermission {
    companion object OverlayPermissionUtil {
        fun canDrawOverlays(context: Context): Boolean {
            // Below API 23 there is no runtime overlay permission, so it is reported as granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return true
            }
            return Settings.canDrawOverlays(context)
        }

        fun getOverlayWindowType(context: Context): Int {
            // Up to API 24, TYPE_TOAST is returned without a permission check. API 25 needs the
            // permission for TYPE_PHONE, and API 26 and later need it for
            // TYPE_APPLICATION_OVERLAY.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                return WindowManager.LayoutParams.TYPE_TOAST
            }
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                if (Settings.canDrawOverlays(context)) {
                    return WindowManager.LayoutParams.TYPE_PHONE
                }
                return -1
            }
            if (canDrawOverlays(context)) {
                return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            }
            return -1
        }

        /**
         * 跳转到应用详情页里的悬浮窗权限申请页
         *
         * @param requestCode 请求码（context 为 Activity 时使用）
         */
        fun requestOverlayPermission(context: Context, requestCode: Int) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return
            }
            val intent =
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
            intent.data = Uri.parse("package:" + context.packageName)
            // Only an Activity can get the result back under requestCode. Other contexts need
            // FLAG_ACTIVITY_NEW_TASK, and requestCode is ignored for them.
            if (context is Activity) {
                context.startActivityForResult(intent, requestCode)
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        }
    }
}

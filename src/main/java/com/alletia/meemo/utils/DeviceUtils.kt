package com.alletia.meemo.utils

import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.ShortcutManager
import android.os.Build
import android.os.Process

object DeviceUtils {
    /** The app's standby bucket (UsageStatsManager.STANDBY_BUCKET_*), -1 before Android P or when unknown. */
    fun standby(context: Context): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return -1
        return try {
            (context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager).appStandbyBucket
        } catch (e: Throwable) {
            -1
        }
    }

    /** MIUI's own app-op for creating home-screen shortcuts. */
    private const val OP_MIUI_INSTALL_SHORTCUT = 10017

    /**
     * True when the app must ask for the shortcut permission first: the launcher can't pin
     * shortcuts, or MIUI's shortcut permission is not granted.
     */
    fun checkShortcutPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val manager = context.getSystemService(ShortcutManager::class.java)
        if (manager == null || !manager.isRequestPinShortcutSupported) return true
        if (!MiuiHelper.isMiui) return false
        return try {
            val ops = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val mode = AppOpsManager::class.java
                .getMethod("checkOpNoThrow", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java)
                .invoke(ops, OP_MIUI_INSTALL_SHORTCUT, Process.myUid(), context.packageName) as Int
            mode != AppOpsManager.MODE_ALLOWED
        } catch (e: Throwable) {
            true
        }
    }
}

package com.alletia.meemo.utils

import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.appwidget.AppWidgetManager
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
        return miuiShortcutDenied(context)
    }

    private fun miuiShortcutDenied(context: Context): Boolean {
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

    /** Makers whose launchers accept a direct widget pin request but never add the widget. */
    private val GUIDE_ONLY_MAKERS = setOf("vivo", "oppo", "realme", "huawei", "honor")

    /** True on ROMs where the direct widget pin does not work, so the guide page is used. */
    fun isWhitelisted(): Boolean = Build.MANUFACTURER.orEmpty().lowercase() in GUIDE_ONLY_MAKERS

    /** True when the guide page must help: the launcher can't pin widgets, or the ROM needs a permission first. */
    fun needPermissionGuide(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        val manager = AppWidgetManager.getInstance(context)
        if (manager == null || !manager.isRequestPinAppWidgetSupported) return true
        return miuiShortcutDenied(context)
    }
}

/*
 * Detects MIUI by whether its version system property is set, and opens the settings page where
 * the shortcut permission can be granted.
 */
package com.alletia.meemo.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object MiuiHelper {
    val isMiui: Boolean
        get() = OsInfo.systemProperty("ro.miui.ui.version.name").isNotEmpty()

    /** Opens MIUI's permission editor for this app (the app's details page elsewhere); false when none opens. */
    fun openShortcutPermissionSettings(activity: Activity): Boolean {
        val editor = Intent("miui.intent.action.APP_PERM_EDITOR")
            .putExtra("extra_pkgname", activity.packageName)
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName))
        // On MIUI the permission editor is tried first, with the details page as fallback.
        // Elsewhere only the details page is tried. The first intent that starts wins, and each
        // failure is logged.
        for (intent in if (isMiui) listOf(editor, details) else listOf(details)) {
            try {
                activity.startActivity(intent)
                return true
            } catch (e: Throwable) {
                log.Logger.w("MiuiHelper", "open $intent failed: $e")
            }
        }
        return false
    }
}

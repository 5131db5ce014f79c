package com.alletia.meemo.utils

import com.alletia.flutter.MeemoInitProvider

/**
 * Keeps the SDK's crash handler (MeemoInitProvider's CrashReportHandler) as the process's default
 * uncaught-exception handler when Sentry, on (re)init, installs its own in front of it.
 */
object CrashHandlerGuard {
    @Volatile
    private var ours: Thread.UncaughtExceptionHandler? = null

    /** Remembers our handler while it is the default, and puts it back when another took its place. */
    fun ensureAtTop() {
        val current = Thread.getDefaultUncaughtExceptionHandler()
        if (current is MeemoInitProvider.CrashReportHandler) {
            ours = current
        } else {
            ours?.let { Thread.setDefaultUncaughtExceptionHandler(it) }
        }
    }
}

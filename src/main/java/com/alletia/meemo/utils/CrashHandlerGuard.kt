package com.alletia.meemo.utils

import com.alletia.flutter.MeemoInitProvider

/**
 * Keeps the SDK's crash handler (MeemoInitProvider's CrashReportHandler) as the process's default
 * uncaught-exception handler when Sentry, on (re)init, puts its own handler in front of it.
 */
object CrashHandlerGuard {
    /** When the default handler wraps our handler, ours is made the default again. */
    fun ensureAtTop() {
        val current = Thread.getDefaultUncaughtExceptionHandler() ?: return
        if (current is MeemoInitProvider.CrashReportHandler) return
        val wrapped = current.javaClass.declaredFields
            .filter { Thread.UncaughtExceptionHandler::class.java.isAssignableFrom(it.type) }
            .firstNotNullOfOrNull { field -> field.isAccessible = true; field.get(current) as? MeemoInitProvider.CrashReportHandler }
        if (wrapped != null) Thread.setDefaultUncaughtExceptionHandler(wrapped)
    }
}

/*
 * Runs app-wide start-up work inside a content provider's onCreate, which the system calls when it
 * creates the provider. The provider serves no data. onCreate sets up networking and system info,
 * records auth, widget state and start time in AbiInfoHolder, and can install
 * CrashReportHandler as the default uncaught-exception handler. CrashReportHandler reads
 * PBConfigMgr flags at crash time to choose reporting and process exit.
 */
package com.alletia.flutter

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Process
import android.util.Log
import com.alletia.meemo.appwidget.AppWidgetHelper
import app.platformutil.SnsAuthHelper
import com.alletia.meemo.utils.AbiInfoHolder
import com.alletia.meemo.utils.SceneInfo
import com.alletia.meemo.utils.SystemInfo
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.net.CoreNet
import com.alletia.meemo.utils.report.EventReporter
import log.Logger as AppLogger
import sentry.SentryHelper

class MeemoInitProvider : ContentProvider() {
    private val logTag = "InitProvider"

    /**
     * Holds the handler that was installed before CrashReportHandler replaced it; stays null when
     * global_catch_exception is false.
     */
    private var defaultHandler: Thread.UncaughtExceptionHandler? = null

    override fun onCreate(): Boolean {
        return try {
            Log.i(logTag, "InitProvider onCreate")
            // Either !! throws when no context is attached; the catch below absorbs it and every
            // later step is skipped.
            val app: Context = context!!.applicationContext!!
            CoreNet.init(app)
            SystemInfo.init(app)
            val snsInfo = SnsAuthHelper.loadSnsInfo()
            val widgetState = AppWidgetHelper.getWidgetState(app)
            AbiInfoHolder.getInstance().setWidgetState(widgetState)
            // A null or empty auth value leaves AbiInfoHolder without auth info and only
            // logs.
            if (snsInfo == null || snsInfo.isEmpty()) {
                Log.d(logTag, "auth info is null")
            } else {
                AbiInfoHolder.getInstance().updateAuthInfo(snsInfo)
            }
            AbiInfoHolder.getInstance().setStartTime(System.currentTimeMillis())
            SceneInfo.init()
            // The default is true, so the crash handler is installed unless the config explicitly
            // turns it off.
            val catchExceptionConfig = PBConfigMgr.getInstance().getBoolean(
                "global_catch_exception",
                true
            )
            AppLogger.log(logTag, "InitProvider onCreate catchExceptionConfig: $catchExceptionConfig")
            if (catchExceptionConfig) {
                defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
                Thread.setDefaultUncaughtExceptionHandler(CrashReportHandler(defaultHandler))
            }
            SentryHelper.init()
            // Both paths return true, so a failure never stops the provider loading; steps after
            // the failing one, such as SentryHelper.init, simply do not run.
            true
        } catch (e: Throwable) {
            Log.e(logTag, "onCreate", e)
            true
        }
    }

    /**
     * The data methods are stubs: queries and types give null, and insert, delete and update
     * change nothing.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String?>?): Int {
        return 0
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String?>?,
    ): Int {
        return 0
    }

    // Reports uncaught exceptions according to remote config, then exits or hands them to the previous handler
    class CrashReportHandler(private val originalHandler: Thread.UncaughtExceptionHandler?) :
        Thread.UncaughtExceptionHandler {
        /**
         * Logs first, then reports if enabled, then sends to Sentry, and only after that checks
         * whether to exit.
         */
        override fun uncaughtException(t: Thread, e: Throwable) {
            try {
                val stackTrace = Log.getStackTraceString(e)
                // The default is false, so the customPerf crash event is sent only when config
                // enables it.
                val reportCrash = PBConfigMgr.getInstance().getBoolean(
                    "global_report_exception", false
                )

                Log.e("InitProvider", "uncaughtException", e)

                if (reportCrash) {
                    // channel takes e.message, which is null for exceptions without a message.
                    EventReporter.report(
                        "customPerf", mapOf(
                            "name" to "crash",
                            "channel" to e.message,
                            "desc" to stackTrace,
                        )
                    )

                }

                val reportToSentry = PBConfigMgr.getInstance().getBoolean(
                    "sentry_native_report", true
                )
                if (reportToSentry) {
                    SentryHelper.captureException("GlobalUnCatch", e)
                }
            } catch (e1: Throwable) {
                Log.e("InitProvider", "report crash error", e1)


            }
            // With the default false, the handler that was there before takes the crash over
            // (on Android it ends the process).
            val exitApp = PBConfigMgr.getInstance().getBoolean("crash_exit_app", false)
            if (exitApp) {
                // 杀死自己进程
                Process.killProcess(Process.myPid())
            } else {
                originalHandler?.uncaughtException(t, e)
            }
        }
    }

}

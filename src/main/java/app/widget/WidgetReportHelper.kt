/*
 * Sends widget analytics events: one when the app is launched from a widget, and a count of
 * installed widgets at most once per calendar day. Launch parameters come from the intent's "url"
 * extra, read as a Uri query with a raw-string fallback. The daily limit depends on
 * InstallTimeReportCallback, which saves the report time in PrefsStore only after a successful
 * report, so a failed or skipped report is tried again on a later call the same day.
 */
package app.widget

import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.utils.PrefsStore
import com.alletia.meemo.utils.SceneProvider
import com.alletia.meemo.utils.SizeFormatter
import com.alletia.meemo.utils.SystemInfo
import com.alletia.meemo.utils.UrlParamParser
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.report.QAPMReport
import com.alletia.meemo.utils.report.ReportManager
import logging.AppLogger
import widgetinstall.ParamKeys

object WidgetReportHelper {

    /**
     * Saves the current time under the key only when the report succeeded; a failure leaves the
     * previous time in place.
     */
    class InstallTimeReportCallback(private val key: String) : QAPMReport.ReportCallback {
        override fun onReportFinished(isSuccess: Boolean, error: String?) {
            if (isSuccess) {
                PrefsStore.putLong(key, System.currentTimeMillis())
            }
        }
    }

    /**
     * Each value is read from the parsed Uri first. If that is blank and the raw string contains
     * "key=", it is read by string search instead. A null url gives three nulls.
     */
    private fun parseLaunchParams(url: String?): Triple<String?, String?, String?> {
        val uri = UrlParamParser.parseUriOrNull(url)
        var from = uri?.getQueryParameter("from")
        var type = uri?.getQueryParameter("type")
        var scene = uri?.getQueryParameter(ParamKeys.scene)

        // Uri 取不到参数时按字符串截取
        if (from.isNullOrBlank() && url?.contains("from=") == true) {
            from = UrlParamParser.getQueryParam(url, "from")
        }
        if (type.isNullOrBlank() && url?.contains("type=") == true) {
            type = UrlParamParser.getQueryParam(url, "type")
        }
        // The Uri lookup uses ParamKeys.scene, but the string fallback searches for "scence".
        if (scene.isNullOrBlank() && url?.contains("scence=") == true) {
            scene = UrlParamParser.getQueryParam(url, "scence")
        }
        AppLogger.i("WidgetReportHelper", "launch from: from: $from scene:$scene url:$url")
        return Triple(from, type, scene)
    }

    fun reportLaunchFromWidget(intent: Intent) {
        try {
            val url = intent.getStringExtra("url")
            val (from, type, scene) = parseLaunchParams(url)
            val uri = UrlParamParser.parseUriOrNull(url)
            AppLogger.i("WidgetReportHelper", "reportLaunchFromWidget url:$url")
            // Only a from value of exactly "app_widget" is reported, so a missing url, which gives
            // a null from, returns here.
            if (from != "app_widget") {
                AppLogger.w("WidgetReportHelper", "reportLaunchFromWidget not launch from widget, return")
                return
            }
            // extra is read only from the parsed Uri, with no string fallback, and defaults to "".
            val extra = uri?.getQueryParameter("extra") ?: ""
            AppLogger.i("WidgetReportHelper", "reportLaunchFromWidget launch from widget, extra:$extra uri:$uri")

            ReportManager.report("ei", hashMapOf("name" to "launch_from_widget", "type" to (type ?: ""), "scence" to (scene ?: ""), "extra" to extra))
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun reportInstalledWidgets(context: Context) {
        try {
            val lastReportInstallTime = PrefsStore.getLong("last_report_install_time")
            // The report runs when "report_installed_widget" is on (default true) and the stored
            // time is not today. The time is only stored by InstallTimeReportCallback after a
            // successful report.
            if (PBConfigMgr.get()
                    .getBoolean("report_installed_widget", true) && !DateUtils.isToday(
                    lastReportInstallTime
                )) {
                val counts = AppWidgetHelper.countInstalledWidgets(context)
                // With zero widgets nothing is reported and no time is stored, so the count is
                // checked again on the next call.
                if (counts > 0) {
                    val memorySize =
                        SizeFormatter.format((SystemInfo.holder.totalMemory*1.0)/(1024*1024)) //MB
                    val model = SystemInfo.holder.model
                    // The callback key must match the key read above, or the once-per-day check
                    // never sees the stored time.
                    ReportManager.report(
                        "ei",
                        hashMapOf(
                            "name" to "installed_widget",
                            "type" to counts.toString(),
                            "code" to memorySize,
                            "desc" to model,
                            "scence" to SceneProvider.currentScene()
                        ),
                        callback = InstallTimeReportCallback("last_report_install_time")
                    )
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            AppLogger.e("WidgetReportHelper", "", e)
        }
    }
}

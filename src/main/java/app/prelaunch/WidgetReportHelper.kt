/*
 * Sends analytics events about widget use. reportLaunchFromWidget reads the "url" extra, extracts
 * "from", "type" and the scene, and reports only launches whose "from" is "app_widget", as either
 * live_activity_launch or launch_from_widget. reportInstalledWidgets sends at most one
 * installed_widget event per calendar day when enabled. Only InstallTimeCallback records the last
 * report time, and only on success, so a failed send is retried on a later call that same day.
 */
package app.prelaunch

import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.utils.ConfigFlags
import com.alletia.meemo.utils.MeemoUtil
import com.alletia.meemo.utils.SceneInfo
import com.alletia.meemo.utils.SizeFormatUtil
import com.alletia.meemo.utils.UriParser
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.report.EventReporter
import com.alletia.meemo.utils.report.QAPMReport
import log.Logger
import java.util.HashMap

private const val TAG = "WidgetReportHelper"

object WidgetReportHelper {
    /**
     * Each value is taken from the parsed Uri first; if blank and the key text appears in the raw
     * string, UriParser.queryParam is tried instead. The scene fallback searches for the literal
     * "scence". Any element can remain null.
     */
    private fun parseLaunchParams(url: String?): Triple<String?, String?, String?> {
        val uri = UriParser.parseUri(url)
        var from = uri?.getQueryParameter("from")
        var type = uri?.getQueryParameter("type")
        var scene = uri?.getQueryParameter(ParamKeys.sceneKey())
        if (from.isNullOrBlank() && url?.contains("from=") == true) {
            from = UriParser.queryParam(url, "from")
        }
        if (type.isNullOrBlank() && url?.contains("type=") == true) {
            type = UriParser.queryParam(url, "type")
        }
        if (scene.isNullOrBlank() && url?.contains("scence=") == true) {
            scene = UriParser.queryParam(url, "scence")
        }
        Logger.i(TAG, "launch from: from: $from scene:$scene url:$url")
        return Triple(from, type, scene)
    }

    fun reportLaunchFromWidget(intent: Intent) {
        try {
            val url = intent.getStringExtra("url")
            val (from, type, scene) = parseLaunchParams(url)
            val uri = UriParser.parseUri(url)
            Logger.i(TAG, "reportLaunchFromWidget url:$url")
            if (from == "app_widget") {
                val extra = uri?.getQueryParameter("extra") ?: ""
                Logger.i(TAG, "reportLaunchFromWidget launch from widget, extra:$extra uri:$uri")
                val subType = uri?.getQueryParameter("sub_type").orEmpty()
                // When this config is false, live-activity launches are counted as
                // launch_from_widget.
                val separateLiveActivity = PBConfigMgr.getInstance().getBoolean("sep_live_activity_launch", true)
                // Either a sub_type of "live_activity" or a scene of "live_activity" selects the
                // live-activity event.
                if (separateLiveActivity && (subType == "live_activity" || scene == "live_activity")) {
                    Logger.i(TAG, "reportLaunchFromWidget push")
                    EventReporter.report(
                        "ei",
                        HashMap<String, String>().apply {
                            put("name", "live_activity_launch")
                            // Null values become empty strings because the map holds non-null
                            // Strings.
                            put("type", type ?: "")
                            put("scence", scene ?: "")
                            put("extra", extra)
                        }
                    )
                } else {
                    EventReporter.report(
                        "ei",
                        HashMap<String, String>().apply {
                            put("name", "launch_from_widget")
                            put("type", type ?: "")
                            put("scence", scene ?: "")
                            put("extra", extra)
                        }
                    )
                }
            } else {
                Logger.w(TAG, "reportLaunchFromWidget not launch from widget, return")
            }
        } catch (t: Throwable) {
            // Exceptions are only printed, so reporting never disrupts the launch.
            t.printStackTrace()
        }
    }

    /**
     * 上报当前已安装的微件数量，当天已上报过则跳过。
     */
    fun reportInstalledWidgets(context: Context) {
        try {
            val lastReportTime = ConfigFlags.getLong("last_report_install_time")
            val isEnable = PBConfigMgr.getInstance().getBoolean("report_installed_widget", true)
            // When disabled, the method returns before counting widgets or touching the stored
            // time.
            if (!isEnable) return
            // DateUtils.isToday compares against the current day in the device's time zone, so a
            // timestamp from an earlier day triggers a new report.
            if (!DateUtils.isToday(lastReportTime)) {
                val widgetCount = AppWidgetHelper.countInstalledWidgets(context)
                // With zero widgets, nothing is sent and no time is stored, so the count is
                // checked again on every call that day.
                if (widgetCount > 0) {
                    val available = MeemoUtil.getAvailableDataBytes()
                    // Bytes are divided by 1048576 to get MiB; for example, 524288000 bytes gives
                    // 500.0 before formatting.
                    val availableMb = SizeFormatUtil.format(available * 1.0 / 1048576)
                    EventReporter.report("ei", HashMap<String, String>().apply {
                        put("name", "installed_widget")
                        put("type", widgetCount.toString())
                        put("code", availableMb)
                        put("desc", MeemoUtil.getCurrentInstructionSet())
                        put("scence", SceneInfo.getScene())
                    }, callback = InstallTimeCallback("last_report_install_time"))
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            Logger.e(TAG, "", t)
        }
    }

    /**
     * 上报成功后记录本次上报时间。
     */
    private class InstallTimeCallback(private val key: String) : QAPMReport.Callback {
        /**
         * Only a successful send stores the current time under the key, which the isToday check
         * above then reads.
         */
        override fun onResult(success: Boolean, msg: String) {
            if (success) {
                ConfigFlags.putLong(key, System.currentTimeMillis())
            }
        }
    }
}

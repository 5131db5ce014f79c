/*
 * Handles an intent asking to install a home-screen widget. It resolves user info, widget type and
 * scene from the intent, may save the SNS info, and records stats. It then either opens the
 * Flutter "/add_widget_guide" page through MeemoSDK.launchClub or asks WidgetStats to pin the
 * widget directly, and reports game_install_widget.
 */
package app.prelaunch

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import app.platformutil.SnsAuthHelper
import com.alletia.flutter.MeemoSDK
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.utils.DeviceUtils
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.report.EventReporter
import log.Logger
import stats.WidgetStats

/**
 * 小组件安装/固定请求
 *
 * 负责引导用户通过 Flutter 引导页安装或固定小组件。
 */
object GameWidgetInstallHelper {
    /**
     * Builds the guide route. For example, type 2 with "openid=a" gives
     * "/add_widget_guide?&type=2&needPerm=1&openid=a"; when userInfo already contains "type=", no
     * type is added. The log records only whether openid or ticket is present.
     */
    private fun launchPinWidgetGuide(context: Context, widgetType: Int, userInfo: String) {
        var finalInitialRoute = "/add_widget_guide?" + (if (!userInfo.contains("type=")) {
            "&type=${widgetType}"} else ""
        ) + "&needPerm=1&${userInfo}"
        Logger.debug(
            "GameWidgetInstallHelper",
            "pin_widget_request hasOpenid:${finalInitialRoute.contains("openid", true)} hasTicket:${finalInitialRoute.contains("ticket", true)}"
        )
        MeemoSDK.launchClub(context, finalInitialRoute)
    }

    fun requestInstallWidget(applicationContext: Context, intent: Intent) {
        val info = WidgetDispatcher.resolveWidgetInfo(intent)
        val userInfo = info.first

        val widgetType = info.second

        val scene = info.third
        try {
            // SNS info is saved only when the remote key "no_event" is true (default false) and
            // userInfo contains "openid", matched case-insensitively.
            val saveUserInfo = PBConfigMgr.getInstance().getBoolean("no_event", false)
            Logger.debug("GameWidgetInstallHelper", "saveUserInfo:$saveUserInfo")
            if (userInfo != null && userInfo.contains("env=0")) {
                Log.d(
                    "GameWidgetInstallHelper",
                    "ACTION_REQ_INSTALL_WIDGET widgetType:$widgetType"
                )
            }
            if (saveUserInfo && userInfo != null && userInfo.contains("openid", true)) {
                SnsAuthHelper.saveSnsInfo(applicationContext, userInfo)
            }
        } catch (tr: Throwable) {
            tr.printStackTrace()
            Logger.error("GameWidgetInstallHelper", "pin_widget_request", tr)
        }
        // Stats are recorded even if the block above threw.
        WidgetStats.record(widgetType, scene)
        try {
            val installWidgetType = AppWidgetHelper.getDartType(widgetType.ordinal)
            val needPerm = DeviceUtils.needPermissionGuide(applicationContext)
            val manu = Build.MANUFACTURER
            // Reported as "channel": true when the device is whitelisted or needs the permission
            // guide.
            val channel = DeviceUtils.isWhitelisted() || needPerm
            Logger.info("GameWidgetInstallHelper", "needPerm:$needPerm manu:$manu")

            // The widget is pinned directly only on API 26 or later, on a device that is not
            // whitelisted and needs no permission guide. Every other case opens the guide page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !DeviceUtils.isWhitelisted()) {
                if (needPerm == true) {
                    launchPinWidgetGuide(
                        applicationContext, installWidgetType,
                        SnsAuthHelper.resolveRouteQuery(userInfo)
                    )
                } else {
                    WidgetStats.requestPin(
                        applicationContext, AppWidgetHelper.getWidgetClass(widgetType.ordinal),
                        AppWidgetHelper.toDartAppWidgetType(AppWidgetHelper.getDartType(widgetType.ordinal))
                    )
                }
            } else {
                launchPinWidgetGuide(
                    applicationContext, installWidgetType,
                    SnsAuthHelper.resolveRouteQuery(userInfo)
                )
            }
            // Sent after either path. If launching or pinning throws, this report is skipped.
            EventReporter.report(
                "ei", hashMapOf(
                    "name" to "game_install_widget",
                    "type" to widgetType.toString(),
                    "scence" to scene,
                    "channel" to channel.toString(),
                )
            )
        } catch (tr: Throwable) {
            tr.printStackTrace()
            Logger.error("GameWidgetInstallHelper", "", tr)
        }
    }
}

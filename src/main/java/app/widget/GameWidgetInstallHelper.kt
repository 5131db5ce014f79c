/*
 * Handles a widget install request carried by an intent. It takes router, widget type and scene
 * from WidgetDispatcher.parseWidgetParams, binds an account when the router allows it, and records
 * the request with WidgetInstallTracker. It then either opens the guide page in the SDK or asks
 * the system to pin the widget, and finally sends a report. The two try blocks are independent, so
 * a failure during account binding still lets tracking, the install step and the report run.
 */
package app.widget

import account.WidgetAccountHelper
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.alletia.flutter.MeemoSDK
import com.alletia.flutter.utils.UrlUtil
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.utils.DeviceUtils
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.report.ReportManager
import logging.AppLogger
import widgetinstall.WidgetInstallTracker

object GameWidgetInstallHelper {
    fun handleInstallRequest(applicationContext: Context, intent: Intent) {
        val (initRouter, widgetType, scene) = WidgetDispatcher.parseWidgetParams(intent)
        try {
            val saveUserInfo = PBConfigMgr.get().getBoolean("no_event", false)
            AppLogger.i("GameWidgetInstallHelper", "saveUserInfo:$saveUserInfo")

            // The masked router is logged only when it contains "env=0"; this has no effect on
            // behaviour.
            if (initRouter != null && initRouter.contains("env=0")) {
                Log.d("GameWidgetInstallHelper","ACTION_REQ_INSTALL_WIDGET widgetType:$widgetType initRouter:${UrlUtil.maskUrl(initRouter)}")
            }
            // Account binding needs the "no_event" config flag to be true and the router to
            // contain "openid" in any letter case. A null router always skips this step.
            if (saveUserInfo
                    && initRouter != null && initRouter.contains(
                    "openid",
                    ignoreCase = true
                )) {
                 WidgetAccountHelper.bindAccount(
                    applicationContext,
                    initRouter
                )
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            AppLogger.e("GameWidgetInstallHelper","pin_widget_request", e)
        }

        // 记录启动信息
        WidgetInstallTracker.track(widgetType, scene)
        try {
            val dartAppWidgetType = AppWidgetHelper.toDartType(widgetType)
            val needPerm = DeviceUtils.hasPermission(applicationContext)
            AppLogger.d("GameWidgetInstallHelper","needPerm:$needPerm manu:${Build.MANUFACTURER}")
            // 写入上报信息
            val channel = DeviceUtils.isWhitelisted() || needPerm
            // On API 26 and later on a non-whitelisted device, needPerm picks the path: true opens
            // the guide page, and false fires a system pin request for the provider of this widget
            // type. Older or whitelisted devices always get the guide page.
            if(Build.VERSION.SDK_INT >= 26 && !DeviceUtils.isWhitelisted()){
                if (needPerm) {
                    launchWidgetGuide(applicationContext, dartAppWidgetType, WidgetAccountHelper.withAccount(initRouter));
                } else {
                    val providerClass = AppWidgetHelper.providerClassOf(widgetType)
                    val appWidgetType = AppWidgetHelper.toAppWidgetType(widgetType)
                    WidgetInstallTracker.requestPin(applicationContext, providerClass, appWidgetType)
                }
            }else{
                launchWidgetGuide(applicationContext, dartAppWidgetType, WidgetAccountHelper.withAccount(initRouter))
            }
            // The report is sent after either install path, but only if nothing above threw in
            // this try block.
            ReportManager.report(
                "ei", mapOf(
                    "name" to "game_install_widget",
                    "type" to widgetType.toString(),
                    "scence" to scene,
                    "channel" to channel.toString(),
                )
            )
        } catch (e: Throwable) {
            e.printStackTrace()
            AppLogger.e("GameWidgetInstallHelper", "", e)
        }
        return
    }

    /**
     * Builds the guide route by putting the guide path and flags before the given route. For
     * example, dart type 3 with "openid=x" gives "/add_widget_guide?&type=3&needPerm=1&openid=x".
     * If the route already contains "type=", no type is added in front and it yields
     * "/add_widget_guide?&needPerm=1&..." instead.
     */
    private fun launchWidgetGuide(applicationContext: Context, dartAppWidgetType: Int, initialRoute: String) {
        val widgetTypeStr = if (!initialRoute.contains("type=")) "&type=$dartAppWidgetType" else ""
        val finalInitialRoute = "/add_widget_guide?$widgetTypeStr&needPerm=1&${initialRoute}"
        // hasOpenid and hasTicket are only logged; they don't change the route that is launched.
        val hasOpenid = finalInitialRoute.contains("openid", ignoreCase = true)
        val hasTicket = finalInitialRoute.contains("ticket", ignoreCase = true)
        AppLogger.i(
            "GameWidgetInstallHelper",
            "pin_widget_request hasOpenid:$hasOpenid hasTicket:$hasTicket finalInitialRoute:${UrlUtil.maskUrl(finalInitialRoute)}"
        )
        MeemoSDK.launchClub(applicationContext, finalInitialRoute)
    }
}

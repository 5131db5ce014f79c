/*
 * Decides whether a launch intent is a widget install request and routes it.
 * handleInstallWidgetAction normalises the "init_router" extra by appending the widget type,
 * writes it back to the intent and passes it to dispatchIfWidgetRequest. That method checks the
 * universal-API config and the guide path, then calls dispatchInstallRequest.
 * dispatchInstallRequest either fires a system pin request and returns true, or rewrites
 * "init_router" with needPerm and type and returns false, leaving the rewritten intent for the
 * caller. The intent extra is the state shared along this chain; parseWidgetParams is also used by
 * GameWidgetInstallHelper.
 */
package app.widget

import account.WidgetAccountHelper
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import com.alletia.flutter.utils.UrlUtil
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetType
import com.alletia.meemo.utils.DeviceCapabilities
import com.alletia.meemo.utils.DeviceUtils
import com.alletia.meemo.utils.UrlParamParser
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.report.ReportManager
import logging.AppLogger
import widgetinstall.WidgetInstallTracker

object WidgetDispatcher {
    private val tag: String = "WidgetDispatcher"

    /**
     * Returns true only when the dispatch chain issued a system pin request. A missing router is
     * treated as "", and a missing widget type defaults to 0.
     */
    fun handleInstallWidgetAction(applicationContext: Context, intent: Intent): Boolean {
        val initRouter = intent.getStringExtra("init_router") ?: ""
        val widgetType = intent.getIntExtra("game_req_widget_type", 0)
        // 启动页面拼接参数增加type
        var newUrl = parseWidgetInstallUri(initRouter)
        try {
            // A router that is not a guide URL is still parsed as a generic URI and gets a type
            // parameter. It is later rejected by the path check in dispatchIfWidgetRequest, so for
            // example "/home?x=1" ends with false after the extra has been overwritten.
            if (newUrl == null) {
                AppLogger.v(tag, "Not a launch widget guide, will convert to widget guide")
                newUrl = UrlUtil.parseUriOrNull(initRouter)
            }
            if (newUrl != null) {
                newUrl = UrlUtil.appendParamsToUri(newUrl, mapOf("type" to widgetType.toString()))
            }
            AppLogger.i(tag, "after reassemble, newUrl: ${UrlUtil.maskUrl(newUrl.toString())}")
            if (newUrl != null) {
                // The intent must carry the new URL, because dispatchIfWidgetRequest and
                // dispatchInstallRequest read the router from the intent, not from a parameter.
                intent.putExtra("init_router", newUrl.toString())
                return dispatchIfWidgetRequest(applicationContext, intent)
            } else {
                AppLogger.w(tag, "ACTION_REQ_INSTALL_WIDGET null url, origin:${UrlUtil.maskUrl(initRouter)}")
            }
        } catch (e: Throwable) {
            AppLogger.e(tag, "ACTION_REQ_INSTALL_WIDGET", e)
        }
        // Reached when the URL could not be parsed at all or an exception was thrown; both cases
        // count as not handled.
        return false
    }

    // 检查Uri是否能启动到widget guide页面
    fun parseWidgetInstallUri(url: String): Uri? {
        // Only an exact path of "/add_widget_guide" matches. "/add_widget_guide/" or "/home"
        // return null. The type query value is read only for logging.
        val uri = UrlParamParser.parseUriOrNull(url) ?: return null
        val path = uri.path
        val type = uri.getQueryParameter("type")

        AppLogger.d(tag, "isWidgetInstallRequest path:$path type:$type")
        if ("/add_widget_guide" == path) {
            return uri
        }
        return null
    }

    /**
     * Returns the raw router (which may be null), the resolved widget type and the scene. An
     * intent type extra other than -1 is used as given.
     */
    fun parseWidgetParams(intent: Intent): Triple<String?, Int, String> {
        val initRouter = intent.getStringExtra("init_router")
        var widgetType = intent.getIntExtra("game_req_widget_type", -1)
        if (widgetType == -1) {
            AppLogger.v(tag, "widgetType is $widgetType, parse form initialRoute: ${UrlUtil.maskUrl(initRouter)}")
            try {
                // With no type extra, the "type" query value is used, defaulting to "0", and is
                // converted by toWidgetType only when that config flag is on. For example,
                // "type=abc" throws on toInt; the exception is caught and the type stays -1.
                widgetType = UrlParamParser.getParam(initRouter ?: "", "type", "0").toInt()
                if (PBConfigMgr.get().getBoolean("enable_dartType_to_widgetType", false)) {
                    widgetType = AppWidgetHelper.toWidgetType(widgetType)
                }
            } catch (e: Exception) {
                AppLogger.w(tag, "parse widgetType error: ${e.message} \ninitialRoute: ${UrlUtil.maskUrl(initRouter)}")
            }
        }
        // Any type still at -1 becomes the TYPE_FRIEND ordinal. A router with no type parameter
        // resolves to 0 instead and does not reach this fallback.
        if(widgetType == -1){
            widgetType = WidgetType.TYPE_FRIEND.ordinal
        }
        // Scene comes from the intent extra first, then the "scene" query value, then
        // "game_scene"; it ends as the lookup's result when all are empty.
        var scene = intent.getStringExtra("scene") ?: ""
        if (scene.isEmpty()) {
            scene = UrlParamParser.getParam(initRouter ?: "", "scene")
        }
        if (scene.isEmpty()) {
            scene = UrlParamParser.getParam(initRouter ?: "", "game_scene")
        }
        return Triple(initRouter, widgetType, scene)
    }

    /**
     * Returns true only when a pin request was sent. Every other path returns false, and on the
     * two guide paths "init_router" has been rewritten first.
     */
    private fun dispatchInstallRequest(context: Context, intent: Intent): Boolean {
        try {
            val (initRouter, widgetType, scene) = parseWidgetParams(intent)
            // 记录启动信息
            WidgetInstallTracker.track(widgetType, scene)
            val saveUserInfo = PBConfigMgr.get().getBoolean("no_event", false)
            AppLogger.i(tag, "saveUserInfo:$saveUserInfo scene:$scene")

            if (initRouter != null && initRouter.contains("env=0")) {
                AppLogger.i(tag, "gameReqWidgetInstall final widgetType:$widgetType initRouter:${UrlUtil.maskUrl(initRouter)}")
            }
            if (saveUserInfo
                    && initRouter != null && initRouter.contains(
                    "openid",
                    ignoreCase = true
                )) {
                WidgetAccountHelper.bindAccount(
                    context,
                    initRouter
                )
            }

            // An empty or null router on a device that supports universal widgets shows a toast
            // when "show_illegal_toast" is on (default true). Processing still continues
            // afterwards.
            if ((initRouter == null || initRouter.isEmpty())
                    && DeviceCapabilities.instance.info().isUniversalWidgetSupported()
                    &&PBConfigMgr.get().getBoolean("show_illegal_toast", true)) {
                Toast.makeText(context, "guide install request illegal", Toast.LENGTH_SHORT).show()
                AppLogger.w(tag, "guide install request illegal initialRoute:${UrlUtil.maskUrl(initRouter)}")
            }

            val dartAppWidgetType = AppWidgetHelper.toDartType(widgetType)
            // 写入上报信息
            val channel = DeviceUtils.isWhitelisted() || DeviceUtils.hasPermission(context)
            ReportManager.report(
                "ei", mapOf(
                    "name" to "game_install_widget",
                    "type" to widgetType.toString(),
                    "scence" to scene,
                    "channel" to channel.toString(),
                    "extra" to "1"
                )
            )
            val pairList: MutableList<Pair<String, String>> = mutableListOf()
            // needPerm is "1" unless "guide_auto_install" is false. Both pairs are appended to the
            // router on the guide paths.
            val autoInstall = PBConfigMgr.get().getBoolean("guide_auto_install", true)
            pairList.add(Pair("needPerm", if (autoInstall)  "1" else "0"))
            pairList.add(Pair("type", dartAppWidgetType.toString()))
            // Same device split as in GameWidgetInstallHelper, but hasPermission is queried again
            // here. With permission, or on an old or whitelisted device, the router is rewritten
            // and false is returned; without permission, the system pin dialog is used and true is
            // returned.
            if (Build.VERSION.SDK_INT >= 26 && !DeviceUtils.isWhitelisted()) {
                if (DeviceUtils.hasPermission(context)) {
                    val finalInitialRouteUri = UrlUtil.parseUri(UrlUtil.appendParams(initRouter ?: "", pairList.toMap()))
                    intent.putExtra("init_router", finalInitialRouteUri.toString())
                    AppLogger.i(tag, "needPermGuide finalInitRoute:${UrlUtil.maskUrl(finalInitialRouteUri.toString())}")
                    return false
                } else {
                    // 请求授权,提醒用户添加
                    val providerClass = AppWidgetHelper.providerClassOf(widgetType)
                    // Like the provider class, the pin request's type comes from the raw widget type.
                    val finalDartAppWidgetType = AppWidgetHelper.toAppWidgetType(widgetType)
                    AppLogger.i(tag, "finalDartAppWidgetType:$finalDartAppWidgetType")
                    // 拉起系统的添加弹窗
                    WidgetInstallTracker.requestPin(context, providerClass, finalDartAppWidgetType)
                    return true
                }
            } else {
                val finalInitialRouteUri = UrlUtil.parseUri(UrlUtil.appendParams(initRouter ?: "", pairList.toMap()))
                intent.putExtra("init_router", finalInitialRouteUri.toString())
                AppLogger.i(tag, "Cur device in whitelist, finalInitRoute:${UrlUtil.maskUrl(finalInitialRouteUri.toString())}")
                return false
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            AppLogger.e(tag, "", e)
        }
        return false
    }

    /*
    检查是否是与添加widget有关的启动请求
     */
    fun dispatchIfWidgetRequest(context: Context, intent: Intent): Boolean {
        // Returns false when the old API is configured, when the router is not a guide URL, or
        // when anything throws. Only requests that reach dispatchInstallRequest can return true.
        try {
            // 先查看是否使用旧SDK
            if (!isUniversalWidgetApiEnabled()) {
                AppLogger.i(tag, "use old widget api")
                return false
            }
            val initRouter = intent.getStringExtra("init_router")
            if (parseWidgetInstallUri(initRouter ?: "") == null) {
                AppLogger.v(tag, "not widget install request")
                return false
            }
            AppLogger.i(tag, "to gameReqWidgetInstall: ${UrlUtil.maskUrl(initRouter.toString())}")
            return dispatchInstallRequest(context, intent)
        } catch (e: Throwable) {
            AppLogger.w(tag, "isWidgetInstallRequest e:$e")
            return false
        }
    }

    // 本地规则控制是否使用新SDK
    fun isUniversalWidgetApiEnabled(): Boolean {
        // The "universal_widget_api" config value wins when set; otherwise the device capability
        // decides the default.
        return PBConfigMgr.get().getBoolean("universal_widget_api", DeviceCapabilities.instance.info().isUniversalWidgetSupported())
    }
}

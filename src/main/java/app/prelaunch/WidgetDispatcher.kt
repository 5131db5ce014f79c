/*
 * Decides whether a widget install request carried in an Intent's "init_router" extra is pinned
 * directly or sent to a guide page. handleInstallRequest turns the route into a guide URI with a
 * "type" parameter, writes it back into the intent and calls tryDispatch. tryDispatch checks a
 * config switch, the route path and a skip flag, then calls dispatch. dispatch gets the route,
 * widget type and scene from resolveWidgetInfo, records stats and takes one of three branches. The
 * intent is shared mutable state: each step reads "init_router" from it, and the guide branches
 * rewrite it before returning false so the caller's guide page receives the added parameters.
 */
package app.prelaunch

import app.platformutil.SnsAuthHelper
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import com.alletia.flutter.utils.UrlUtil
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.WidgetType
import com.alletia.meemo.utils.AbiInfoHolder
import com.alletia.meemo.utils.DeviceUtils
import com.alletia.meemo.utils.UriParser
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.report.EventReporter
import log.Logger
import stats.WidgetStats

/**
 * 微件安装请求分发器
 *
 * 负责解析安装请求参数，决定走直接安装还是引导页。
 */
object WidgetDispatcher {
    private const val TAG = "WidgetDispatcher"

    /**
     * 尝试处理 widget 安装请求。
     *
     * @return true 表示已直接发起微件添加流程；false 表示未处理或需打开引导页
     */
    fun tryDispatch(context: Context, intent: Intent): Boolean {
        // Any throwable in the checks or in dispatch is logged and becomes false, so a failure
        // falls back to the non-direct path instead of propagating.
        try {
            if (!isUniversalWidgetApiEnabled()) {
                Logger.i(TAG, "use old widget api")
                return false
            }

            // Only routes whose path is exactly "/add_widget_guide" count as install requests; any
            // other route returns false here.
            val initialRoute = intent.getStringExtra("init_router")
            val widgetRequest = parseWidgetGuideUri(initialRoute ?: "")
            if (widgetRequest == null) {
                Logger.d(TAG, "not widget install request")
                return false
            }

            // 跳过分发，直接打开引导页
            if (widgetRequest.getQueryParameter("skip_widget_dispatch") == "1") {
                Logger.d(TAG, "skip widget dispatch, open guide page directly")
                return false
            }
            Logger.i(TAG, "to gameReqWidgetInstall: ${UrlUtil.safeUrl(initialRoute.toString())}")
            return dispatch(context, intent)
        } catch (t: Throwable) {
            Logger.w(TAG, "isWidgetInstallRequest e:$t")
        }
        return false
    }

    /**
     * Defaults to true when the key is absent, so the universal path runs unless the config turns
     * it off.
     */
    fun isUniversalWidgetApiEnabled(): Boolean {
        return PBConfigMgr.getInstance().getBoolean("universal_widget_api", true)
    }

    /**
     * 把 init_router 转成微件引导页地址并写入 type 参数，然后交给 [tryDispatch]。
     */
    fun handleInstallRequest(applicationContext: Context, intent: Intent): Boolean {
        // The type extra defaults to 0 here, unlike -1 in resolveWidgetInfo, so a missing extra
        // still writes type=0 into the route, and resolveWidgetInfo later parses that 0 from the
        // URL.
        val initialRoute = intent.getStringExtra("init_router") ?: ""
        val widgetType = intent.getIntExtra("game_req_widget_type", 0)
        var newUrl = parseWidgetGuideUri(initialRoute)
        try {
            // A route that is not yet a guide URI is only parsed as a generic URL; its path is not
            // changed, so tryDispatch will still return false unless the path is already
            // "/add_widget_guide".
            if (newUrl == null) {
                Logger.d(TAG, "Not a launch widget guide, will convert to widget guide")
                newUrl = UrlUtil.parseUrl(initialRoute)
            }
            if (newUrl != null) {
                // The extra's type overrides any "type" already in the route, e.g. a route with
                // type=3 and extra 5 ends up with type=5.
                newUrl = UrlUtil.replaceParams(newUrl, mapOf("type" to widgetType.toString()))
            }
            Logger.i(TAG, "after reassemble, newUrl: ${UrlUtil.safeUrl(newUrl.toString())}")
            if (newUrl != null) {
                // This must happen before tryDispatch, because tryDispatch and resolveWidgetInfo
                // read the route only from the intent.
                intent.putExtra("init_router", newUrl.toString())
                return tryDispatch(applicationContext, intent)
            } else {
                Logger.w(TAG, "ACTION_REQ_INSTALL_WIDGET null url, origin:$initialRoute")
            }
        } catch (t: Throwable) {
            Logger.e(TAG, "ACTION_REQ_INSTALL_WIDGET", t)
        }
        return false
    }

    /**
     * The "type" query value is only logged; the result depends solely on the path, and the method
     * returns null for unparsable input or any other path.
     */
    fun parseWidgetGuideUri(url: String): Uri? {
        val uri = UriParser.parseUri(url)
        var result: Uri? = null
        if (uri != null) {
            val path = uri.path
            val type = uri.getQueryParameter("type")
            Logger.v(TAG, "isWidgetInstallRequest path:$path type:$type")
            if (path == "/add_widget_guide") {
                result = uri
            }
        }
        return result
    }

    /**
     * Type precedence: the intent extra first; if absent, the route's "type" query (default "0"),
     * optionally mapped by toWidgetType. A non-numeric value makes toInt throw, which is caught
     * and leaves -1.
     */
    fun resolveWidgetInfo(intent: Intent): Triple<String?, WidgetType, String?> {
        val initialRoute = intent.getStringExtra("init_router")
        var widgetType = intent.getIntExtra("game_req_widget_type", -1)
        if (widgetType == -1) {
            Logger.d(TAG, "widgetType is $widgetType, parse form initialRoute: ${UrlUtil.safeUrl(initialRoute)}")
            try {
                widgetType = UriParser.query(initialRoute ?: "", "type", "0").toInt()
                if (PBConfigMgr.getInstance().getBoolean("enable_dartType_to_widgetType", false)) {
                    widgetType = AppWidgetHelper.toWidgetType(widgetType)
                }
            } catch (e: Exception) {
                Logger.w(TAG, "parse widgetType error: ${e.message} \ninitialRoute: ${UrlUtil.safeUrl(initialRoute)}")
            }
        }
        // Out-of-range values, e.g. -1 left by a parse error, fall back to TYPE_FRIEND, so the
        // index used at the return is always valid.
        if (widgetType < 0 || widgetType >= WidgetType.entries.size) {
            Logger.d(TAG, "unknown widgetType:$widgetType, fallback to TYPE_FRIEND")
            widgetType = WidgetType.TYPE_FRIEND.ordinal
        }

        // Scene precedence: the "scene" extra, then the route's "scene" query, then "game_scene";
        // it can still end up null or empty.
        var scene = intent.getStringExtra("scene")
        if (scene.isNullOrEmpty()) {
            scene = UriParser.query(initialRoute ?: "", "scene")
        }
        if (scene.isNullOrEmpty()) {
            scene = UriParser.query(initialRoute ?: "", "game_scene")
        }

        return Triple(initialRoute, WidgetType.entries[widgetType], scene)
    }

    // ============================================================
    // 主分发逻辑
    // ============================================================

    /**
     * 处理微件安装请求的主逻辑。
     */
    private fun dispatch(context: Context, intent: Intent): Boolean {
        try {
            val (initialRoute, widgetType, scene) = resolveWidgetInfo(intent)
            WidgetStats.record(widgetType, scene)

            val config = PBConfigMgr.getInstance()
            // The flag is read from "no_event" with a default of false; when it is true, a route
            // containing "openid" (case-insensitive) is passed whole to saveSnsInfo.
            val saveUserInfo = config.getBoolean("no_event", false)
            Logger.i(TAG, "saveUserInfo:$saveUserInfo scene:$scene")

            // Only logging depends on "env=0"; dispatch continues the same either way.
            if (initialRoute?.contains("env=0") == true) {
                Logger.i(TAG, "gameReqWidgetInstall final widgetType:$widgetType initRouter:${UrlUtil.safeUrl(initialRoute)}")
            }

            if (saveUserInfo) {
                if (initialRoute?.contains("openid", ignoreCase = true) == true) {
                    SnsAuthHelper.saveSnsInfo(context, initialRoute)
                }
            }

            // The toast is diagnostic only and does not stop dispatch; with an empty route, the
            // guide branches append their parameters to "".
            if (initialRoute.isNullOrEmpty() && AbiInfoHolder.getInstance().isAbiMatch() && config.getBoolean("show_illegal_toast", true)) {
                Toast.makeText(context, "guide install request illegal", Toast.LENGTH_SHORT).show()
                Logger.w(TAG, "guide install request illegal initialRoute:${UrlUtil.safeUrl(initialRoute)}")
            }

            val smallWidgetGuideOnly = widgetType == WidgetType.TYPE_FRIEND_SMALL

            val dartType = AppWidgetHelper.getDartType(widgetType.ordinal)
            // 2x2 亲友微件只走引导页
            val isSmallWidgetGuideOnly = smallWidgetGuideOnly && config.getBoolean("small_widget_guide_only", true)
            // This value is used only as the reported "channel"; the branches below re-run the
            // DeviceUtils checks themselves.
            val needPermGuide = DeviceUtils.isWhitelisted() || DeviceUtils.needPermissionGuide(context) || isSmallWidgetGuideOnly
            EventReporter.report("ei", mapOf(
                "name" to "game_install_widget",
                "type" to widgetType.toString(),
                "scence" to scene,
                "channel" to needPermGuide.toString(),
                "extra" to "1"
            ))
            // The guide receives needPerm=1 or 0 from config and the type as dartType, not as the
            // enum ordinal.
            val autoInstall = config.getBoolean("guide_auto_install", true)
            val guideParams = mapOf(
                "needPerm" to if (autoInstall) "1" else "0",
                "type" to dartType.toString()
            )

            // Branch order matters: the small-widget guide wins on every SDK level; next, Android
            // O or newer on a non-whitelisted device chooses between the guide and a direct pin;
            // everything else uses the guide.
            if (isSmallWidgetGuideOnly) {
                val finalInitRoute = UrlUtil.toUri(UrlUtil.appendParams(initialRoute?:"", guideParams))
                intent.putExtra("init_router", finalInitRoute.toString())
                Logger.i(TAG, "2x2 friend widget goes to guide page only, finalInitRoute:${UrlUtil.safeUrl(finalInitRoute.toString())}")
                WidgetStats.report("dispatch_guide_small", widgetType.ordinal)
                return false
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !DeviceUtils.isWhitelisted()) {
                //  8.0 以上且不在白名单，按权限决定走引导页还是直接添加
                if (DeviceUtils.needPermissionGuide(context)) {
                    val finalInitRoute = UrlUtil.toUri(UrlUtil.appendParams(initialRoute?:"", guideParams))
                    intent.putExtra("init_router", finalInitRoute.toString())
                    Logger.i(TAG, "needPermGuide finalInitRoute:${UrlUtil.safeUrl(finalInitRoute.toString())}")
                    WidgetStats.report("dispatch_perm_guide", widgetType.ordinal)
                    return false
                } else {
                    // Only this branch returns true, after asking to pin the widget class for this
                    // ordinal with the converted dart type.
                    val targetAppWidgetCls = AppWidgetHelper.getWidgetClass(widgetType.ordinal)
                    val finalDartAppWidgetType = AppWidgetHelper.toDartAppWidgetType(dartType)
                    Logger.i(TAG, "finalDartAppWidgetType:$finalDartAppWidgetType")
                    WidgetStats.report("dispatch_direct", widgetType.ordinal)
                    // 只有在权限已授权时才直接启动添加流程
                    // Only start add flow when permission is already granted
                    WidgetStats.requestPin(context, targetAppWidgetCls, finalDartAppWidgetType)
                    return true
                }
            } else {
                // 白名单设备或 8.0 以下，走引导页
                val finalInitRoute = UrlUtil.toUri(UrlUtil.appendParams(initialRoute?: "", guideParams))
                intent.putExtra("init_router", finalInitRoute.toString())
                Logger.i(TAG, "Cur device in whitelist, finalInitRoute:${UrlUtil.safeUrl(finalInitRoute.toString())}")
                WidgetStats.report("dispatch_guide_whitelist", widgetType.ordinal, "sdk=${Build.VERSION.SDK_INT}")
                return false
            }
        } catch (t: Throwable) {
            // Failures return false, so the caller proceeds with whatever "init_router" the intent
            // holds at that point.
            t.printStackTrace()
            Logger.e(TAG, "", t)
        }
        return false
    }
}

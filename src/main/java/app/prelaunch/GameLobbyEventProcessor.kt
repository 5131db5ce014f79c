/*
 * Drives entry into the game lobby and the optional background preload of a headless Flutter
 * engine. enterGameLobby records whether the auth info changed and refreshes widgets. It then
 * loads assets if needed and requests remote config through requestConfig, whose
 * RequestConfigCallback applies the response to ConfigFlags and FeatureFlags. A non-empty config
 * starts startFlutterBGService, which runs the "startFlutterService" Dart entrypoint and waits for
 * "notifyPreloadComplete" on a method channel before destroying the engine. The fields
 * flutterEngine and preHandleDone together stop a second start, and failed starts can be retried
 * once through a main-looper Handler.
 */
package app.prelaunch

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.format.DateUtils
import app.platformutil.SnsAuthHelper
import com.alletia.flutter.engine.AssetsConfig
import com.alletia.flutter.engine.AssetsInfo
import com.alletia.flutter.engine.AssetsLoadListener
import com.alletia.flutter.engine.ConchDownloader
import com.alletia.flutter.engine.EnginePreWarmer
import com.alletia.flutter.im.ImConfig
import com.alletia.flutter.im.MeemoBGService
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.utils.AbiInfoHolder
import com.alletia.meemo.utils.ConfigFlags
import com.alletia.meemo.utils.ObbFileUtil
import com.alletia.meemo.utils.SceneInfo
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.config.PBConfigProtocol.ClientKVReq
import com.alletia.meemo.utils.report.EventReporter
import com.alletia.meemo.utils.report.QAPMReport
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import lobby.LobbyInitializer
import log.Logger
import preload.PreloadChecker
import remoteconfig.ConfigApplier
import remoteconfig.ConfigCallback
import remoteconfig.FeatureFlags

/**
 * 游戏大厅入口事件处理器
 *
 * 职责：
 * 1. handleEnterGameLobby - 拉配置 + 启动 Flutter 后台服务
 * 2. tryStartFlutterBGService / startFlutterBGService - 预加载 Flutter 引擎
 * 3. checkAuthInfoChange - 认证信息变更检测
 * 4. requestConfig - 配置拉取与回调
 * 5. Flutter 引擎销毁管理
 */
class GameLobbyEventProcessor(
    private val context: Context,
    private val preloadChecker: PreloadChecker?
) {

    /**
     * Set only by startFlutterBGService. While non-null a preload is running, and it is cleared
     * when Dart reports completion or destroyPreHandleEngine runs.
     */
    private var flutterEngine: FlutterEngine? = null
    /**
     * Set after preload completes or is cancelled; it blocks every later startFlutterBGService
     * call on this instance, even after flutterEngine has been cleared.
     */
    private var preHandleDone = false
    /**
     * Delivers delayed retries on the main thread. Only messages with retryMessageId and a String
     * route are handled, and they go through tryStartFlutterBGService, which passes isReTry=false,
     * so a retry never schedules another retry.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val initRouter = msg.obj
            if (msg.what == retryMessageId && initRouter is String) {
                Logger.debug("GameLobbyEventProcessor", "tryStartFlutterBGService When 15s time is up")
                tryStartFlutterBGService(initRouter, false)
            }
        }
    }

    /**
     * Holds process-wide state shared by all instances, including the retry message id and whether
     * config was already fetched.
     */
    companion object {
        private const val retryMessageId = 1001
        /**
         * Fallback delay in milliseconds, used when the remote key retry_fs_delay is absent.
         */
        private var retryDelayMs = 5000L
        /**
         * Becomes true after the first response with code 0 and a non-empty map. Each later
         * request passes it to PBConfigMgr, and here it only adds a warning log.
         */
        @JvmStatic
        private var hasReqConfig = false

        fun hasReqConfigInProcess(): Boolean = hasReqConfig

        fun setHasReqConfig(value: Boolean) {
            hasReqConfig = value
        }
    }

    /**
     * Reads the route from the "init_router" extra, which is required. The same value serves as
     * the new auth info and later as the Flutter initial route.
     */
    fun enterGameLobby(intent: Intent) {
        val initRouter = intent.getStringExtra("init_router")
        val sns = SnsAuthHelper.loadSnsInfo()
        // Missing stored info becomes an empty string, so checkAuthInfoChange treats the new info
        // as a first login: event code "0" and no forced config refresh.
        val snsParam = sns ?: ""
        val isChange = checkAuthInfoChange(snsParam, initRouter!!, "enter_game_lobby")
        if (!isChange) {
            // 认证信息未变更时刷新小组件
            AppWidgetHelper.refreshAllWidgets(context)
        }
        // This check is separate from the auth check above, so when both conditions hold the
        // widgets are refreshed twice.
        if (PBConfigMgr.getInstance().getBoolean("enter_lobby_refresh_widget", false)) {
            AppWidgetHelper.refreshAllWidgets(context)
        }
        ConchDownloader.init(context)
        ConchDownloader.checkUpdate()
        WidgetReportHelper.reportLaunchFromWidget(intent)
        // When assets must be loaded, the lobby flow continues only from the load callback with
        // errorCode 0 and non-null assets. Any other result stops the flow, and only
        // sdk_pre_init_failed is reported.
        if (!AssetsConfig.needLoadAssets()) {
            handleEnterGameLobby(initRouter)
            return
        }
        MeemoBGService.loadAssets(context, object : AssetsLoadListener {
            override fun onResult(errorCode: Int, message: String?, assets: AssetsInfo?) {
                if (errorCode == 0 && assets != null) {
                    handleEnterGameLobby(initRouter)
                } else {
                    val params = hashMapOf(
                        "name" to "sdk_pre_init_failed",
                        "duration" to (System.currentTimeMillis() - AbiInfoHolder.getInstance().getStartTime()).toString()
                    )
                    EventReporter.report("ei", params)
                    Logger.error("MeemoSDK", "preInit failed: $errorCode $message")
                }
            }
        }, true)
    }

    /**
     * Compares the old and new info, then always stores userInfo in AbiInfoHolder and through
     * SnsAuthHelper, so the next call compares against this value. Returns whether the info
     * changed.
     */
    fun checkAuthInfoChange(oldInfo: String, userInfo: String, action: String): Boolean {
        val isChanged = AbiInfoHolder.getInstance().isAuthInfoChanged(
            oldInfo, userInfo
        )
        AbiInfoHolder.getInstance().updateAuthInfo(userInfo)
        Logger.debug(
            "GameLobbyEventProcessor",
            "checkAndUpdateAuthInfoChange action:$action isChange:$isChanged " +
                    "openid:${AbiInfoHolder.getInstance().getOpenId()} " +
                    "region:${AbiInfoHolder.getInstance().getRegion()} " +
                    "lang:${AbiInfoHolder.getInstance().getLang()} " +
                    "partition:${AbiInfoHolder.getInstance().getPartition()}"
        )
        SnsAuthHelper.saveSnsInfo(
            context, userInfo
        )
        Logger.debug("GameLobbyEventProcessor", "checkAndUpdateAuthInfoChange after saveGameInfo saved:" + (SnsAuthHelper.loadSnsInfo() != null))
        if (isChanged) {
            // Failures while refreshing or reporting are only logged, so the change result is
            // still returned.
            try {
                // The forced refresh happens only for a real replacement outside lobby entry. For
                // action "enter_game_lobby" handleEnterGameLobby requests config itself, and an
                // empty oldInfo means there was nothing to replace.
                if (action != "enter_game_lobby" && oldInfo.isNotEmpty()) {
                    requestConfig(null,PBConfigMgr.getInstance().getBoolean("force_req_config", true))
                }
                // Off unless the remote flag is set. Code "1" marks replaced info and "0" marks
                // first-time info.
                val enable = PBConfigMgr.getInstance().getBoolean("report_auth_change", false)
                if (enable) {
                    EventReporter.report(
                        "ei", hashMapOf(
                            "name" to "auth_change",
                            "scence" to action,
                            "code" to if (oldInfo.isNotEmpty()) "1" else "0"
                        )
                    )
                }
            } catch (tr: Throwable) {
                tr.printStackTrace()
                Logger.error("GameLobbyEventProcessor", "", tr)
            }
        }
        return isChanged
    }

    /**
     * Requests config without force. Only a non-empty result starts the engine, with isReTry=true
     * so an unavailable Flutter schedules one retry, and optionally pre-warms a second engine.
     */
    private fun handleEnterGameLobby(initRouter: String) {
        requestConfig(
            object : ConfigCallback {
                override fun onResult(code: Int, configMap: Map<String, String>){
                    // An empty map (failed fetch) skips engine preload for this lobby entry.
                    if (configMap.isNotEmpty()) {
                        val preWarmEngine = EnginePreWarmer.isEnabled()
                        Logger.info(
                            "GameLobbyEventProcessor",
                            "handleEnterGameLobby get config code:$code preWarmEngine:$preWarmEngine"
                        )
                        startFlutterBGService(context, initRouter, true)
                        if (preWarmEngine) {
                            EnginePreWarmer.preWarm(context, initRouter)
                        }
                    }
                }
            },
            false
        )
        // Runs right after the request is issued and does not wait for or depend on the config
        // result.
        LobbyInitializer.onEnterLobby(context)
    }

    /**
     * Turns remote string values into local boolean flags. Only "1" or "true" gives true; a
     * missing, null or other value writes false, so an absent key overwrites an earlier true.
     */
    private fun handleConfigGet(configMap: Map<String, String?>) {
        if (configMap.isEmpty()) {
            Logger.error("GameLobbyEventProcessor", "handleConfigGet get empty config, return")
            return
        }
        fun updateFlag(key: String) {
            ConfigFlags.putBoolean(key, configMap[key] == "1" || configMap[key] == "true")
        }
        updateFlag("meemo_library_injector")
        updateFlag("req_cfg_first")
        updateFlag("report_installed_widget")
        updateFlag("new_bind_flag")
        updateFlag("fix_parse_ts")
        updateFlag("new_sticky")
        updateFlag("debugLog")
        // These helpers and ConfigApplier receive the whole map and read their own keys from it.
        FeatureFlags.update("proto_quic", configMap)
        FeatureFlags.update("fallback_cronet", configMap)
        FeatureFlags.update("cronet_0_rtt_st", configMap)
        FeatureFlags.update("cronet_init_report", configMap)
        FeatureFlags.update("cronet_perf_report", configMap)
        FeatureFlags.update("report_append_context", configMap)
        ConfigApplier.applyConfig(context, configMap)
    }

    /**
     * Every request is wrapped in RequestConfigCallback, so each response updates the flags
     * through handleConfigGet, even when the caller passes no callback.
     */
    private fun requestConfig(
        callback: ConfigCallback?,
        forceReq: Boolean
    ) {
        // The flag is read before the request, so calls made before the first success pass false.
        val hasReqConfig = hasReqConfigInProcess()
        if (hasReqConfig) {
            Logger.warn("GameLobbyEventProcessor", "Got Config in current process lifecycle")
        }
        PBConfigMgr.getInstance().requestConfig(
            ClientKVReq(), RequestConfigCallback(callback, forceReq, this), forceReq, hasReqConfig
        )
    }

    /**
     * Handles each response in this order: mark success, notify the caller, apply flags. The
     * caller's callback therefore still sees ConfigFlags values from before this response.
     */
    private class RequestConfigCallback(
        private val callback: ConfigCallback?,
        private val forceRequest: Boolean,
        private val processor: GameLobbyEventProcessor
    ) :
        ConfigCallback {
        override fun onResult(code: Int, configMap: Map<String, String>) {
            if (code == 0 && configMap.isNotEmpty()) {
                setHasReqConfig(true)
            }
            // The caller is notified for every response, including non-zero codes and empty maps.
            callback?.onResult(code, configMap)
            // This value is used only in the error log below.
            val keyNewBindFlag = ConfigFlags.getBoolean(
                "new_bind_flag", false
            )
            // An empty map is never applied. A non-zero code with a non-empty map is still
            // applied.
            if (configMap.isEmpty()) {
                Logger.error("GameLobbyEventProcessor", "requestConfig get empty config, return keyNewBindFlag:$keyNewBindFlag")
                return
            }
            Logger.info(
                "GameLobbyEventProcessor",
                "requestConfig get config code:$code forceRequest:$forceRequest hasReqConfigInProcessLifecycle:${hasReqConfigInProcess()}"
            )
            processor.handleConfigGet(configMap)
        }
    }

    /**
     * Entry point for delayed retries. It loads assets first if needed and silently gives up when
     * loading fails. Failures thrown here are only logged.
     */
    fun tryStartFlutterBGService(initialRoute: String, isReTry: Boolean) {
        try {
            if(!AssetsConfig.needLoadAssets()) {
                startFlutterBGService(context, initialRoute, false)
            }else{
                MeemoBGService.loadAssets(context,object :AssetsLoadListener{
                    override fun onResult(errorCode: Int, message: String?, assets: AssetsInfo?) {
                        if(errorCode == 0 && assets != null){
                            Logger.debug("GameLobbyEventProcessor","assets loaded and read for tryStartFlutterBGService")
                            startFlutterBGService(context, initialRoute, false)
                        }
                    }
                },true)
            }

        } catch (error: Throwable) {
            error.printStackTrace()
            Logger.error("GameLobbyEventProcessor", "", error)
        }
    }

    /**
     * Checks, in order, whether a preload is already running or done, whether Flutter is
     * available, the pre_launch switch, and low memory. Only when all pass does it create the
     * engine. Each rejection returns without changing state.
     */
    fun startFlutterBGService(context: Context, initialRoute: String, isReTry: Boolean) {
        Logger.debug("GameLobbyEventProcessor", "try start flutter BackgroundService")
        try {
            val preHandleInProgress = flutterEngine != null
            val preHandled = preHandleDone
            if (preHandleInProgress || preHandled) {
                Logger.debug(
                    "GameLobbyEventProcessor",
                    "FlutterBackgroundService pre handle is in progress or has pre handle in current process"
                )
                return
            }
            // A null preloadChecker counts as unavailable, just like a false result.
            if (preloadChecker?.isAvailable("") != true) {
                // A pending retry is removed first, so at most one retry message is ever queued.
                handler.removeMessages(retryMessageId)
                Logger.debug(
                    "GameLobbyEventProcessor",
                    "FlutterBackgroundService flutter is not available isReTry:$isReTry"
                )
                val flutterReportMap = hashMapOf(
                    "reason" to "flutter is not ready",
                    "is_reTry" to if (isReTry) "1" else "0"
                ).toString()
                EventReporter.report(
                    "ei", hashMapOf(
                        "name" to "unable_prehandle_flutter",
                        "desc" to flutterReportMap
                    )
                )
                // With the default, the retry fires 5000 ms later unless retry_fs_delay overrides
                // it. Only the isReTry=true path from handleEnterGameLobby schedules one.
                if (isReTry) {
                    val retryDelay = PBConfigMgr.getInstance().getLong(
                        "retry_fs_delay", retryDelayMs
                    )
                    val message = Message.obtain()
                    message.what = retryMessageId
                    message.obj = initialRoute
                    handler.sendMessageDelayed(message, retryDelay)
                }
                return
            }

            // Defaults to false, so no engine is created unless remote config turns preloading on.
            if(!PBConfigMgr.getInstance().getBoolean("pre_launch", false)) {
                Logger.debug("GameLobbyEventProcessor", "FlutterBackgroundService handleEnterGameLobby pre handle disable")
                return
            }
            if (isLowMemDevice(context)) {
                Logger.debug(
                    "GameLobbyEventProcessor",
                    "FlutterBackgroundService pre handle skip due to low memory device"
                )
                EventReporter.report("ei", hashMapOf("name" to "pre_launch_skip_low_mem"))

                return
            }
            Logger.debug("GameLobbyEventProcessor", "start flutter BackgroundService ")
            // The engine is starting now, so any queued retry would be redundant.
            handler.removeMessages(retryMessageId)
            // Shell arguments come from ObbFileUtil, built from an empty Intent and the slice-mode
            // setting.
            flutterEngine = FlutterEngine(
                context, ObbFileUtil.getShellArgs(
                        context, Intent(), ImConfig.ENABLE_SLICE_MODE
                    ).toArray()
                )

            // Flutter requires the initial route to be set before the entrypoint runs. The marker
            // is appended, for example "/home?a=1" becomes "/home?a=1&startFlutterService=1".
            flutterEngine!!.navigationChannel.setInitialRoute("${initialRoute}&startFlutterService=1")
            // Runs the Dart function "startFlutterService" from the app bundle instead of main.
            flutterEngine!!.dartExecutor.executeDartEntrypoint(
                DartExecutor.DartEntrypoint(
                    FlutterInjector.instance().flutterLoader().findAppBundlePath(), "startFlutterService"
                )
            )
            // The Dart side reports completion on this channel, and onPreHandleCall then tears the
            // engine down.
            MethodChannel(
                flutterEngine!!.dartExecutor,
                "com.sns/pre_handle_flutter"
            ).setMethodCallHandler { call, result ->
                onPreHandleCall(call, result)
            }
        } catch (tr: Throwable) {
            // Any start failure is logged and reported with its stack trace, and the exception
            // does not reach the caller.
            tr.printStackTrace()
            Logger.error("GameLobbyEventProcessor", "FlutterBackgroundService handleEnterGameLobby e=$tr")
            EventReporter.report(
                "ei", hashMapOf(
                    "name" to "preHandle_lobby_event",
                    "desc" to EventReporter.stackTraceOf(tr)
                )
            )
        }
    }

    /**
     * 判断当前设备是否为低内存设备，若是则跳过启动期预加载引擎。
     * 总内存小于 {@code pre_launch_low_mem_threshold_gb}（默认3GB）时认为是低内存设备，阈值不大于0时不判定。
     * @param context 上下文
     * @return true 表示低内存设备，应跳过预加载
     */
    private fun isLowMemDevice(context: Context): Boolean {
        val thresholdGb = PBConfigMgr.getInstance().getLong(
            "pre_launch_low_mem_threshold_gb",
            3L
        )
        if (thresholdGb <= 0L) return false
        return try {
            // A missing ActivityManager returns false, so preloading is not blocked.
            val mgr = context.getSystemService(Context.ACTIVITY_SERVICE) as? android.app.ActivityManager ?: return false
            val memInfo = android.app.ActivityManager.MemoryInfo()
            mgr.getMemoryInfo(memInfo)
            // Uses decimal gigabytes. For example, 2,900,000,000 bytes gives 2.9, which is below
            // the default 3, so the device counts as low memory; 3,200,000,000 bytes does not.
            val totalMemGb = memInfo.totalMem / (1000.0 * 1000.0 * 1000.0)
            val isLow = totalMemGb < thresholdGb
            Logger.info(
                "GameLobbyEventProcessor",
                "isLowMemDeviceForPreLaunch totalMemGb=$totalMemGb thresholdGb=$thresholdGb isLow=$isLow"
            )
            isLow
        } catch (t: Throwable) {
            // Any failure counts as not low memory, so preload continues.
            Logger.error("GameLobbyEventProcessor", "isLowMemDeviceForPreLaunch fail, fallback to false", t)
            false
        }
    }

    /**
     * Acts only on "notifyPreloadComplete". It marks preload complete globally, blocks any restart
     * through preHandleDone, and destroys the engine.
     */
    private fun onPreHandleCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "notifyPreloadComplete") return
        Logger.debug(
            "GameLobbyEventProcessor",
            "FlutterBackgroundService handleEnterGameLobby method=${call.method} arguments=${call.arguments}"
        )
        try {
            AbiInfoHolder.getInstance().setPreloadComplete(true)
            preHandleDone = true
            if (flutterEngine != null) {
                // The timestamp is taken just before destroy(), so the reported duration covers
                // only engine teardown.
                val timeToDestroyEngine = System.currentTimeMillis()
                flutterEngine!!.destroy()
                flutterEngine = null
                val keyPreHandleFDTime = "preHandle_flutter_destroy_time"
                val lastDestroyTime = ConfigFlags.getLong(keyPreHandleFDTime)
                // Reporting is allowed when preHandle_report_no_limit is true (the default) or
                // when no successful report was stored today. With the flag false and today's time
                // stored, no report is sent.
                val enablePreHandleNoLimit: Boolean =
                    PBConfigMgr.getInstance().getBoolean("preHandle_report_no_limit", true) ||
                            !DateUtils.isToday(lastDestroyTime)

                // ReportTimeCallback stores the time of a successful report, which feeds the
                // once-per-day check above.
                if (enablePreHandleNoLimit) {
                    EventReporter.report(
                        "ei", hashMapOf(
                            "name" to "preHandle_flutter_destroy",
                            "duration" to (System.currentTimeMillis() - timeToDestroyEngine).toString(),
                            "scence" to SceneInfo.getScene()
                        ),
                        PBConfigMgr.getInstance().getBoolean("native_report_qapm", true),
                        ReportTimeCallback(keyPreHandleFDTime)
                    )
                }
            }
        } catch (e: Throwable) {
            // Failures during teardown are reported as their own event and do not reach the Dart
            // caller.
            EventReporter.report(
                "ei", hashMapOf(
                    "name" to "preHandle_flutter_destroy_exception",
                    "desc" to EventReporter.stackTraceOf(e)
                )
            )
        }
    }

    /**
     * Drops only a pending retry; a running engine is left alone.
     */
    fun cancelRetry() {
        handler.removeMessages(retryMessageId)
    }

    /**
     * Cancels any retry and destroys any running engine. It always sets preHandleDone, so no
     * preload can start afterwards. The null check after destroy() sees the same instance, so the
     * event is reported only when an engine existed.
     */
    fun destroyPreHandleEngine() {
        try {
            handler.removeMessages(retryMessageId)
            val now = System.currentTimeMillis()
            flutterEngine?.destroy()
            if (flutterEngine != null) {
                EventReporter.report(
                    "ei", hashMapOf(
                        "name" to "launch_flutter_destroy",
                        "duration" to (System.currentTimeMillis() - now).toString()
                    )
                )
                Logger.info(
                    "GameLobbyEventProcessor",
                    "FlutterBackgroundService launchMeemoUI destroy pre handle engine cost:${System.currentTimeMillis() - now}ms"
                )
            }
            flutterEngine = null
            preHandleDone = true
        } catch (error: Throwable) {
            EventReporter.report(
                "ei", hashMapOf(
                    "name" to "flutter_destroy_exception",
                    "duration" to (System.currentTimeMillis() - AbiInfoHolder.getInstance().getStartTime()).toString(),
                    "desc" to EventReporter.stackTraceOf(error)
                )
            )
            Logger.error(
                "MeemoSDK", "handleLaunchClub FlutterBackgroundService engine destroy error: $error"
            )
        }
    }

    /**
     * After a successful report, stores the current time under the given key. onPreHandleCall
     * reads it with DateUtils.isToday.
     */
    private class ReportTimeCallback(private val key: String) :
        QAPMReport.Callback {
        override fun onResult(success: Boolean, msg: String) {
            Logger.debug(
                "GameLobbyEventProcessor",
                "qapm report done suc:${success}, msg:${msg}"
            )

            if (success) {
                ConfigFlags.putLong(key, System.currentTimeMillis())
            }
        }
    }
}

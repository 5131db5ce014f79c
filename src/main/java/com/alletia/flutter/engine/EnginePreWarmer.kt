package com.alletia.flutter.engine

import android.content.Context
import android.content.Intent
import com.alletia.flutter.im.ImConfig
import com.alletia.meemo.utils.ObbFileUtil
import com.alletia.meemo.utils.config.PBConfigMgr
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import log.Logger

/** Starts one club engine ahead of time, in the lobby, so that the club screen opens at once. */
object EnginePreWarmer {
    private var engine: FlutterEngine? = null

    fun isEnabled(): Boolean = PBConfigMgr.getInstance().getBoolean("pre_warm_engine", false)

    /** Starts the engine on [initialRoute] unless one is already waiting. */
    @Synchronized
    fun preWarm(context: Context, initialRoute: String) {
        if (engine != null) return
        engine = startEngine(context, Intent(), initialRoute)
        Logger.i("EnginePreWarmer", "engine pre-warmed")
    }

    /** A new club engine with [intent]'s shell switches, its Dart "main" started on [route]. */
    fun startEngine(context: Context, intent: Intent, route: String): FlutterEngine =
        FlutterEngine(context, ObbFileUtil.getShellArgs(context, intent, ImConfig.ENABLE_SLICE_MODE).toArray()).apply {
            navigationChannel.setInitialRoute(route)
            dartExecutor.executeDartEntrypoint(
                DartExecutor.DartEntrypoint(FlutterInjector.instance().flutterLoader().findAppBundlePath(), "main")
            )
        }

    /** Hands the waiting engine over (once), or null. */
    @Synchronized
    fun take(): FlutterEngine? = engine.also { engine = null }
}

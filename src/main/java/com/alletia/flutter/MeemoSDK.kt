package com.alletia.flutter

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.prelaunch.GameLobbyEventProcessor
import app.prelaunch.GameWidgetInstallHelper
import app.prelaunch.WidgetDispatcher
import app.prelaunch.WidgetReportHelper
import base.BaseInterceptor
import com.alletia.flutter.im.SNSFlutterActivity
import com.alletia.flutter.interceptor.SliceSoInterceptor
import log.Logger

/**
 * The game's entry to the SDK: the game hands every command to [handleIntent] as an Intent whose
 * action is the command. The interceptors run first (one answering true stops the command), then
 * the command goes to its handler.
 */
object MeemoSDK {
    private const val TAG = "MeemoSDK"
    private val PASS_THROUGH_CMDS = setOf("pin_widget_request", "widget_launch_game")

    private var interceptors: List<BaseInterceptor>? = null
    private var lobbyProcessor: GameLobbyEventProcessor? = null

    /** Commands that need none of the club's native libraries, so the library checks let them pass. */
    fun getPassThroughCmds(): Set<String> = PASS_THROUGH_CMDS

    @Synchronized
    private fun interceptors(context: Context): List<BaseInterceptor> =
        interceptors ?: listOf<BaseInterceptor>(SliceSoInterceptor(context.applicationContext)).also { interceptors = it }

    @Synchronized
    private fun lobbyProcessor(context: Context): GameLobbyEventProcessor =
        lobbyProcessor ?: GameLobbyEventProcessor(context.applicationContext, interceptors(context).first())
            .also { lobbyProcessor = it }

    /** Runs one game command; false when an interceptor stopped it or nothing handles it. */
    fun handleIntent(context: Context, intent: Intent): Boolean {
        val cmd = intent.action ?: return false
        Logger.i(TAG, "command $cmd")
        if (interceptors(context).any { it.handleIntent(intent) }) {
            Logger.w(TAG, "command $cmd stopped by an interceptor")
            return false
        }
        val app = context.applicationContext
        when (cmd) {
            "launch_club" -> {
                lobbyProcessor(context).destroyPreHandleEngine()
                if (!WidgetDispatcher.tryDispatch(app, intent)) {
                    launchClub(context, intent.getStringExtra("init_router") ?: "/")
                }
            }
            "enter_game_lobby" -> lobbyProcessor(context).enterGameLobby(intent)
            "pin_widget_request" -> GameWidgetInstallHelper.requestInstallWidget(app, intent)
            "widget_launch_game" -> WidgetReportHelper.reportLaunchFromWidget(intent)
            else -> return false
        }
        return true
    }

    /** Opens the club screen on [initialRoute]. */
    fun launchClub(context: Context, initialRoute: String) {
        val intent = Intent(context, SNSFlutterActivity::class.java).putExtra("init_router", initialRoute)
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}

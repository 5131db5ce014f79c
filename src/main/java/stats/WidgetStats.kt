/*
 * record stores the widget type and scene last asked for, and every event sent from here carries
 * that scene. requestPin asks the launcher to pin a widget and reports the outcome through
 * EventReporter, whether or not pinning is supported.
 */
package stats

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.alletia.meemo.appwidget.WidgetType
import com.alletia.meemo.utils.report.EventReporter
import log.Logger

/** Tracks widget install requests: the type and scene asked for, dispatch events, and pin requests. */
object WidgetStats {
    @Volatile
    var requestedType: WidgetType? = null
        private set
    @Volatile
    var requestedScene: String? = null
        private set

    fun record(type: WidgetType, scene: String?) {
        requestedType = type
        requestedScene = scene
    }

    /** Reports a dispatch [event] for a widget type (ordinal). */
    fun report(event: String, type: Int, extra: String? = null) {
        EventReporter.report("ei", mapOf(
            "name" to "widget_dispatch", "desc" to event, "type" to type.toString(),
            "scence" to requestedScene, "extra" to extra
        ))
    }

    /** Asks the launcher to pin [provider]'s widget, with [appWidgetType] in the request's extras; reports the answer. */
    fun requestPin(context: Context, provider: Class<*>, appWidgetType: String): Boolean {
        val manager = AppWidgetManager.getInstance(context)
        // Pin requests exist from Android O on, and the launcher must also support them.
        val supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager?.isRequestPinAppWidgetSupported == true
        var requested = false
        if (supported) {
            val extras = Bundle().apply { putString("appWidgetType", appWidgetType) }
            // The broadcast goes back to the provider class with the type attached. Request code 0
            // with FLAG_UPDATE_CURRENT means one PendingIntent per provider, whose extras are
            // replaced by the latest request.
            val callback = PendingIntent.getBroadcast(
                context, 0, Intent(context, provider).putExtra("appWidgetType", appWidgetType),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // True means the launcher took the request, not that the user added the widget.
            requested = manager!!.requestPinAppWidget(ComponentName(context, provider), extras, callback)
        }
        Logger.i("WidgetStats", "requestPin $appWidgetType supported:$supported requested:$requested")
        EventReporter.report("ei", mapOf(
            "name" to "request_pin_widget", "type" to appWidgetType, "code" to if (requested) "1" else "0",
            "channel" to supported.toString(), "scence" to requestedScene
        ))
        return requested
    }
}

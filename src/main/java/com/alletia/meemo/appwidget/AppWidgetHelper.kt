package com.alletia.meemo.appwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import stats.WidgetStats

/**
 * The SDK's home-screen widgets. A widget type is a [WidgetType] ordinal; the club UI (Dart) numbers
 * the same widgets from 1 ("dart type" = ordinal + 1) and names them in pin requests ("pk", "friend", ...).
 */
object AppWidgetHelper {
    private val PROVIDERS: Map<WidgetType, Class<out AppWidgetProvider>> = mapOf(
        WidgetType.TYPE_PK to PkWidgetProvider::class.java,
        WidgetType.TYPE_FRIEND to FriendWidgetProvider::class.java,
        WidgetType.TYPE_FRIEND_SMALL to FriendSmallWidgetProvider::class.java,
    )

    /** The provider of a widget type; an unknown type gives the friend widget's. */
    fun getWidgetClass(widgetType: Int): Class<out AppWidgetProvider> =
        PROVIDERS.getValue(WidgetType.entries.getOrElse(widgetType) { WidgetType.TYPE_FRIEND })

    fun getDartType(widgetType: Int): Int = widgetType + 1

    /** The widget type of a Dart type; -1 when there is none. */
    fun toWidgetType(dartType: Int): Int = if (dartType - 1 in WidgetType.entries.indices) dartType - 1 else -1

    /** The name that a pin request carries for a Dart type ("" for an unknown one). */
    fun toDartAppWidgetType(dartType: Int): String =
        WidgetType.entries.getOrNull(dartType - 1)?.name?.removePrefix("TYPE_")?.lowercase() ?: ""

    fun countInstalledWidgets(context: Context): Int {
        val manager = AppWidgetManager.getInstance(context) ?: return 0
        return PROVIDERS.values.sumOf { manager.getAppWidgetIds(ComponentName(context, it)).size }
    }

    /** The widget state recorded at start-up: how many of the SDK's widgets are on the home screen. */
    fun getWidgetState(context: Context): Int = countInstalledWidgets(context)

    /** Redraws every installed widget of the SDK. */
    fun refreshAllWidgets(context: Context) {
        val manager = AppWidgetManager.getInstance(context) ?: return
        PROVIDERS.forEach { (type, cls) ->
            val ids = manager.getAppWidgetIds(ComponentName(context, cls))
            if (ids.isNotEmpty()) BaseWidgetProvider.update(context, manager, ids, type)
        }
    }

    /** Asks the launcher to pin the widget of a Dart type. */
    fun addWidget(context: Context, dartType: Int) {
        WidgetStats.requestPin(context, getWidgetClass(toWidgetType(dartType)), toDartAppWidgetType(dartType))
    }
}

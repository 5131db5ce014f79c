/*
 * Draws the SDK's home-screen widgets. Each concrete provider fixes one WidgetType. The system's
 * onUpdate and AppWidgetHelper.refreshAllWidgets both go through the shared companion update,
 * which builds one RemoteViews with the type's label and, when a launcher activity exists, a click
 * that opens it.
 */
package com.alletia.meemo.appwidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.alletia.meemo.R
import com.alletia.meemo.utils.MeemoUtil

/**
 * A home-screen widget of the SDK. Its click opens the game's launcher activity with the "url"
 * extra "?from=app_widget&type=<dart type>&scence=home_screen", which WidgetReportHelper reads.
 */
abstract class BaseWidgetProvider(private val type: WidgetType) : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // The system gives only this provider's widget ids, so the provider's own type picks the
        // label and click.
        update(context, appWidgetManager, appWidgetIds, type)
    }

    companion object {
        /**
         * Every WidgetType passed to update needs an entry here, because getValue throws for a
         * missing key.
         */
        private val LABELS = mapOf(
            WidgetType.TYPE_PK to R.string.widget_pk,
            WidgetType.TYPE_FRIEND to R.string.widget_friend,
            WidgetType.TYPE_FRIEND_SMALL to R.string.widget_friend_small,
        )

        fun update(context: Context, manager: AppWidgetManager, ids: IntArray, type: WidgetType) {
            val views = RemoteViews(context.packageName, R.layout.meemo_widget)
            views.setTextViewText(R.id.widget_title, context.getString(LABELS.getValue(type)))
            val launcher = MeemoUtil.getLauncherActivityName(context)
            // With no launcher activity the widget is still redrawn, but it gets no click action.
            if (launcher != null) {
                // The extra carries the Dart number: an ordinal of 1 gives type=2.
                val dartType = AppWidgetHelper.getDartType(type.ordinal)
                val intent = Intent(Intent.ACTION_MAIN).setClassName(context, launcher)
                    .putExtra("url", "?from=app_widget&type=$dartType&scence=home_screen")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The request code is the type's ordinal, so each widget type keeps its own
                // PendingIntent even though the intents differ only in extras; FLAG_UPDATE_CURRENT
                // refreshes the extras of an existing one.
                views.setOnClickPendingIntent(
                    R.id.widget_root,
                    PendingIntent.getActivity(context, type.ordinal, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                )
            }
            // All ids in one call share the same views.
            manager.updateAppWidget(ids, views)
        }
    }
}

/**
 * AppWidgetHelper.PROVIDERS maps each widget type to one of these classes.
 */
class PkWidgetProvider : BaseWidgetProvider(WidgetType.TYPE_PK)
class FriendWidgetProvider : BaseWidgetProvider(WidgetType.TYPE_FRIEND)
class FriendSmallWidgetProvider : BaseWidgetProvider(WidgetType.TYPE_FRIEND_SMALL)

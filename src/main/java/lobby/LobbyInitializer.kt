package lobby

import android.content.Context
import app.prelaunch.WidgetReportHelper

/** Work the SDK does each time the player enters the game's lobby. */
object LobbyInitializer {
    fun onEnterLobby(context: Context) {
        WidgetReportHelper.reportInstalledWidgets(context)
    }
}

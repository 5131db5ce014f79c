/*
 * Tests the widget flow. It checks whether a launch intent whose init_router extra leads to the
 * add-widget guide becomes a direct pin request or a rewritten guide route, and how the widget
 * type and scene are taken from extras or the route. It also covers how a game install request
 * opens the club activity or pins, and what is reported for widget launches and installed widgets.
 * Each test starts the local backend through TestHost.startWithConfig, which waits for the config
 * fetch, so the flags in that config apply before the code runs. Pin support and manufacturer are
 * switched through Robolectric shadows between cases, and report checks go through await because
 * sending is asynchronous.
 */
package widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.SystemClock
import app.prelaunch.GameWidgetInstallHelper
import app.prelaunch.WidgetDispatcher
import app.prelaunch.WidgetReportHelper
import com.alletia.flutter.im.SNSFlutterActivity
import com.alletia.meemo.R
import com.alletia.meemo.appwidget.FriendWidgetProvider
import com.alletia.meemo.appwidget.WidgetType
import com.alletia.meemo.utils.ConfigFlags
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import testhost.TestHost
import testhost.TestHost.app
import testhost.TestHost.await
import testhost.TestHost.reportsNamed
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class WidgetFlowTest {
    @Before
    fun setUp() {
        ConfigFlags.init(app)
        // Pin support starts on for every test; cases that need it off switch it explicitly.
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)
    }

    /**
     * A null route leaves out the init_router extra entirely.
     */
    private fun launch(route: String?) = Intent("launch_club").apply { route?.let { putExtra("init_router", it) } }

    @Test
    fun tryDispatchPinsDirectlyOrRewritesTheRouteToTheGuide() {
        TestHost.startWithConfig("{}").use { server ->
            assertTrue(WidgetDispatcher.tryDispatch(app, launch("/add_widget_guide?type=1&scene=lobby")))
            await { server.reportsNamed("request_pin_widget").isNotEmpty() && server.reportsNamed("game_install_widget").isNotEmpty() }
            assertEquals("friend", server.reportsNamed("request_pin_widget")[0]["type"])
            assertEquals("lobby", server.reportsNamed("game_install_widget")[0]["scence"])

            val small = launch("/add_widget_guide?type=2")
            assertFalse(WidgetDispatcher.tryDispatch(app, small))
            // When not dispatched, the route is rewritten with needPerm=1 and a new type. Here,
            // type 2 becomes type 3.
            assertEquals("/add_widget_guide?needPerm=1&type=3", small.getStringExtra("init_router"))

            // Without pin support, type 1 is sent to the guide as type 2. Other parameters such as
            // openid come first, then needPerm and type.
            shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(false)
            val guided = launch("/add_widget_guide?type=1&openid=o1")
            assertFalse(WidgetDispatcher.tryDispatch(app, guided))
            assertEquals("/add_widget_guide?openid=o1&needPerm=1&type=2", guided.getStringExtra("init_router"))

            shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)
            // With this manufacturer set, the route is rewritten to the guide even though pinning
            // is supported, and type 0 becomes type 1. The manufacturer is reset afterwards so
            // later cases see the default.
            ShadowBuild.setManufacturer("vivo")
            val whitelisted = launch("/add_widget_guide?type=0")
            assertFalse(WidgetDispatcher.tryDispatch(app, whitelisted))
            assertEquals("/add_widget_guide?needPerm=1&type=1", whitelisted.getStringExtra("init_router"))
            ShadowBuild.setManufacturer("robolectric")

            // skip_widget_dispatch=1 stops dispatch and leaves the route untouched. A route that
            // is not the guide, or no route at all, is also not dispatched.
            val skipped = launch("/add_widget_guide?type=1&skip_widget_dispatch=1")
            assertFalse(WidgetDispatcher.tryDispatch(app, skipped))
            assertEquals("/add_widget_guide?type=1&skip_widget_dispatch=1", skipped.getStringExtra("init_router"))
            assertFalse(WidgetDispatcher.tryDispatch(app, launch("/club?type=1")))
            assertFalse(WidgetDispatcher.tryDispatch(app, launch(null)))

            // The route has no path, and the type comes from the game_req_widget_type extra. A
            // guide route is built from the existing parameters with type=1 appended.
            val plain = launch("openid=o2&scene=s").putExtra("game_req_widget_type", 1)
            assertTrue(WidgetDispatcher.handleInstallRequest(app, plain))
            assertEquals("/add_widget_guide?openid=o2&scene=s&type=1", plain.getStringExtra("init_router"))
        }
        // universal_widget_api set to "false" turns off dispatch even for the type-1 route that
        // pinned above.
        TestHost.startWithConfig("""{"universal_widget_api":"false"}""").use {
            assertFalse(WidgetDispatcher.tryDispatch(app, launch("/add_widget_guide?type=1")))
        }
    }

    @Test
    fun widgetInfoComesFromExtrasThenTheRoute() {
        TestHost.startWithConfig("{}").use {
            val fromExtras = launch("/add_widget_guide?type=1&scene=r").putExtra("game_req_widget_type", 0).putExtra("scene", "x")
            // The result is (route, type, scene). Extras take priority: game_req_widget_type 0
            // gives TYPE_PK, and the scene extra "x" wins over the route's "r".
            assertEquals(Triple("/add_widget_guide?type=1&scene=r", WidgetType.TYPE_PK, "x"), WidgetDispatcher.resolveWidgetInfo(fromExtras))
            // From the route, type 2 gives TYPE_FRIEND_SMALL with the scene from "scene". The
            // unknown type 9 falls back to TYPE_FRIEND with the scene from "game_scene", and so
            // does the non-numeric "x".
            assertEquals(WidgetType.TYPE_FRIEND_SMALL to "r", WidgetDispatcher.resolveWidgetInfo(launch("/g?type=2&scene=r")).let { it.second to it.third })
            assertEquals(WidgetType.TYPE_FRIEND to "gs", WidgetDispatcher.resolveWidgetInfo(launch("/g?type=9&game_scene=gs")).let { it.second to it.third })
            assertEquals(WidgetType.TYPE_FRIEND, WidgetDispatcher.resolveWidgetInfo(launch("/g?type=x")).second)
        }
        TestHost.startWithConfig("""{"enable_dartType_to_widgetType":"1"}""").use {
            // With enable_dartType_to_widgetType on, route type 2 maps to TYPE_FRIEND, not
            // TYPE_FRIEND_SMALL.
            assertEquals(WidgetType.TYPE_FRIEND, WidgetDispatcher.resolveWidgetInfo(launch("/g?type=2")).second)
        }
    }

    @Test
    fun gameInstallRequestOpensTheGuideOrPins() {
        TestHost.startWithConfig("""{"no_event":"1"}""").use { server ->
            shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(false)
            // Without pin support, the request opens SNSFlutterActivity on the guide route: extra
            // type 1 becomes type=2, followed by needPerm=1 and the intent's own route parameters.
            GameWidgetInstallHelper.requestInstallWidget(app, launch("openid=o3&ticket=t").putExtra("game_req_widget_type", 1))
            val club = shadowOf(app).nextStartedActivity
            assertEquals(SNSFlutterActivity::class.java.name, club.component!!.className)
            assertEquals("/add_widget_guide?&type=2&needPerm=1&openid=o3&ticket=t", club.getStringExtra("init_router"))
            // The intent's route string is stored under sns_info.
            assertEquals("openid=o3&ticket=t", ConfigFlags.getString("sns_info"))

            shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)
            // With pin support, no activity starts and sns_info keeps its earlier value. Route
            // type 0 leads to a pin request of type "pk".
            GameWidgetInstallHelper.requestInstallWidget(app, launch("type=0").putExtra("scene", "s1"))
            assertNull(shadowOf(app).nextStartedActivity)
            assertEquals("openid=o3&ticket=t", ConfigFlags.getString("sns_info"))
            await { server.reportsNamed("game_install_widget").size == 2 && server.reportsNamed("request_pin_widget").size == 1 }
            assertEquals("pk", server.reportsNamed("request_pin_widget")[0]["type"])
            // Each of the two requests sends one game_install_widget report, and their channel
            // values differ: one "true" and one "false".
            assertEquals(setOf("true", "false"), server.reportsNamed("game_install_widget").map { it["channel"] }.toSet())
        }
    }

    @Test
    fun launchesFromWidgetsAreReported() {
        TestHost.startWithConfig("{}").use { server ->
            fun open(url: String) = WidgetReportHelper.reportLaunchFromWidget(Intent().putExtra("url", url))
            open("?from=app_widget&type=2&scence=home_screen&extra=e1")
            // A launch with sub_type live_activity is reported as live_activity_launch, not
            // launch_from_widget.
            open("?from=app_widget&type=1&sub_type=live_activity")
            // Parameters after "#" count as well. The from=icon launch below is not reported, so
            // three reports are expected in total.
            open("meemo://open#from=app_widget&type=3&scence=push")
            open("?from=icon&type=2")
            await { server.reports.size == 3 }
            // Reports are sent concurrently, so they arrive in any order.
            val launches = server.reportsNamed("launch_from_widget").sortedBy { it["type"] as String }
            // The report for type 2 holds exactly these four fields, with "extra" passed through.
            assertEquals(mapOf("name" to "launch_from_widget", "type" to "2", "scence" to "home_screen", "extra" to "e1"), launches[0])
            assertEquals("3" to "push", launches[1]["type"] to launches[1]["scence"])
            assertEquals("1", server.reportsNamed("live_activity_launch").single()["type"])
        }
        // With sep_live_activity_launch at "0", the live-activity launch goes out as an ordinary
        // launch_from_widget report.
        TestHost.startWithConfig("""{"sep_live_activity_launch":"0"}""").use { server ->
            WidgetReportHelper.reportLaunchFromWidget(Intent().putExtra("url", "?from=app_widget&type=1&sub_type=live_activity"))
            await { server.reports.size == 1 }
            assertEquals(1, server.reportsNamed("launch_from_widget").size)
        }
    }

    @Test
    fun installedWidgetsAreReportedOnceADay() {
        // Robolectric's clock starts at the epoch: set it to now, so that "today" is today.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
        // The first call, with no widgets, sends nothing. After two friend widgets exist, the next
        // call sends one report and stores last_report_install_time. The third call on the same
        // day sends nothing, so single() holds.
        TestHost.startWithConfig("{}").use { server ->
            WidgetReportHelper.reportInstalledWidgets(app)
            shadowOf(AppWidgetManager.getInstance(app)).createWidgets(FriendWidgetProvider::class.java, R.layout.meemo_widget, 2)
            WidgetReportHelper.reportInstalledWidgets(app)
            await { ConfigFlags.getLong("last_report_install_time") > 0 }
            WidgetReportHelper.reportInstalledWidgets(app)
            // The pause gives any unwanted report time to arrive before the count is checked.
            Thread.sleep(200)
            assertEquals("2", server.reportsNamed("installed_widget").single()["type"])
        }
        // Resetting the timestamp allows a new report, but the server is now closed. The timestamp
        // staying at 0 shows it is only saved after a successful send.
        ConfigFlags.putLong("last_report_install_time", 0)
        WidgetReportHelper.reportInstalledWidgets(app)
        Thread.sleep(200)
        assertEquals(0L, ConfigFlags.getLong("last_report_install_time"))
    }
}

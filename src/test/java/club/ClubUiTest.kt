/*
 * Launches the club the way a host app does and drives the resulting SNSFlutterActivity under
 * Robolectric. It plays the Dart side by sending method calls on the club engine's channels, then
 * checks the native effects through shadows: settings pages, windows, orientation, broadcasts,
 * shortcuts, permissions, audio files, widget pin reports and decoded bitmaps. openClub runs
 * before every test and leaves club and activity ready. Tests that need a backend start TestHost's
 * and wait for the asynchronous reports. Further tests cover assets, the library-alignment page,
 * engine teardown and a pre-warmed engine.
 */
package club

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import app.bridge.BridgeContracts
import app.bridge.NativeApiImpl
import app.platformutil.AssetReader
import com.alletia.flutter.MeemoSDK
import com.alletia.flutter.engine.EnginePreWarmer
import com.alletia.flutter.im.SNSFlutterActivity
import com.alletia.kk_image.region.DecodeTask
import com.alletia.meemo.appwidget.test.SoAlignmentTestActivity
import image.bitmap.cache.BitmapCache
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import org.robolectric.android.controller.ActivityController
import testhost.TestHost
import testhost.TestHost.app
import io.flutter.FlutterInjector
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ClubUiTest {
    private lateinit var club: ActivityController<SNSFlutterActivity>
    private lateinit var activity: SNSFlutterActivity

    @Before
    fun openClub() {
        TestHost.pointHostsAt("http://localhost:1")
        // Launching from the application context gives an intent with FLAG_ACTIVITY_NEW_TASK, and
        // the activity is built from that intent, so the route given here becomes the engine's
        // initial route.
        MeemoSDK.launchClub(app, "/club?tab=1")
        val started = shadowOf(app).nextStartedActivity
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        club = Robolectric.buildActivity(SNSFlutterActivity::class.java, started).setup()
        activity = club.get()
        assertEquals("/club?tab=1", activity.flutterEngine!!.navigationChannel.initialRoute)
    }

    /** Plays the Dart side: one method call on a channel of the club's engine, and its answer. */
    private fun dart(channel: String, method: String, arguments: Any? = null): Any? {
        var answer: Any? = null
        // Only a reply given before send returns is seen; a later one leaves the result null. If
        // send returns false, the test fails.
        assertTrue(activity.flutterEngine!!.dartExecutor.send(channel, MethodCall(method, arguments)) { answer = it })
        return answer
    }

    /**
     * Wraps the fields in a content map as the Dart side does and unwraps the reply's content;
     * null when there is no reply or no content.
     */
    private fun request(content: Map<String, Any?>) =
        (dart(BridgeContracts.NATIVE_API_CHANNEL, "request", mapOf("content" to content)) as Map<*, *>?)?.get("content") as Map<*, *>?

    private fun send(content: Map<String, Any?>) = dart(BridgeContracts.NATIVE_API_CHANNEL, "send", mapOf("content" to content))

    @Test
    fun nativeRequestsAnswerTheClubUi() {
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, request(mapOf("action" to "sns.action.CHECK_CAN_DRAW_OVERLAYS"))!!["can_draw_overlays"])
        // pkg_installed answers with a map keyed by the package name, and the action matches in
        // either case, as PKG_INSTALLED shows.
        assertEquals(true, request(mapOf("action" to "pkg_installed", "pkg" to app.packageName))!![app.packageName])
        assertEquals(false, request(mapOf("action" to "PKG_INSTALLED", "pkg" to "no.such.pkg"))!!["no.such.pkg"])
        // Under Robolectric, the shortcut-permission and MIUI checks both answer false.
        assertEquals(false, request(mapOf("action" to "sns.action.NEED_REQ_SHORTCUT_PERM"))!!["b_result"])
        assertEquals(false, request(mapOf("action" to "sns.action.CHECK_IS_MIUI"))!!["b_result"])
        // Opening the shortcut permission settings needs the club activity. It succeeds here and
        // opens the app details page, while a NativeApiImpl built on the application context
        // answers false.
        assertEquals(true, request(mapOf("action" to "sns.action.GO_TO_SHORTCUT_PERM_SETTING"))!!["b_result"])
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        val withoutActivity = NativeApiImpl(app).request(BridgeContracts.NativeMessage(mutableMapOf("action" to "sns.action.GO_TO_SHORTCUT_PERM_SETTING")))
        assertEquals(false, withoutActivity!!.content!!["b_result"])
        // An unknown action, or one that is not a string, gets no reply.
        assertNull(request(mapOf("action" to "unknown")))
        assertNull(request(mapOf("action" to 5)))
        assertEquals(mapOf("success" to false), dart(BridgeContracts.NATIVE_API_CHANNEL, "checkPad"))
    }

    @Test
    fun nativeSendsDriveWindowsOrientationAndHost() {
        ShadowSettings.setCanDrawOverlays(true)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        // Counted from the windows already there, so only the picture-in-picture view is measured.
        val before = windows.views.size
        send(mapOf("action" to "sns.action.SHOW_PIP", "videoData" to "http://localhost:1/v.mp4", "id" to "f1", "is_mute" to true))
        assertEquals(before + 1, windows.views.size)
        send(mapOf("action" to "sns.action.DISMISS_PIP"))
        assertEquals(before, windows.views.size)

        send(mapOf("action" to "sns.action.REQUEST_OVERLAY_PERM"))
        assertEquals(1001, shadowOf(activity).nextStartedActivityForResult.requestCode)

        // The same action sets and clears the flag on the club activity's window.
        send(mapOf("action" to "sns.action.NEED_KEEP_SCREEN_ON", "is_need_screen_on" to true))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        send(mapOf("action" to "sns.action.NEED_KEEP_SCREEN_ON", "is_need_screen_on" to false))
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        send(mapOf("action" to "sns.action.set_orientation", "orientation" to 1, "is_lock" to true))
        assertTrue(activity.isLockMode)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        // Later requests without is_lock still change the orientation.
        send(mapOf("action" to "sns.action.set_orientation", "orientation" to 2))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        send(mapOf("action" to "sns.action.set_orientation", "orientation" to 3))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.requestedOrientation)

        // The content is passed on to the host in a broadcast named snsNotifyGame.
        send(mapOf("action" to "sns.action.NOTIFY_HOST_APP", "content" to "hi"))
        val broadcast = shadowOf(app).broadcastIntents.last()
        assertEquals("snsNotifyGame", broadcast.action)
        assertEquals("hi", broadcast.getStringExtra("content"))

        send(mapOf("action" to "sns.action.OPEN_SO_ALIGN_TEST"))
        assertEquals(SoAlignmentTestActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // One pinned shortcut, with the given name as its short label.
        send(mapOf("action" to "sns.action.create_shortcut", "name" to "Club"))
        assertEquals("Club", app.getSystemService(ShortcutManager::class.java)!!.pinnedShortcuts.single().shortLabel)
    }

    @Test
    fun crashTestRunsOnlyBehindTheGuard() {
        // An Android process always has a default handler (the host's or the platform's).
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        // Without FLAG_DEBUGGABLE the crash request is ignored, so idling the main looper runs
        // cleanly.
        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        send(mapOf("action" to "sns.action.simulator_crash", "crashType" to 100))
        shadowOf(Looper.getMainLooper()).idle()
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // In a debuggable app the crash is posted to the main looper and surfaces when it idles.
        send(mapOf("action" to "sns.action.simulator_crash", "crashType" to 100))
        assertThrows(IllegalStateException::class.java) { shadowOf(Looper.getMainLooper()).idle() }
    }

    @Test
    fun addWidgetAsksTheLauncherToPin() {
        // The shadow launcher must support pinning, otherwise WidgetStats.requestPin reports code
        // 0.
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)
        // use stops the backend when the block ends.
        TestHost.startBackend().use { server ->
            send(mapOf("action" to "sns.action.add_widget", "type" to 2))
            // EventReporter sends asynchronously, so the test waits for the request_pin_widget
            // report to reach the server.
            TestHost.await { server.reports.any { (it["params"] as Map<*, *>)["name"] == "request_pin_widget" } }
            val pin = server.reports.map { it["params"] as Map<*, *> }.single { it["name"] == "request_pin_widget" }
            assertEquals("friend", pin["type"])
            assertEquals("1", pin["code"])
        }
    }

    @Test
    fun audioAsksForThePermissionThenRecordsAndPlays() {
        val audio = BridgeContracts.AUDIO_API_CHANNEL
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // With both permissions denied, startRecord fails and asks for them.
        assertEquals(mapOf("success" to false), dart(audio, "startRecord", mapOf("value" to "42")))
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.RECORD_AUDIO))

        // Android 15 refuses storage to every app; the microphone alone lets the recording start
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Delivering the result to the activity is what starts the recording, as the next
        // stopRecord returns a file.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        val path = (dart(audio, "stopRecord") as Map<*, *>)["value"] as String
        // The file lives in the app's external files folder under audio, named by time and ending
        // in the value given to startRecord.
        assertTrue(path, path.matches(Regex(".*/audio/\\d{4}_\\d{2}_\\d{2}_\\d{6}_42\\.amr")))
        assertTrue(path.startsWith(app.getExternalFilesDir("")!!.path))

        // With the microphone already granted, a second recording starts at once.
        assertEquals(mapOf("success" to true), dart(audio, "startRecord", mapOf("value" to "7")))
        assertTrue(((dart(audio, "stopRecord") as Map<*, *>)["value"] as String).endsWith("_7.amr"))
        // Playing a missing file answers a duration of 0.
        assertEquals(mapOf("duration" to 0L), dart(audio, "play", mapOf("value" to File(app.filesDir, "none.amr").path)))
        dart(audio, "stopPlayer")
        dart(audio, "release")
        activity.finish()
    }

    @Test
    fun assetsAreReadFromTheApp() {
        // A packaged asset is read from the APK; a missing one reads as an empty string.
        assertTrue(AssetReader.readAssetToString(app, "flutter_assets/AssetManifest.json").startsWith("{\"packages/meemo"))
        assertEquals("", AssetReader.readAssetToString(app, "flutter_assets/missing.json"))
        val debugAsset = File(app.cacheDir, "lines.txt").apply { writeText("a\nb\n") }
        // With an app bundle path set, a path under it is read straight from the file system.
        FlutterInjector.instance().flutterLoader().setAppBundlePath(app.cacheDir.path)
        try {
            assertEquals("a\nb\n", AssetReader.readAssetToString(app, debugAsset.path))
        } finally {
            // Reset in finally so that later tests see no bundle path.
            FlutterInjector.instance().flutterLoader().setAppBundlePath("")
        }
    }

    /** An example decoder, as an image plug-in would write one. */
    private class WholeImageTask(call: MethodCall, result: MethodChannel.Result, val bitmap: Bitmap?) : DecodeTask(call, result) {
        /**
         * Replies with the whole bitmap and the handle from the call's arguments.
         */
        override fun execute() = replyWithRegion(bitmap, call.argument<Number>("handle")!!.toLong(), result)
    }

    @Test
    fun decodedRegionIsAnsweredOnTheMainThreadAndCached() {
        val answers = mutableListOf<Any?>()
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { answers.add(result) }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        }
        val bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)
        // Decoding runs on a worker thread, and the reply is posted to the main looper, so nothing
        // arrives before the looper idles.
        val thread = Thread { WholeImageTask(MethodCall("decode", mapOf("handle" to 9)), result, bitmap).execute() }
        thread.start(); thread.join()
        assertTrue(answers.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        val info = answers.single() as Map<*, *>
        assertEquals(4, info["width"]); assertEquals(3, info["height"]); assertEquals(9L, info["handle"])
        // The reply's address is the key under which BitmapCache holds the same bitmap.
        assertEquals(bitmap, BitmapCache.get(info["address"] as Long))

        // A null bitmap is answered with an empty string.
        WholeImageTask(MethodCall("decode", mapOf("handle" to 1)), result, null).execute()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", answers[1])
    }

    /** A 64-bit little-endian ELF header with one PT_LOAD segment aligned to [align]. */
    private fun elf(align: Long): ByteArray = java.nio.ByteBuffer.allocate(64 + 56).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply {
        put(byteArrayOf(0x7f, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte(), 2, 1))
        putLong(0x20, 64); putShort(0x36, 56); putShort(0x38, 1)
        putInt(64, 1); putLong(64 + 0x30, align)
    }.array()

    @Test
    fun soAlignmentPageTellsAlignedLibrariesApart() {
        // The alignment page lists the libraries in the SDK's own library folder, the one
        // NativeLoader falls back to.
        val dir = com.alletia.meemo.utils.ObbFileUtil.getCustomSoDir(app)
        File(dir, "liba16.so").writeBytes(elf(16384))
        File(dir, "liba4.so").writeBytes(elf(4096))
        // A file that is not ELF must be named as such rather than break the page.
        File(dir, "libtext.so").writeText("placeholder")
        val page = Robolectric.buildActivity(SoAlignmentTestActivity::class.java).setup().get()
        // The page's text sits in a TextView inside a ScrollView, which is the content view's
        // first child.
        val text = ((page.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.widget.ScrollView)
            .getChildAt(0) as android.widget.TextView).text.toString()
        assertTrue(text, text.contains("liba16.so: 16 KB aligned"))
        assertTrue(text.contains("liba4.so: NOT 16 KB aligned (p_align=4096)"))
        assertTrue(text.contains("libtext.so: not an ELF library"))
    }

    @Test
    fun closingTheClubReleasesTheBridge() {
        val engine = activity.flutterEngine!!
        // Destroying the activity destroys the engine too, after which the native channel no
        // longer takes calls.
        club.pause().stop().destroy()
        assertTrue(engine.isDestroyed)
        assertFalse(engine.dartExecutor.send(BridgeContracts.NATIVE_API_CHANNEL, MethodCall("checkPad", null), null))
    }

    @Test
    fun aPreWarmedEngineOpensOnThePushedLaunchRoute() {
        // The engine warmed here starts on its own route, and the launch route is pushed on top of
        // it instead.
        EnginePreWarmer.preWarm(app, "openid=c1")
        MeemoSDK.launchClub(app, "/club?tab=2")
        val warm = Robolectric.buildActivity(SNSFlutterActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val navigation = warm.get().flutterEngine!!.navigationChannel
        assertEquals("openid=c1", navigation.initialRoute)
        assertEquals(listOf("/club?tab=2"), navigation.pushedRoutes)
        warm.destroy()
    }
}

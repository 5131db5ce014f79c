/*
 * Covers launch-time behaviour. MeemoInitProvider recording the session and installing
 * CrashReportHandler, Sentry starting without replacing that handler, and ConchDownloader keeping
 * a patch version only after a successful download. GameLobbyEventProcessor is tested on lobby
 * entry, where it builds a pre-handle FlutterEngine, destroys it on notifyPreloadComplete and
 * skips it when libraries are missing or memory is low. The last test shows MeemoSDK.handleIntent
 * opening the club only when the OBB libraries pass the check. Singletons such as AbiInfoHolder
 * and PBConfigMgr keep their values across steps inside a test.
 */
package launch

import android.app.ActivityManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import app.prelaunch.GameLobbyEventProcessor
import com.alletia.flutter.engine.ConchDownloader
import com.alletia.flutter.MeemoInitProvider
import com.alletia.flutter.MeemoSDK
import com.alletia.flutter.im.SNSFlutterActivity
import com.alletia.meemo.R
import com.alletia.meemo.appwidget.PkWidgetProvider
import com.alletia.meemo.utils.AbiInfoHolder
import com.alletia.meemo.utils.ConfigFlags
import com.alletia.meemo.utils.SystemInfo
import com.alletia.meemo.utils.config.PBConfigMgr
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import io.sentry.Sentry
import preload.PreloadChecker
import sentry.SentryHelper
import testhost.TestHost
import testhost.TestHost.app
import testhost.TestHost.await
import testhost.TestHost.reportsNamed
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchFlowTest {
    @Before
    fun setUp() {
        ConfigFlags.init(app)
    }

    @Test
    fun startUpRecordsTheSessionAndInstallsTheCrashHandler() {
        ConfigFlags.putString("sns_info", "openid=p1&uid=u1")
        // One PkWidgetProvider widget is registered so the provider counts widget as 1.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(PkWidgetProvider::class.java, R.layout.meemo_widget)
        TestHost.startWithConfig("""{"global_report_exception":"1"}""").use { server ->
            val platformCrashes = mutableListOf<Throwable>()
            // The platform handler is replaced by a recorder so the test can see whether
            // CrashReportHandler passes the crash on.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> platformCrashes.add(e) }
            Robolectric.setupContentProvider(MeemoInitProvider::class.java)
            assertEquals("p1", AbiInfoHolder.getInstance().openId)
            assertEquals(1, AbiInfoHolder.getInstance().widget)
            assertTrue(AbiInfoHolder.getInstance().startTime > 0)
            assertEquals(server.url, com.alletia.meemo.utils.net.CoreNet.getInstance().getHostUrl(1))
            assertTrue(SystemInfo.info.containsKey("network"))

            // The cast fails unless the provider replaced the default handler with its own
            // CrashReportHandler.
            val handler = Thread.getDefaultUncaughtExceptionHandler() as MeemoInitProvider.CrashReportHandler
            handler.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
            await { server.reportsNamed("crash").isNotEmpty() }
            assertEquals("boom", server.reportsNamed("crash")[0]["channel"])
            // without crash_exit_app the handler that was there before ends the process
            assertEquals("boom", platformCrashes.single().message)
        }
        // With global_catch_exception set to "false", the provider must leave the default handler
        // unset.
        TestHost.startWithConfig("""{"global_catch_exception":"false"}""").use {
            Thread.setDefaultUncaughtExceptionHandler(null)
            Robolectric.setupContentProvider(MeemoInitProvider::class.java)
            assertNull(Thread.getDefaultUncaughtExceptionHandler())
        }
    }

    @Test
    fun sentryStartsBehindTheSdkCrashHandler() {
        val meta = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
        meta.putString("io.sentry.dsn", "http://public@localhost:1/1")
        // Hosts point at an unused port so nothing started here reaches a real server.
        TestHost.pointHostsAt("http://localhost:1")
        val ours = MeemoInitProvider.CrashReportHandler(null)
        Thread.setDefaultUncaughtExceptionHandler(ours)
        SentryHelper.init()
        assertTrue(Sentry.isEnabled())
        // After Sentry starts, the default handler must still be the SDK's own instance.
        assertEquals(ours, Thread.getDefaultUncaughtExceptionHandler())
        Sentry.close()
    }

    @Test
    fun patchVersionIsKeptOnlyOnceItsFileIsDownloaded() {
        // The backend serves this local file as the patch, so its text can be compared after
        // download.
        val patch = File(app.cacheDir, "club.patch").apply { writeText("patch bytes") }
        ConchDownloader.init(app)
        TestHost.startBackend("""{"patch_version":"1.2","patch_file":"${patch.path}"}""").use {
            ConchDownloader.checkUpdate()
            await { AbiInfoHolder.getInstance().patchVersion == "1.2" }
            assertEquals("patch bytes", File(app.filesDir, "conch_patch/1.2.patch").readText())
        }
        // The second config names a file that does not exist. The download fails, the failure is
        // logged, and the kept version stays 1.2.
        TestHost.startBackend("""{"patch_version":"1.3","patch_file":"${File(app.cacheDir, "gone.patch").path}"}""").use {
            ConchDownloader.checkUpdate()
            await { ShadowLog.getLogsForTag("ConchDownloader").any { "1.3 download failed" in it.msg } }
            assertEquals("1.2", AbiInfoHolder.getInstance().patchVersion)
        }
    }

    /**
     * A PreloadChecker whose answer the test can flip between calls.
     */
    private class Checker(var available: Boolean) : PreloadChecker {
        override fun isAvailable(cmd: String) = available
    }

    /**
     * Reads the processor's private flutterEngine field. A null result means that no pre-handle
     * engine is live.
     */
    private fun engineOf(processor: GameLobbyEventProcessor): FlutterEngine? =
        GameLobbyEventProcessor::class.java.getDeclaredField("flutterEngine").apply { isAccessible = true }.get(processor) as FlutterEngine?

    @Test
    fun lobbyEntryStoresAuthRequestsConfigAndPreHandlesTheClub() {
        // pre_launch turns pre-handling on, and a low-memory threshold of 0 keeps memory from
        // blocking it. x starts at 1 so a later config fetch can be seen.
        TestHost.startWithConfig("""{"pre_launch":"1","pre_launch_low_mem_threshold_gb":"0","x":"1"}""").use { server ->
            val processor = GameLobbyEventProcessor(app, Checker(true))
            processor.enterGameLobby(Intent("enter_game_lobby").putExtra("init_router", "openid=l1&uid=u1"))
            await { engineOf(processor) != null }
            assertEquals("openid=l1&uid=u1", ConfigFlags.getString("sns_info"))
            assertEquals("l1", AbiInfoHolder.getInstance().openId)
            val engine = engineOf(processor)!!
            // The stored router string is reused as the initial route with startFlutterService=1
            // appended, and the engine starts at the matching Dart entrypoint.
            assertEquals("openid=l1&uid=u1&startFlutterService=1", engine.navigationChannel.initialRoute)
            assertEquals("startFlutterService", engine.dartExecutor.entrypoint.dartEntrypointFunctionName)

            // Sending notifyPreloadComplete on the pre-handle channel destroys the engine and
            // marks preload complete.
            engine.dartExecutor.send("com.sns/pre_handle_flutter", MethodCall("notifyPreloadComplete", null), null)
            assertTrue(engine.isDestroyed)
            assertTrue(AbiInfoHolder.getInstance().isPreloadComplete)
            await { server.reportsNamed("preHandle_flutter_destroy").isNotEmpty() }
            // Once preload has completed, a further start creates no engine.
            processor.startFlutterBGService(app, "/again", false)
            assertNull(engineOf(processor))

            TestHost.startBackend("""{"x":"2"}""").use {
                // A changed openid makes checkAuthInfoChange return true and fetch config again,
                // so x becomes 2 from the new backend.
                assertTrue(processor.checkAuthInfoChange("openid=l1&uid=u1", "openid=l2", "launch_club"))
                await { PBConfigMgr.getInstance().getLong("x", 0) == 2L }
            }
        }
    }

    @Test
    fun preHandleWaitsForTheLibrariesAndSkipsLowMemory() {
        // retry_fs_delay sets a 1000 ms wait before the library check is tried again.
        TestHost.startWithConfig("""{"pre_launch":"1","retry_fs_delay":"1000"}""").use { server ->
            val checker = Checker(false)
            val processor = GameLobbyEventProcessor(app, checker)
            processor.startFlutterBGService(app, "/r", true)
            // Advancing the main looper by 1000 ms runs the retry, so two unable_prehandle_flutter
            // reports are expected: a first try and a retry.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
            await { server.reportsNamed("unable_prehandle_flutter").size == 2 }
            // Reports are sent concurrently, so they arrive in any order.
            assertEquals(listOf("0", "1"), server.reportsNamed("unable_prehandle_flutter").map { (it["desc"] as String).substringAfter("is_reTry=").take(1) }.sorted())

            checker.available = true
            // The test expects 2 GB of total memory to skip pre-handling, and 8 GB below it to
            // allow it.
            shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 2_000_000_000L })
            processor.startFlutterBGService(app, "/r", false)
            assertNull(engineOf(processor))
            await { server.reportsNamed("pre_launch_skip_low_mem").isNotEmpty() }

            shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 8_000_000_000L })
            processor.startFlutterBGService(app, "/r", false)
            val engine = engineOf(processor)!!
            processor.destroyPreHandleEngine()
            assertTrue(engine.isDestroyed)
            await { server.reportsNamed("launch_flutter_destroy").isNotEmpty() }
        }
    }

    @Test
    fun launchClubOpensTheClubUnlessTheLibraryCheckBlocksIt() {
        val device = TestHost.deviceContext()
        // The transform replaces libflutter.so in the OBB with 3 bytes, so the library check
        // fails.
        TestHost.installObb(device) { name, bytes -> if (name.endsWith("/libflutter.so")) ByteArray(3) else bytes }
        TestHost.startWithConfig("{}").use {
            // Here handleIntent returns false and starts nothing when the check blocks. It returns
            // true when the club opens.
            assertFalse(MeemoSDK.handleIntent(device, Intent("launch_club").putExtra("init_router", "/club?a=1")))
            assertNull(shadowOf(app).nextStartedActivity)

            // Reinstalling the OBB without a transform restores the real libraries.
            TestHost.installObb(device)
            assertTrue(MeemoSDK.handleIntent(device, Intent("launch_club").putExtra("init_router", "/club?a=1")))
            val club = shadowOf(app).nextStartedActivity
            assertEquals(SNSFlutterActivity::class.java.name, club.component!!.className)
            assertEquals("/club?a=1", club.getStringExtra("init_router"))
        }
    }
}

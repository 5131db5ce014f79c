/*
 * Runs the SDK's start sequence end to end and prints each stage. A BackendServer built from the
 * resources JSON becomes every host, an OBB is installed, MeemoInitProvider is created, and then
 * two router intents go through MeemoSDK.handleIntent. The order matters: the lobby intent must
 * first fetch config and download the patch before launch_club is sent. The checks that follow
 * read the started activity and the reports the backend collected.
 */
package example

import android.content.Intent
import backend.BackendServer
import com.alletia.flutter.MeemoInitProvider
import com.alletia.flutter.MeemoSDK
import com.alletia.flutter.engine.ConchDownloader
import com.alletia.meemo.utils.AbiInfoHolder
import com.alletia.meemo.utils.ConfigFlags
import com.alletia.meemo.utils.config.PBConfigMgr
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testhost.TestHost
import testhost.TestHost.app
import testhost.TestHost.await
import java.io.File

/**
 * The SDK started in its host, as the README's start command runs it: the game's part and no more.
 * Robolectric is the Android device, the backend stand-in serves src/test/resources/backend-config.json.
 */
@RunWith(RobolectricTestRunner::class)
class GameHostExample {
    @Test
    fun gameStartsTheSdkEntersTheLobbyAndOpensTheClub() {
        val config = File("src/test/resources/backend-config.json")
        BackendServer(config).use { backend ->
            TestHost.pointHostsAt(backend.url)
            println("[game] backend stand-in on ${backend.url}, config ${config.path}")
            val device = TestHost.deviceContext()
            // The device context gets the OBB holding the club libraries that the later launch
            // check reads.
            println("[game] game OBB with the club libraries at ${TestHost.installObb(device)}")

            Robolectric.setupContentProvider(MeemoInitProvider::class.java)
            println("[sdk] MeemoInitProvider created; env ${com.alletia.meemo.utils.net.CoreNet.getInstance().getEnv()}, " +
                "crash handler ${Thread.getDefaultUncaughtExceptionHandler()?.javaClass?.simpleName}")

            MeemoSDK.handleIntent(device, Intent("enter_game_lobby").putExtra("init_router", "openid=demo&uid=7&lang=en&region=gb"))
            // Entering the lobby fetches config and downloads the patch in the background. The
            // test waits until pre_launch is on and the downloader has stored a version under
            // VERSION_KEY.
            await { PBConfigMgr.getInstance().getBoolean("pre_launch", false) && ConfigFlags.getString(ConchDownloader.VERSION_KEY).isNotEmpty() }
            // The downloaded patch sits in files/PATCH_DIR and is named after the patch version,
            // so 1.0.1 gives "1.0.1.patch".
            val patch = File(app.filesDir, "${ConchDownloader.PATCH_DIR}/${AbiInfoHolder.getInstance().patchVersion}.patch")
            println("[sdk] lobby: player ${AbiInfoHolder.getInstance().openId}, config pre_launch on, " +
                "preloaded ${AbiInfoHolder.getInstance().isPreloadComplete}, patch ${AbiInfoHolder.getInstance().patchVersion} " +
                "downloaded to $patch: \"${patch.readText().trim()}\"")

            MeemoSDK.handleIntent(device, Intent("launch_club").putExtra("init_router", "/club?tab=friends"))
            // The club screen is not started by the test itself; it is read back from
            // Robolectric's queue of started activities.
            val club = shadowOf(app).nextStartedActivity
            println("[sdk] launch_club opened ${club.component?.shortClassName} on ${club.getStringExtra("init_router")}")

            await { backend.reports.any { (it["params"] as Map<*, *>)["name"] == "check_launch" } }
            // After check_launch appears, the short sleep lets other concurrent reports land
            // before the list is printed.
            Thread.sleep(300)
            println("[backend] reports received: " + backend.reports.map { (it["params"] as Map<*, *>)["name"] })
            assertEquals("/club?tab=friends", club.getStringExtra("init_router"))
            assertEquals("1.0.1", AbiInfoHolder.getInstance().patchVersion)
            // The downloaded bytes must equal the patch file next to the config JSON, under
            // patches/.
            assertEquals(File(config.parentFile, "patches/club-1.0.1.patch").readText(), patch.readText())
            assertTrue(backend.reports.isNotEmpty())
        }
    }
}

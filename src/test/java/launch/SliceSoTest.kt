/*
 * Tests SliceSoInterceptor and SentryNativeLoader against libraries extracted from an OBB or from
 * the APK into ObbFileUtil's custom so directory. For launch_club, the interceptor extracts any
 * missing libraries, adds the directory to the class loader, checks the files and reports
 * check_launch. It returns true only when it blocks the launch. On enter_game_lobby it extracts in
 * the background. Config flags from the test backend switch the CRC, MD5, once-a-day reporting and
 * Sentry NDK paths, and the MD5 result is stored in ConfigFlags per SDK version.
 */
package launch

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.SystemClock
import app.sentry.SentryNativeLoader
import com.alletia.flutter.im.ImConfig
import com.alletia.flutter.interceptor.SliceSoInterceptor
import com.alletia.meemo.utils.AsyncExecutor
import com.alletia.meemo.utils.ConfigFlags
import com.alletia.meemo.utils.MeemoUtil
import com.alletia.meemo.utils.ObbFileUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testhost.TestHost
import testhost.TestHost.await
import testhost.TestHost.reportsNamed
import java.io.File
import java.time.Instant
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class SliceSoTest {
    private val context = TestHost.deviceContext()
    /**
     * A getter, so the directory is looked up on each use rather than once.
     */
    private val soDir get() = ObbFileUtil.getCustomSoDir(context)

    @Before
    fun setUp() {
        ConfigFlags.init(context)
        MeemoUtil.init(context)
    }

    /**
     * Every command carries the same router so only the action differs between calls.
     */
    private fun command(cmd: String) = Intent(cmd).putExtra("init_router", "/club")

    @Test
    fun launchExtractsMissingLibrariesChecksThemAndLetsTheClubOpen() {
        TestHost.installObb(context)
        TestHost.startWithConfig("{}").use { server ->
            val interceptor = SliceSoInterceptor(context)
            assertFalse(File(soDir, "libapp.so").exists())
            // false means the launch was not blocked. The missing libraries were extracted during
            // the call.
            assertFalse(interceptor.handleIntent(command("launch_club")))
            assertTrue(File(soDir, "libflutter.so").exists())
            // The extraction directory must now be part of the class loader's native search path.
            assertTrue(context.classLoader.toString().contains(soDir.path))
            await { server.reportsNamed("check_launch").isNotEmpty() }
            val check = server.reportsNamed("check_launch").single()
            // A passing check reports code "1" with type "false".
            assertEquals("1" to "false", check["code"] to check["type"])

            // optional libraries never block: without them the launch still passes
            File(soDir, "libsentry.so").delete()
            assertFalse(SliceSoInterceptor(context).handleIntent(command("launch_club")))
            // Commands other than launch_club and enter_game_lobby are passed through.
            assertFalse(interceptor.handleIntent(command("pin_widget_request")))
        }
    }

    @Test
    fun onceADayReportingStillInjectsTheLibraries() {
        // Robolectric's SystemClock is set to the current wall time before the daily-restricted
        // reporting runs.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
        TestHost.installObb(context)
        TestHost.startWithConfig("""{"restrict_install_so_report":"1"}""").use { server ->
            assertFalse(SliceSoInterceptor(context).handleIntent(command("launch_club")))
            assertTrue(SliceSoInterceptor(context).checkLaunchable("launch_club"))
            await { server.reportsNamed("check_launch").isNotEmpty() && server.reportsNamed("install_so_finish").isNotEmpty() }
            // Two launches with restrict_install_so_report on still yield a single
            // install_so_finish report.
            assertEquals(1, server.reportsNamed("install_so_finish").size)
        }
    }

    @Test
    fun corruptedLibraryFailsTheCrcCheckAndBlocks() {
        // The bytes of libapp.so are reversed, so the file exists but its content is wrong.
        TestHost.installObb(context) { name, bytes -> if (name.endsWith("/libapp.so")) bytes.reversedArray() else bytes }
        TestHost.startWithConfig("{}").use { server ->
            assertTrue(SliceSoInterceptor(context).handleIntent(command("launch_club")))
            await { server.reportsNamed("slice_so_check_fail").size == 2 && server.reportsNamed("check_launch").isNotEmpty() }
            // Two check failures are reported, one with scence "exist" and one with "crc", and
            // check_launch carries code "-1".
            assertEquals(setOf("exist", "crc"), server.reportsNamed("slice_so_check_fail").map { it["scence"] }.toSet())
            assertEquals("-1", server.reportsNamed("check_launch").single()["code"])
        }
    }

    @Test
    fun lobbyEntryExtractsInTheBackground() {
        TestHost.installObb(context)
        TestHost.startWithConfig("{}").use {
            assertFalse(SliceSoInterceptor(context).handleIntent(command("enter_game_lobby")))
            await { File(soDir, "libapp.so").exists() && File(soDir, "libflutter.so").exists() }
        }
    }

    @Test
    fun aFailedExtractionFromTheApkIsTriedAgainOnTheNextLobby() {
        val apk = File(context.cacheDir, "game.apk")
        // A wrapper whose APK path points at a file that does not exist yet. getApplicationContext
        // returns the wrapper so the interceptor keeps using it.
        val game = object : ContextWrapper(context) {
            override fun getPackageResourcePath() = apk.path
            override fun getApplicationContext(): Context = this
        }
        TestHost.startWithConfig("{}").use {
            SliceSoInterceptor(game).let { interceptor ->
                // no OBB: the libraries come from the APK, which can't be read at first
                assertFalse(interceptor.handleIntent(command("enter_game_lobby")))
                var failed = false
                // A marker task on the background executor shows that the queue has reached this
                // point before the APK is written.
                AsyncExecutor.runBackground { failed = true }
                await { failed }
                ZipOutputStream(apk.outputStream()).use { zip ->
                    for (name in listOf("libapp.so", "libflutter.so")) {
                        // Each library becomes a one-byte entry under lib/<abi>/, the path the APK
                        // extraction reads.
                        zip.putNextEntry(ZipEntry("lib/${MeemoUtil.getAbiName()}/$name")); zip.write(1); zip.closeEntry()
                    }
                }
                assertFalse(interceptor.handleIntent(command("enter_game_lobby")))
                await { File(soDir, "libapp.so").exists() && File(soDir, "libflutter.so").exists() }
            }
        }
    }

    @Test
    fun md5IsVerifiedOncePerSdkVersion() {
        TestHost.installObb(context)
        // With the CRC check and async validation off, launch validates by MD5 synchronously.
        TestHost.startWithConfig("""{"crc_check":"0","async_validate_so":"0"}""").use {
            val interceptor = SliceSoInterceptor(context)
            assertFalse(interceptor.handleIntent(command("launch_club")))
            // A successful MD5 check stores the SDK version under the library's key.
            assertEquals("1.0.0", ConfigFlags.getString(SliceSoInterceptor.getSdkVersionKey("libapp.so")))
            // once verified for this SDK version, a changed file is no longer hashed on launch
            File(soDir, "libapp.so").appendText("x")
            assertTrue(SliceSoInterceptor(context).checkLaunchable("launch_club"))
            // Storing an older version forces the hash again. The changed file then fails the
            // check and is deleted.
            ConfigFlags.putString(SliceSoInterceptor.getSdkVersionKey("libapp.so"), "0.9")
            assertFalse(SliceSoInterceptor(context).checkLaunchable("launch_club"))
            assertFalse(File(soDir, "libapp.so").exists())
        }
    }

    @Test
    fun sentryNativeLibrariesLoadOnlyWhenEnabledAndPresent() {
        // Without sentry_enable_ndk, nothing is loaded.
        TestHost.startWithConfig("{}").use { assertFalse(SentryNativeLoader.tryLoadEarly(context)) }
        TestHost.startWithConfig("""{"sentry_enable_ndk":"1"}""").use { server ->
            assertFalse(SentryNativeLoader.tryLoadEarly(context))
            assertTrue(server.reportsNamed("sentry_native_load").isEmpty())
            TestHost.installObb(context)
            ObbFileUtil.extractSoFromObb(context, "libsentry.so")
            ObbFileUtil.extractSoFromObb(context, "libsentry-android.so")
            // the retry finds both files and loads them; the placeholders are no ELF libraries, so the JVM refuses them
            SentryNativeLoader.tryUpgradeAfterUnzip(context)
            await { server.reportsNamed("sentry_native_load").isNotEmpty() }
            // The retry after extraction reports scence "upgrade" with code "0", and isLoaded
            // stays false.
            assertEquals("upgrade" to "0", server.reportsNamed("sentry_native_load")[0].let { it["scence"] to it["code"] })
            assertFalse(SentryNativeLoader.isLoaded)

            // With OBB native libs off, tryLoadEarly returns true. The flag is set back to true
            // afterwards because it is shared state.
            ImConfig.useObbNativeLibs = false
            assertTrue(SentryNativeLoader.tryLoadEarly(context))
            ImConfig.useObbNativeLibs = true
        }
    }
}

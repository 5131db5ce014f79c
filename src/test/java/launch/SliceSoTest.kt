package launch

import android.content.Intent
import app.sentry.SentryNativeLoader
import com.alletia.flutter.im.ImConfig
import com.alletia.flutter.interceptor.SliceSoInterceptor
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

@RunWith(RobolectricTestRunner::class)
class SliceSoTest {
    private val context = TestHost.deviceContext()
    private val soDir get() = ObbFileUtil.getCustomSoDir(context)

    @Before
    fun setUp() {
        ConfigFlags.init(context)
        MeemoUtil.init(context)
    }

    private fun command(cmd: String) = Intent(cmd).putExtra("init_router", "/club")

    @Test
    fun launchExtractsMissingLibrariesChecksThemAndLetsTheClubOpen() {
        TestHost.installObb(context)
        TestHost.startWithConfig("{}").use { server ->
            val interceptor = SliceSoInterceptor(context)
            assertFalse(File(soDir, "libapp.so").exists())
            assertFalse(interceptor.handleIntent(command("launch_club")))
            assertTrue(File(soDir, "libflutter.so").exists())
            assertTrue(context.classLoader.toString().contains(soDir.path))
            await { server.reportsNamed("check_launch").isNotEmpty() }
            val check = server.reportsNamed("check_launch").single()
            assertEquals("1" to "false", check["code"] to check["type"])

            // optional libraries never block: without them the launch still passes
            File(soDir, "libsentry.so").delete()
            assertFalse(SliceSoInterceptor(context).handleIntent(command("launch_club")))
            assertFalse(interceptor.handleIntent(command("pin_widget_request")))
        }
    }

    @Test
    fun corruptedLibraryFailsTheCrcCheckAndBlocks() {
        TestHost.installObb(context) { name, bytes -> if (name.endsWith("/libapp.so")) bytes.reversedArray() else bytes }
        TestHost.startWithConfig("{}").use { server ->
            assertTrue(SliceSoInterceptor(context).handleIntent(command("launch_club")))
            await { server.reportsNamed("slice_so_check_fail").size == 2 && server.reportsNamed("check_launch").isNotEmpty() }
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
    fun md5IsVerifiedOncePerSdkVersion() {
        TestHost.installObb(context)
        TestHost.startWithConfig("""{"crc_check":"0","async_validate_so":"0"}""").use {
            val interceptor = SliceSoInterceptor(context)
            assertFalse(interceptor.handleIntent(command("launch_club")))
            assertEquals("1.0.0", ConfigFlags.getString(SliceSoInterceptor.getSdkVersionKey("libapp.so")))
            // once verified for this SDK version, a changed file is no longer hashed on launch
            File(soDir, "libapp.so").appendText("x")
            assertTrue(SliceSoInterceptor(context).checkLaunchable("launch_club"))
            ConfigFlags.putString(SliceSoInterceptor.getSdkVersionKey("libapp.so"), "0.9")
            assertFalse(SliceSoInterceptor(context).checkLaunchable("launch_club"))
            assertFalse(File(soDir, "libapp.so").exists())
        }
    }

    @Test
    fun sentryNativeLibrariesLoadOnlyWhenEnabledAndPresent() {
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
            assertEquals("upgrade" to "0", server.reportsNamed("sentry_native_load")[0].let { it["scence"] to it["code"] })
            assertFalse(SentryNativeLoader.isLoaded)

            ImConfig.useObbNativeLibs = false
            assertTrue(SentryNativeLoader.tryLoadEarly(context))
            ImConfig.useObbNativeLibs = true
        }
    }
}

/*
 * Tests the SDK's utility helpers under Robolectric. It covers set-up of the flag store and the
 * main-process log file, CPU architecture detection from an APK's library folders and from the
 * device's native library folder, and locale, time-zone and URL-encoding helpers. It also covers
 * the launcher-activity lookup and the network-state queries. Most cases feed their input through
 * ContextWrapper overrides or Robolectric shadows, not real device state. The native-folder probe
 * also needs the local backend, started with a config that turns its report on, and waits for that
 * report.
 */
package utils

import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import com.alletia.meemo.utils.ConfigFlags
import com.alletia.meemo.utils.MeemoUtil
import com.alletia.meemo.utils.NetworkUtils
import log.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import testhost.TestHost
import testhost.TestHost.app
import testhost.TestHost.await
import testhost.TestHost.reportsNamed
import java.io.File
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    @Test
    fun initPreparesFlagsAndTheMainProcessLogFile() {
        // After init, ConfigFlags can be used straight away and log lines go to the main-process
        // log file.
        MeemoUtil.init(app)
        ConfigFlags.putString("probe", "v")
        assertEquals("v", ConfigFlags.getString("probe"))
        Logger.info("UtilsTest", "marker line")
        val logFile = File(app.getExternalFilesDir(null), "log/meemo_main.log")
        // Each line in the file is written as "tag: message".
        assertTrue(logFile.readText().contains("UtilsTest: marker line"))
        assertEquals(app.packageName, MeemoUtil.packageName)
    }

    @Test
    fun cpuArchComesFromAnApkWithOnlyArm64Libraries() {
        // The APK holds a single entry under lib/arm64-v8a; its one byte of content is enough,
        // because the test relies on the entry's path.
        val apk = File.createTempFile("app", ".apk")
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("lib/arm64-v8a/libapp.so")); it.write(1); it.closeEntry()
        }
        // getPackageResourcePath points the code at the temporary APK, and getApplicationContext
        // returns the wrapper itself, so the override also holds when the code switches to the
        // application context.
        val context = object : ContextWrapper(app) {
            override fun getPackageResourcePath() = apk.path
            override fun getApplicationContext(): Context = this
        }
        MeemoUtil.initCpuArch(context)
        assertEquals("arm64", MeemoUtil.getCpuArch())
        // The same detection yields the short name "arm64" and the full ABI name "arm64-v8a".
        assertEquals("arm64-v8a", MeemoUtil.getAbiName())
    }

    @Test
    fun cpuArchProbeReadsTheDevicesNativeLibraryFolder() {
        // startWithConfig waits for the config fetch, so report_native_dir_arc is already "1" when
        // the probe runs.
        TestHost.startWithConfig("""{"report_native_dir_arc":"1"}""").use { server ->
            MeemoUtil.initCpuArch(TestHost.deviceContext())
            await { server.reportsNamed("native_dir_arc").isNotEmpty() }
            // "arm64" matches the lib/arm64 folder that deviceContext creates as the native
            // library folder.
            assertEquals("arm64", server.reportsNamed("native_dir_arc")[0]["desc"])
        }
    }

    @Test
    fun localeTimeZoneAndEncoding() {
        // ConfigFlags is set up here because this test writes flags without calling
        // MeemoUtil.init.
        ConfigFlags.init(app)
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE)
        // With new_sys_locale on, the string is language_country ("zh_CN"); with it off, only the
        // language ("zh").
        ConfigFlags.putBoolean("new_sys_locale", true)
        assertEquals("zh_CN", MeemoUtil.getLocaleString())
        ConfigFlags.putBoolean("new_sys_locale", false)
        assertEquals("zh", MeemoUtil.getLocaleString())

        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        assertEquals("Asia/Kolkata", MeemoUtil.getTimeZoneId())
        // Kolkata is UTC+5:30, which is 5 × 60 + 30 = 330 minutes, and it has no daylight saving
        // time, so the value holds all year.
        assertEquals(330, MeemoUtil.getTimeZoneOffsetMinutes())

        // Form-style encoding turns the space into "+" and "&" into "%26", and null gives an empty
        // string.
        assertEquals("a+b%26c", MeemoUtil.urlEncode("a b&c"))
        assertEquals("", MeemoUtil.urlEncode(null))
    }

    @Test
    fun launcherActivitySkipsLeakActivities() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // The leak-display activity is registered first, so a lookup that took the first match
        // would return it; the test expects it to be skipped.
        listOf("com.squareup.leakcanary.DisplayleakActivity", "com.game.MainActivity").forEach { name ->
            shadowOf(app.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = app.packageName; this.name = name }
            })
        }
        assertEquals("com.game.MainActivity", MeemoUtil.getLauncherActivityName(app))
    }

    @Test
    fun networkStateOnConnectedAndDisconnectedNetworks() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        // INTERNET plus CAPTIVE_PORTAL with VPN transport should read as connected, behind a
        // portal and on a VPN.
        val caps = ShadowNetworkCapabilities.newInstance()
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
            .forEach { shadowOf(caps).addCapability(it) }
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(cm).setNetworkCapabilities(network, caps)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))

        assertFalse(NetworkUtils.isDisconnected(app))
        assertTrue(NetworkUtils.isPortalActive(app))
        assertTrue(NetworkUtils.isVpnActive(app))
        val state = NetworkUtils.collectNetworkState(app)
        assertEquals(true, state["connected"])
        assertEquals(true, state["vpn"])
        // The expected metered value is taken from isMetered, so the check compares the two
        // methods, not a fixed value.
        assertEquals(NetworkUtils.isMetered(app), state["metered"])

        // These capabilities replace the earlier ones; without CAPTIVE_PORTAL, the portal check
        // must read false.
        val validated = ShadowNetworkCapabilities.newInstance()
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .forEach { shadowOf(validated).addCapability(it) }
        shadowOf(cm).setNetworkCapabilities(network, validated)
        assertFalse(NetworkUtils.isPortalActive(app))

        // A disconnected Wi-Fi network with empty capabilities must make every check read false.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED))
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance())
        assertTrue(NetworkUtils.isDisconnected(app))
        assertFalse(NetworkUtils.isPortalActive(app))
        assertFalse(NetworkUtils.isVpnActive(app))
        assertEquals(false, NetworkUtils.collectNetworkState(app)["connected"])
    }
}

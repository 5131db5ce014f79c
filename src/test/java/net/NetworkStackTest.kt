/*
 * Tests the SDK's network stack against HTTP servers on the loopback address. It covers the shared
 * client's identity headers, body handling and log masking, fetching remote config and keeping it
 * after a failed request, and event reports with their success and failure callbacks. It also
 * covers shortcut creation with its report, and the delegate that passes Flutter method calls to
 * TDataMaster. Each test points the manifest's host settings at a server through TestHost, which
 * re-runs CoreNet.init, so a host change made mid-test applies to the next request. Asynchronous
 * results are waited for with TestHost.await, which idles the main looper for up to ten seconds.
 */
package net

import app.tdm.TdmDelegate
import com.alletia.meemo.utils.AbiInfoHolder
import com.alletia.meemo.utils.ConfigFlags
import com.alletia.meemo.utils.MeemoUtil
import android.content.pm.ShortcutManager
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.config.PBConfigProtocol
import com.alletia.meemo.utils.net.CoreNet
import com.alletia.meemo.utils.report.EventReporter
import com.alletia.meemo.utils.report.QAPMReport
import com.sun.net.httpserver.HttpServer
import com.tdatamaster.tdm.TDataMaster
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import remoteconfig.ConfigCallback
import testhost.TestHost
import testhost.TestHost.app
import testhost.TestHost.await
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
class NetworkStackTest {
    @Before
    fun setUp() {
        // Runs before every test, so each test starts with ConfigFlags bound to the Robolectric
        // application of that test.
        ConfigFlags.init(app)
    }

    @Test
    fun clientAddsIdentityHeadersRebuildsJsonAndMasksTheLog() {
        // Holds one entry per /api request in arrival order: index 0 is the subpackageApiFormat
        // call and index 1 is the separateAarSoApi call.
        val seen = mutableListOf<Pair<Map<String, String>, String>>()
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Only /api requests are recorded; the later /x request gets a reply but is not stored.
        // Header names are lower-cased because HttpServer changes their case, and only the first
        // value of each header is kept.
        server.createContext("/") { ex ->
            if (ex.requestURI.path == "/api") seen.add(ex.requestHeaders.mapValues { it.value[0] }.mapKeys { it.key.lowercase() } to ex.requestBody.reader().readText())
            // Every path gets 200 with the two-byte body "ok"; the length passed to
            // sendResponseHeaders must equal the bytes written.
            ex.sendResponseHeaders(200, 2); ex.responseBody.use { it.write("ok".toByteArray()) }
        }
        server.start()
        // The finally block stops the server even when an assertion fails.
        try {
            val url = "http://localhost:${server.address.port}"
            // Writes the URL into all three host meta-data keys and re-initialises CoreNet, so the
            // client fetched afterwards sends to this server.
            TestHost.pointHostsAt(url)
            // The auth string is in query form. Its ticket contains a space, which the test later
            // expects to decode back to "a b" from the header.
            AbiInfoHolder.getInstance().updateAuthInfo("openid=o9&uid=u9&ticket=a b&lang=zh_CN&region=cn&appversion=2.1")
            val json = MediaType.parse("application/json")
            val client = CoreNet.getInstance().client
            // The marker header selects the appversion format: this call expects the short
            // architecture suffix, such as 2.1_arm64.
            client.newCall(Request.Builder().url("$url/api").header("subpackageApiFormat", "true")
                .post(RequestBody.create(json, "{\"a\":1}")).build()).execute().close()
            // This marker expects the full ABI name plus "_sep_so", such as 2.1_arm64-v8a_sep_so.
            client.newCall(Request.Builder().url("$url/api").header("separateAarSoApi", "true")
                .post(RequestBody.create(json, "{}")).build()).execute().close()

            val (headers, body) = seen[0]
            assertEquals("o9", headers["openid"])
            assertEquals("u9", headers["uid"])
            assertEquals("a b", URLDecoder.decode(headers["ticket"], "UTF-8"))
            assertEquals("zh_CN", headers["lang"])
            // The pattern allows either architecture because the suffix follows the architecture
            // detected at run time.
            assertTrue(headers["appversion"]!!.matches(Regex("2\\.1_(arm64|armv7)")))
            assertTrue(headers["appversion"]!!.isNotEmpty() && headers.containsKey("timezone") && headers.containsKey("os_info"))
            // The JSON body must reach the server unchanged.
            assertEquals("{\"a\":1}", body)
            assertTrue(seen[1].first["appversion"]!!.matches(Regex("2\\.1_(arm64-v8a|armeabi-v7a)_sep_so")))
            assertEquals("{}", seen[1].second)

            // CoreNet logs under the tag "CoreNet"; the messages are joined so that one search
            // covers every line.
            val log = ShadowLog.getLogsForTag("CoreNet").joinToString("\n") { it.msg }
            // The openid, ticket and uid values appear masked in the log, and the raw openid "o9"
            // must appear nowhere in it.
            assertTrue(log.contains("openid: ██") && log.contains("ticket: ██") && log.contains("uid: ██"))
            assertFalse(log.contains("o9"))

            // Clearing the log makes the next check see only what the following request logs.
            ShadowLog.clear()
            // With "localhost" as the log exclusion, requests to that host are expected to produce
            // no log lines at all.
            TestHost.pointHostsAt(url, logExclude = "localhost")
            CoreNet.getInstance().client.newCall(Request.Builder().url("$url/x").build()).execute().close()
            assertTrue(ShadowLog.getLogsForTag("CoreNet").isEmpty())
        } finally {
            server.stop(0)
        }
        // The server is stopped, so every host now names a port that nothing listens on.
        TestHost.pointHostsAt("http://localhost:${server.address.port}")
        // The test expects this request to fail with an IOException.
        assertThrows(IOException::class.java) {
            CoreNet.getInstance().client.newCall(Request.Builder().url(CoreNet.getInstance().getHostUrl(0)).build()).execute()
        }
        // A failed call is still logged, with the "<-- HTTP FAILED" prefix.
        assertTrue(ShadowLog.getLogsForTag("CoreNet").any { it.msg.startsWith("<-- HTTP FAILED") })
    }

    /**
     * Turns the callback-based config request into a blocking call that returns the code and map
     * from the callback.
     */
    private fun requestConfig(): Pair<Int, Map<String, String>> {
        var answer: Pair<Int, Map<String, String>>? = null
        PBConfigMgr.getInstance().requestConfig(PBConfigProtocol.ClientKVReq(), object : ConfigCallback {
            override fun onResult(code: Int, configMap: Map<String, String>) { answer = code to configMap }
        }, false, false)
        // The callback writes answer; await keeps idling the main looper until it is set.
        await { answer != null }
        return answer!!
    }

    @Test
    fun configComesFromTheBackendAndSurvivesAFailedRequest() {
        // Every value is a JSON string; "bad" is neither a boolean nor a number.
        TestHost.startBackend("""{"pre_launch":"1","crc_check":"false","retry_fs_delay":"1500","bad":"x"}""").use {
            val (code, map) = requestConfig()
            assertEquals(0, code)
            assertEquals("1", map["pre_launch"])
        }
        // These reads run after the server has closed, so they come from config stored by the
        // fetch.
        val config = PBConfigMgr.getInstance()
        assertTrue(config.getBoolean("pre_launch", false))
        assertFalse(config.getBoolean("crc_check", true))
        assertTrue(config.getBoolean("bad", true))
        assertTrue(config.getBoolean("absent", true))
        assertEquals(1500L, config.getLong("retry_fs_delay", 5L))
        // A stored non-numeric value yields the default 5 instead of throwing.
        assertEquals(5L, config.getLong("bad", 5L))

        // A body that is not JSON makes the fetch report a non-zero code and an empty map.
        TestHost.startBackend("not json").use {
            val (code, map) = requestConfig()
            assertTrue(code != 0)
            assertTrue(map.isEmpty())
        }
        // The value from the earlier fetch remains, so a failed fetch does not clear stored
        // config.
        assertEquals(1500L, config.getLong("retry_fs_delay", 5L))
    }

    @Test
    fun reportReachesTheBackendAndTellsTheOutcome() {
        // The callback appends under a lock because it may run on another thread while await reads
        // the size.
        val outcomes = mutableListOf<Boolean>()
        val callback = object : QAPMReport.Callback {
            override fun onResult(success: Boolean, msg: String) { synchronized(outcomes) { outcomes.add(success) } }
        }
        // The server is kept outside use so that its reports can be read after it closes.
        val server = TestHost.startBackend()
        server.use {
            EventReporter.report("ei", mapOf("name" to "hello", "code" to "1"), true, callback)
            // The test waits inside use so the server is still up when the report arrives.
            await { outcomes.size == 1 }
        }
        assertEquals(listOf(true), outcomes)
        @Suppress("UNCHECKED_CAST")
        val params = server.reports.single()["params"] as Map<String, String>
        assertEquals("hello", params["name"])

        // The server is closed now, so this send fails and the callback is expected to report
        // false.
        EventReporter.report("ei", mapOf("name" to "down"), true, callback)
        await { outcomes.size == 2 }
        assertFalse(outcomes[1])
    }

    @Test
    fun createShortcutSendsAPinRequestAndReportsIt() {
        val server = TestHost.startBackend()
        server.use {
            MeemoUtil.createShortcut(app, android.R.drawable.sym_def_app_icon, "Club", android.app.Activity::class.java)
            // The report is sent asynchronously, so the test waits for the create_shortcut_result
            // entry before closing the server.
            await { server.reports.any { (it["params"] as Map<*, *>)["name"] == "create_shortcut_result" } }
        }
        // Robolectric's ShortcutManager keeps pinned shortcuts, so exactly one is expected,
        // labelled "Club".
        val pinned = app.getSystemService(ShortcutManager::class.java)!!.pinnedShortcuts.single()
        assertEquals("Club", pinned.shortLabel)
        val report = server.reports.map { it["params"] as Map<*, *> }.single { it["name"] == "create_shortcut_result" }
        // The report's code "1" is expected after a successful pin.
        assertEquals("1", report["code"])
    }

    @Test
    fun tdmDelegateForwardsEventsAndLogLevel() {
        val tdm = TdmDelegate(app, false)
        var reply: Any? = null
        // The call carries eventId and payload as arguments; the test expects the reply to be
        // passed to success as true.
        tdm.reportEvent(MethodCall("reportEvent", mapOf("eventId" to "club_open", "payload" to mapOf("k" to "v"))),
            object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
                override fun notImplemented() {}
            })
        assertEquals(true, reply)
        // The newest event that TDataMaster recorded must have the same id and payload.
        val event = TDataMaster.getInstance().events.last()
        assertEquals("club_open", event.eventId)
        assertEquals(mapOf("k" to "v"), event.payload)
        tdm.setLogLevel(true)
        // setLogLevel(true) is expected to set TDataMaster's log level to 0.
        assertEquals(0, TDataMaster.getInstance().logLevel)
    }
}

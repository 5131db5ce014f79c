/*
 * Exercises the Cronet setup path: with the QUIC and fallback flags set through FeatureFlags,
 * CronetInitializer either answers with no engine or builds a Java fallback engine that CoreNet
 * holds. EventReporter uploads then travel through that engine, and PerfReportListener turns
 * finished-request metrics into "rtt" reports on the test backend. CronetInitializer is a Kotlin
 * object, so its private start flag is cleared before each test.
 */
package cronet

import com.alletia.meemo.utils.ConfigFlags
import com.google.gson.Gson
import com.alletia.meemo.utils.net.CoreNet
import com.alletia.meemo.utils.net.CronetInitCallback
import com.alletia.meemo.utils.net.CronetInitializer
import com.alletia.meemo.utils.report.EventReporter
import com.alletia.meemo.utils.report.QAPMReport
import org.chromium.net.CronetEngine
import org.chromium.net.CronetException
import org.chromium.net.RequestFinishedInfo
import org.chromium.net.UrlResponseInfo
import org.chromium.net.impl.JavaCronetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import remoteconfig.ConfigApplier
import remoteconfig.FeatureFlags
import testhost.TestHost
import testhost.TestHost.app
import testhost.TestHost.await
import testhost.TestHost.reportsNamed
import java.io.File
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class CronetTest {
    /**
     * Records the last onResult arguments so a test can compare them as one Triple. It stays null
     * until the initializer answers.
     */
    private class Answer : CronetInitCallback {
        var result: Triple<CronetEngine?, CoreNet.CronetType?, Throwable?>? = null
        override fun onResult(engine: CronetEngine?, type: CoreNet.CronetType?, error: Throwable?) {
            result = Triple(engine, type, error)
        }
    }

    @Before
    fun setUp() {
        // Reflection reads the private initStarted AtomicBoolean from the CronetInitializer object
        // and sets it to false, because that state outlives each test.
        ConfigFlags.init(app)
        (CronetInitializer::class.java.getDeclaredField("initStarted").apply { isAccessible = true }.get(CronetInitializer) as AtomicBoolean).set(false)
    }

    /**
     * Builds the map and calls FeatureFlags.update once per key, each time with the whole map. The
     * map is returned so it can also be passed to ConfigApplier.
     */
    private fun flags(vararg pairs: Pair<String, String>) = mapOf(*pairs).also { map -> map.keys.forEach { FeatureFlags.update(it, map) } }

    @Test
    fun withoutQuicOrWithoutAFallbackThereIsNoEngine() {
        val off = Answer()
        // No flags are set yet, so the answer is checked without await: the callback must already
        // have run with three nulls.
        CronetInitializer.initAsync(app, off)
        assertEquals(Triple(null, null, null), off.result)

        flags("proto_quic" to "1", "fallback_cronet" to "0")
        val noFallback = Answer()
        CronetInitializer.initAsync(app, noFallback)
        // With QUIC on, the answer can arrive later, so the test waits for it before checking for
        // the all-null result.
        await { noFallback.result != null }
        assertEquals(Triple(null, null, null), noFallback.result)
    }

    @Test
    fun fallbackEngineServesReportUploads() {
        TestHost.startBackend().use { server ->
            val config = flags("proto_quic" to "1", "fallback_cronet" to "1")
            ConfigApplier.applyConfig(app, config)
            // Applying the config starts engine creation in the background, so the test polls
            // until CoreNet holds an engine.
            await { CoreNet.getInstance().cronetEngine != null }
            val engine = CoreNet.getInstance().cronetEngine as JavaCronetProvider.JavaCronetEngine
            assertEquals(CoreNet.CronetType.FALLBACK, CoreNet.getInstance().cronetType)
            assertEquals(File(app.getExternalFilesDir(null), "cronet").path, engine.storagePath)
            assertTrue(File(engine.storagePath).isDirectory)
            // The test expects a QUIC hint for the backend's own port, mapped to 443.
            assertTrue(engine.quicHints.contains("localhost:${server.port}:443"))

            var ok: Boolean? = null
            EventReporter.report("ei", mapOf("name" to "via_cronet"), true, object : QAPMReport.Callback {
                override fun onResult(success: Boolean, msg: String) { ok = success }
            })
            await { ok != null }
            assertEquals(true, ok)
            // Exactly one stored "via_cronet" report shows that the upload reached the backend
            // once.
            assertEquals(1, server.reportsNamed("via_cronet").size)

            val again = Answer()
            CronetInitializer.initAsync(app, again)
            // A second initAsync answers at once, without await, with the same engine, the PS type
            // and no error.
            assertEquals(Triple(engine, CoreNet.CronetType.PS, null), again.result)
        }
    }

    /**
     * A stub finished request with fixed metrics. Connect runs from 15 to 55, which gives the 40
     * expected as "con". Only the URL and socket reuse vary between calls.
     */
    private fun finished(url: String, reused: Boolean) = object : RequestFinishedInfo() {
        override fun getUrl() = url
        override fun getAnnotations(): Collection<Any> = emptyList()
        override fun getFinishedReason() = SUCCEEDED
        override fun getException(): CronetException? = null
        override fun getResponseInfo(): UrlResponseInfo? = null
        override fun getMetrics() = object : Metrics() {
            override fun getRequestStart() = Date(0)
            override fun getDnsStart() = Date(10)
            override fun getDnsEnd() = Date(15)
            override fun getConnectStart() = Date(15)
            override fun getConnectEnd() = Date(55)
            override fun getSslStart() = Date(20)
            override fun getSslEnd() = Date(50)
            override fun getSendingStart() = Date(56)
            override fun getSendingEnd() = Date(57)
            override fun getPushStart(): Date? = null
            override fun getPushEnd(): Date? = null
            override fun getResponseStart() = Date(90)
            override fun getRequestEnd() = Date(100)
            override fun getSocketReused() = reused
            override fun getTtfbMs() = 90L
            override fun getTotalTimeMs() = 100L
            override fun getSentByteCount() = 300L
            override fun getReceivedByteCount() = 900L
        }
    }

    @Test
    fun perfListenerReportsRequestTimingsButNotReportUploads() {
        TestHost.startBackend().use { server ->
            flags("cronet_perf_report" to "1")
            // The listener is fed directly, so no engine is involved. Its reports are sent on the
            // given single-thread executor.
            val listener = CronetInitializer.PerfReportListener(Executors.newSingleThreadExecutor())
            listener.onRequestFinished(finished("${server.url}/report/send", false))
            listener.onRequestFinished(finished("${server.url}/api/club/list", true))
            listener.onRequestFinished(finished("${server.url}/api/club/feed", false))
            // Of the three requests, the test expects exactly one "rtt" report, for the feed URL.
            // The /report/send upload and the reused-socket request produce none.
            await { server.reportsNamed("rtt").isNotEmpty() }
            val rtt = server.reportsNamed("rtt").single()
            assertEquals("/api/club/feed", rtt["id"])
            assertEquals("0", rtt["size"])
            assertEquals("40", Gson().fromJson(rtt["desc"] as String, Map::class.java)["con"])
            // The raw report list is searched by params.name to check the report's top-level
            // "type".
            assertEquals("customPerf", server.reports.single { (it["params"] as Map<*, *>)["name"] == "rtt" }["type"])
        }
    }
}

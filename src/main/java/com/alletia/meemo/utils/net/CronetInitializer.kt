/*
 * Creates a shared CronetEngine asynchronously. It installs the Cronet provider through Google
 * Play services, builds an engine from the first enabled non-fallback provider, and hands the
 * outcome to a CronetInitCallback. initStarted and engine are shared across calls, so only the
 * first enabled call runs the installation. When Play services is unavailable and fallback_cronet
 * is on, a pure-Java engine is built instead, with the same settings from configureBuilder. The
 * listener classes log RTT samples and report per-request connection timings.
 */
package com.alletia.meemo.utils.net

import android.content.Context
import android.util.Log

import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.net.CronetProviderInstaller
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import com.alletia.meemo.utils.AsyncExecutor
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.report.EventReporter

import java.io.File
import java.net.URI
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

import org.chromium.net.CronetEngine
import org.chromium.net.CronetProvider
import org.chromium.net.NetworkQualityRttListener
import org.chromium.net.QuicOptions
import org.chromium.net.RequestFinishedInfo
import org.chromium.net.impl.JavaCronetProvider

import log.Logger
import remoteconfig.FeatureFlags

object CronetInitializer {

    /**
     * Labels for the source codes passed to RttListener; protocolNameOf prints the raw number for
     * any code not listed.
     */
    private var protocolNames = mapOf(
        0 to "http",
        1 to "tcp",
        2 to "quic",
        3 to "cached_http",
        4 to "platform_http",
        5 to "external_http",
        6 to "transport_cache",
        7 to "transport_platform",
    )

    /**
     * Set by the first enabled initAsync call and never reset, so a failed or still-running
     * installation is not retried by later calls.
     */
    private val initStarted = AtomicBoolean()

    private var engine: CronetEngine? = null

    /**
     * 初始化入口
     */
    fun initAsync(context: Context?, callback: CronetInitCallback) {
        try {
            if (!CoreNet.isCronetEnabled()) {
                Logger.info(
                    "CronetInit",
                    "cronet is disabled env:${CoreNet.getInstance().getEnv()}"
                )
                callback.onResult(null, null, null)
                return
            }
            Logger.debug(
                "CronetInit",
                "cronet is enabled env:${CoreNet.getInstance().getEnv()}"
            )
            // Repeat calls always report type PS, even when engine is still null because
            // installation is running or failed, or when the fallback engine was built.
            if (initStarted.getAndSet(true)) {
                // 已经初始化过了
                callback.onResult(
                    engine,
                    CoreNet.CronetType.PS,
                    null
                )
                return
            }
            // A null context throws here; the catch below only logs it, so the callback is never
            // invoked while initStarted stays true.
            CronetProviderInstaller.installProvider(context!!)
                .continueWith {
                    // Runs after installation; buildEngine rethrows an install failure via
                    // task.result, so the failure carries through both continuations to
                    // onInstallComplete.
                    buildEngine(context, it)
                }
                .continueWith { task ->
                    task.result
                }.addOnCompleteListener {
                    onInstallComplete(callback, context, it)
                }
        } catch (e: Throwable) {
            Log.e("CronetInit", "", e)
        }
    }

    private fun onInstallComplete(
        callback: CronetInitCallback,
        context: Context,
        task: Task<CronetEngine>
    ) {
        Log.w("CronetInit", "task suc:${task.isSuccessful} ${task.exception}")
        if (task.isSuccessful) {
            // this means CronetProviderInstaller has succeeded
            engine = task.result
            callback.onResult(
                engine,
                CoreNet.CronetType.PS,
                null
            )
            return
        }
        // Only a missing Google Play services triggers the fallback, and only when the
        // fallback_cronet flag is on; any other failure ends with a null result.
        if (task.exception
            is GooglePlayServicesNotAvailableException && FeatureFlags.isEnabled("fallback_cronet", false)
        ) {
            try {
                // The fallback engine gets configureBuilder's settings but no request or RTT
                // listener; if building throws, engine keeps its previous value and the callback
                // still reports FALLBACK.
                val fallbackCronetBuilder = JavaCronetProvider(context).createBuilder()
                engine = configureBuilder(context, fallbackCronetBuilder).build()
                Logger.info("CronetInit", "use fallback implementation, final engine:${engine}")
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            callback.onResult(
                engine, CoreNet.CronetType.FALLBACK, null
            )
            return
        }
        Log.e(
            "CronetInit",
            "Async HTTP engine initialization finished unsuccessfully but sync init wasn't finished yet! " + "Prefer to perform the fast sync init early on to have a HTTP client available at all times."
        )
        callback.onResult(
            null, null, null
        )
    }

    private fun buildEngine(
        context: Context, task: Task<Void>
    ): CronetEngine {
        // Reading the install task's result first makes an installation failure throw here instead
        // of building from whatever providers exist.
        task.result

        for (cronetProvider in CronetProvider.getAllProviders(context)) {
            if (!cronetProvider.isEnabled) {
                continue
            }
            // Skipping the provider named Fallback-Cronet-Provider keeps the Java implementation
            // out of this path; it is used only by onInstallComplete's fallback branch.
            if ("Fallback-Cronet-Provider" == cronetProvider.name) {
                continue
            }
            val builder = cronetProvider.createBuilder()
            configureBuilder(context, builder)
            return builder.build().apply {
                engine = this
                attachRequestListener(this)
                attachRttListener(this)
            }
        }
        throw IllegalStateException("No enabled Cronet providers found!")
    }

    private fun attachRequestListener(engine: CronetEngine) {
        // Registers PerfReportListener only when cronet_0_rtt_st is on; the listener also checks
        // cronet_perf_report on every request, so both flags must be on for reports to be sent.
        if (!FeatureFlags.isEnabled("cronet_0_rtt_st", false)) {
            Logger.debug("CronetInit", "cronet 0-rtt st are disabled env:${CoreNet.getInstance().getEnv()}")
            return
        }
        engine.addRequestFinishedListener(PerfReportListener(AsyncExecutor.getExecutor()))
    }

    private fun attachRttListener(engine: CronetEngine) {
        if (!PBConfigMgr.getInstance()
                .getBoolean("enable_cronet_rtt", false)
        ) {
            return
        }
        engine.addRttListener(RttListener(AsyncExecutor.getExecutor()))
    }

    fun configureBuilder(context: Context, engineBuilder: CronetEngine.Builder) =
        engineBuilder.apply {
            // Cache storage lives in a cronet folder under the external files directory; mkdirs
            // runs first because setStoragePath expects an existing directory.
            val cacheDir = File(context.getExternalFilesDir(null), "cronet")
            cacheDir.mkdirs()
            enableBrotli(true)
            try {
                // If any call in this chain throws, the remaining settings, including the QUIC
                // hints and options, are skipped and the partly configured builder is returned;
                // brotli is set before the try, so it always applies. The disk cache limit of
                // 1048576 bytes is 1 MiB.
                enableQuic(true)
                    .enableNetworkQualityEstimator(true)
                    .setStoragePath(cacheDir.absolutePath)
                    .enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISK, 1048576L)
                    .addQuicHint(
                        CoreNet.getInstance()
                            .getHostUrl(0)
                            .substringAfter("//", ""), 443, 443
                    )
                    .addQuicHint(
                        CoreNet.getInstance()
                            .getHostUrl(2)
                            .substringAfter("//", ""), 443, 443
                    )
                    .addQuicHint(
                        CoreNet.getInstance()
                            .getHostUrl(1)
                            .substringAfter("//", ""), 443, 443
                    )
                // quic_option defaults to true, so TLS 0-RTT is enabled unless config turns it
                // off.
                if (PBConfigMgr.getInstance()
                        .getBoolean("quic_option", true)
                ) {
                    setQuicOptions(
                        QuicOptions.builder().apply {
                            enableTlsZeroRtt(true)
                        })
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                Logger.error("CronetInit","", e)
            }
        }

    /**
     * Sends one customPerf event for each finished request that opened a new connection; a request
     * is skipped when cronet_perf_report is off, its metrics are missing, its URL ends with
     * report/send or its socket was reused.
     */
    @Suppress("SameParameterValue")
    class PerfReportListener(executor: ExecutorService) : RequestFinishedInfo.Listener(executor) {
        override fun onRequestFinished(requestInfo: RequestFinishedInfo?) {
            try {
                if (!FeatureFlags.isEnabled("cronet_perf_report", false)) {
                    return
                }
                val metrics = requestInfo!!.metrics ?: run {
                    Logger.info("CronetInit", "metrics is null")
                    return
                }
                val url = requestInfo.url
                if (url.endsWith("report/send")) {
                    Logger.info("CronetInit", "qapm report, skip report net performance")
                    return
                }
                val socketReuse = metrics.socketReused
                val proto = requestInfo.responseInfo?.negotiatedProtocol

                if (socketReuse) {
                    // socketPool有可用的socket,直接复用
                    Logger.debug(
                        "CronetInit",
                        "api:$url proto:${requestInfo.responseInfo?.negotiatedProtocol} socket reuse"
                    )
                    return
                }
                // 测量连接耗时(connect+ssl)
                val conTime =
                    (metrics.connectEnd?.time ?: 0L) - (metrics.connectStart?.time ?: 0L)

                val attr = mapOf(
                    "ttfb" to metrics.ttfbMs,
                    "total" to metrics.totalTimeMs,
                    "dns" to ((metrics.dnsEnd?.time ?: 0L) - (metrics.dnsStart?.time ?: 0L)),
                    "con" to conTime.toString(),
                    "send" to metrics.sentByteCount,
                    "recv" to metrics.receivedByteCount,
                    "ssl" to ((metrics.sslEnd?.time ?: 0L) - (metrics.sslStart?.time ?: 0L)),
                )
                val timingJson = Gson().toJson(attr)
                val path = URI(url).path
                // size is "1" when the connection took under 10 ms, the same test the debug log
                // prints as 0-rtt; 6 ms gives "1" and 25 ms gives "0". extra is "null" when there
                // is no response info, and code then falls back to "0".
                EventReporter.report(
                    "customPerf",
                    mapOf(
                        "name" to "rtt",
                        "extra" to proto.toString(),
                        "code" to (requestInfo.responseInfo?.httpStatusCode ?: 0).toString(),
                        "size" to if (conTime < 10) "1" else "0",
                        "id" to path,
                        "desc" to timingJson,
                    )
                )
                Logger.debug(
                    "CronetInit",
                    "api:$path proto:${requestInfo.responseInfo?.negotiatedProtocol} 0-rtt:${conTime < 10} ${metrics.sendingStart}  conTime:$conTime"
                )
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    class RttListener(executor: ExecutorService?) : NetworkQualityRttListener(executor) {
        /**
         * Called by Cronet on the executor for every RTT sample; it only logs the value with its
         * labelled source, so 2 shows as "quic" and an unlisted 9 as "9".
         */
        override fun onRttObservation(rttMs: Int, timestampMs: Long, source: Int) {
            Logger.debug(
                "CronetInit",
                "rtt:$rttMs source:${protocolNameOf(source)}"
            )
        }
    }

    private fun protocolNameOf(protocol: Int): String {
        return protocolNames[protocol] ?: protocol.toString()
    }
}

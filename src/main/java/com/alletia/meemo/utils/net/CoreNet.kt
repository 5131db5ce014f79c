package com.alletia.meemo.utils.net

import android.content.Context
import android.content.pm.PackageManager
import app.http.JsonBodyInterceptor
import app.http.LoggingInterceptor
import app.http.ParamsInterceptor
import app.http.PathRecordInterceptor
import com.alletia.meemo.utils.MeemoUtil
import okhttp3.OkHttpClient
import org.chromium.net.CronetEngine
import remoteconfig.FeatureFlags
import java.util.concurrent.TimeUnit

/**
 * The SDK's network core: the backend hosts, read from the manifest meta-data
 * "meemo.host.api" / "meemo.host.report" / "meemo.host.config" (getHostUrl(0), (1), (2)), the one
 * OkHttp client with the SDK's interceptors, and the Cronet engine once one is started.
 */
class CoreNet private constructor() {
    enum class CronetType { PS, FALLBACK }

    companion object {
        private val HOST_KEYS = arrayOf("meemo.host.api", "meemo.host.report", "meemo.host.config")
        private val ENVS = arrayOf("test", "pre", "release")
        private val instance = CoreNet()

        fun getInstance(): CoreNet = instance

        /** First step of start-up: reads the settings, builds the client, then sets MeemoUtil up. */
        fun init(app: Context) {
            instance.load(app.applicationContext)
            MeemoUtil.init(app)
        }

        /** Cronet is used when the remote config turns QUIC on. */
        fun isCronetEnabled(): Boolean = FeatureFlags.isEnabled("proto_quic", false)
    }

    private var hosts = Array(HOST_KEYS.size) { "" }
    private var mode = ENVS.size - 1

    var client: OkHttpClient = buildClient(emptySet())
        private set

    @Volatile
    var cronetEngine: CronetEngine? = null
        private set
    @Volatile
    var cronetType: CronetType? = null
        private set

    private fun load(context: Context) {
        val meta = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        hosts = Array(HOST_KEYS.size) { meta?.getString(HOST_KEYS[it])?.trimEnd('/') ?: "" }
        val excluded = meta?.getString("meemo.log.exclude").orEmpty()
            .split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        client = buildClient(excluded)
    }

    private fun buildClient(logExcluded: Set<String>): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .addInterceptor(ParamsInterceptor())
        .addInterceptor(JsonBodyInterceptor())
        .addInterceptor(PathRecordInterceptor())
        .addInterceptor(LoggingInterceptor("CoreNet", logExcluded))
        .build()

    /** Selects the backend environment: 0 test, 1 pre-release, 2 release. */
    fun setMode(mode: Int) {
        this.mode = mode.coerceIn(0, ENVS.size - 1)
    }

    fun getEnv(): String = ENVS[mode]

    /** 0: API host, 1: report host, 2: config host; "" when the setting is missing. */
    fun getHostUrl(index: Int): String = hosts.getOrElse(index) { "" }

    fun setCronetEngine(engine: CronetEngine?, type: CronetType?) {
        cronetEngine = engine
        cronetType = type
    }
}

/*
 * Keeps the remote config as a string map in memory. The map is filled lazily from its ConfigFlags
 * copy and replaced by each successful requestConfig answer. A request POSTs the req as JSON to
 * the host that getHostUrl(2) gives, plus /config/get, on CoreNet's client. The OkHttp callback
 * parses the answer, stores it on code 0, and deliver posts the code and map to the main thread.
 * getBoolean and getLong read the map through current.
 */
package com.alletia.meemo.utils.config

import android.os.Handler
import android.os.Looper
import com.alletia.meemo.utils.ConfigFlags
import com.alletia.meemo.utils.net.CoreNet
import com.google.gson.Gson
import com.google.gson.JsonParser
import log.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import remoteconfig.ConfigCallback
import java.io.IOException

/**
 * The remote key/value config. [requestConfig] asks the backend's config host for it; the answer
 * is kept (and stored in ConfigFlags, so the next start has it before any request) and handed to
 * the callback on the main thread.
 */
class PBConfigMgr private constructor() {
    companion object {
        private const val TAG = "PBConfigMgr"
        private const val STORE_KEY = "remote_config"
        private val instance = PBConfigMgr()
        private val JSON = MediaType.parse("application/json; charset=utf-8")

        fun getInstance(): PBConfigMgr = instance
    }

    private val gson = Gson()
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile
    private var config: Map<String, String>? = null

    /**
     * An empty stored map is not cached, so it is reloaded on each read until a non-empty one
     * appears or a request succeeds.
     */
    private fun current(): Map<String, String> = config ?: load().also { if (it.isNotEmpty()) config = it }

    /**
     * Stored text that is corrupt or not a JSON object gives an empty map instead of an exception.
     */
    private fun load(): Map<String, String> = try {
        parse(ConfigFlags.getString(STORE_KEY, "{}"))
    } catch (e: Throwable) {
        emptyMap()
    }

    /**
     * Non-primitive values keep their JSON text: {"a":1,"b":{"c":2}} gives a="1" and
     * b="{\"c\":2}".
     */
    private fun parse(json: String): Map<String, String> =
        JsonParser.parseString(json).asJsonObject.entrySet()
            .associate { (k, v) -> k to if (v.isJsonPrimitive) v.asString else v.toString() }

    fun requestConfig(req: PBConfigProtocol.ClientKVReq, callback: ConfigCallback?, forceReq: Boolean, hasReqConfig: Boolean) {
        Logger.debug(TAG, "requestConfig force:$forceReq hasReqConfig:$hasReqConfig")
        val request = Request.Builder()
            .url(CoreNet.getInstance().getHostUrl(2) + "/config/get")
            .post(RequestBody.create(JSON, gson.toJson(req)))
            .build()
        CoreNet.getInstance().client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Logger.error(TAG, "requestConfig failed", e)
                deliver(callback, -1, emptyMap())
            }

            override fun onResponse(call: Call, response: Response) {
                val (code, data) = try {
                    response.use {
                        val body = JsonParser.parseString(it.body()!!.string()).asJsonObject
                        // The body is parsed even on an HTTP error, so a non-JSON error body falls
                        // to the catch and gives -2. A JSON one gives the HTTP status, such as
                        // 500. A successful answer without "code" gives -1.
                        val code = if (it.isSuccessful) body.get("code")?.asInt ?: -1 else it.code()
                        code to if (code == 0) parse(body.get("data").toString()) else emptyMap()
                    }
                } catch (e: Throwable) {
                    Logger.error(TAG, "requestConfig bad answer", e)
                    -2 to emptyMap()
                }
                // Only code 0 replaces the memory and stored copies. A -1 from onFailure, a -2 for
                // an unreadable answer, or any server code leaves the last config in use.
                if (code == 0) {
                    config = data
                    ConfigFlags.putString(STORE_KEY, gson.toJson(data))
                }
                deliver(callback, code, data)
            }
        })
    }

    private fun deliver(callback: ConfigCallback?, code: Int, data: Map<String, String>) {
        // Without a callback, the answer is only cached.
        callback ?: return
        mainHandler.post { callback.onResult(code, data) }
    }

    /** "1" or "true" (any case) is true, "0" or "false" false; absent or anything else gives [default]. */
    fun getBoolean(key: String, default: Boolean): Boolean = when (current()[key]?.lowercase()) {
        "1", "true" -> true
        "0", "false" -> false
        else -> default
    }

    /**
     * " 42 " gives 42, while "4.2" or a non-number gives default.
     */
    fun getLong(key: String, default: Long): Long = current()[key]?.trim()?.toLongOrNull() ?: default
}

/*
 * checkUpdate posts the SDK version and the kept patch version, and its asynchronous callback
 * compares the answered version with newer before calling download on the same OkHttp worker
 * thread. Nothing runs until init has stored the application context. A failed check or download
 * is only logged, so the next checkUpdate starts again from the same kept version.
 */
package com.alletia.flutter.engine

import android.content.Context
import com.alletia.meemo.utils.AbiInfoHolder
import com.alletia.meemo.utils.ConfigFlags
import com.alletia.meemo.utils.net.CoreNet
import com.google.gson.JsonParser
import log.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.File
import java.io.IOException

/**
 * Hot patches of the club: asks the backend (API host, /patch/check) whether a newer patch than
 * the one kept exists, downloads it into the app's files ([PATCH_DIR]) and only then keeps its
 * version and address ("conch_patch_version" / "conch_patch_url" in ConfigFlags), which requests
 * carry as their patch version.
 */
object ConchDownloader {
    const val VERSION_KEY = "conch_patch_version"
    const val URL_KEY = "conch_patch_url"
    const val PATCH_DIR = "conch_patch"
    private val JSON = MediaType.parse("application/json; charset=utf-8")
    /**
     * Null until init; checkUpdate returns at once while it is null, which is why download can use
     * context!!.
     */
    private var context: Context? = null

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun checkUpdate() {
        if (context == null) return
        val current = ConfigFlags.getString(VERSION_KEY)
        val body = """{"sdk_version":"${AbiInfoHolder.SDK_VERSION}","patch_version":"$current"}"""
        // OkHttp's url() throws IllegalArgumentException for an address it cannot parse, such as
        // the bare "/patch/check" left when the host URL is empty.
        val request = try {
            Request.Builder().url(CoreNet.getInstance().getHostUrl(0) + "/patch/check")
                .post(RequestBody.create(JSON, body)).build()
        } catch (e: IllegalArgumentException) {
            Logger.w("ConchDownloader", "no patch host: $e")
            return
        }
        CoreNet.getInstance().client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Logger.w("ConchDownloader", "patch check failed: $e")
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        // Expects {"data": {"version": ..., "url": ...}}; a missing data object or
                        // JSON null fields end as empty strings and nothing is downloaded, while
                        // an unparsable body falls into the catch below.
                        val data = JsonParser.parseString(it.body()!!.string()).asJsonObject.getAsJsonObject("data")
                        val version = data?.get("version")?.takeUnless { v -> v.isJsonNull }?.asString.orEmpty()
                        val url = data?.get("url")?.takeUnless { v -> v.isJsonNull }?.asString.orEmpty()
                        if (version.isNotEmpty() && url.isNotEmpty() && newer(version, current)) {
                            download(version, url)
                        }
                    }
                } catch (e: Exception) {
                    Logger.e("ConchDownloader", "bad patch answer", e)
                }
            }
        })
    }

    /** Fetches the patch at [url]; only a completed download makes [version] the kept one. */
    private fun download(version: String, url: String) {
        val dir = File(context!!.filesDir, PATCH_DIR).apply { mkdirs() }
        // The download is written under a .part name, so a half-written file never carries the
        // .patch name.
        val part = File(dir, "$version.part")
        try {
            // execute() blocks the callback's worker thread until the whole body is copied.
            CoreNet.getInstance().client.newCall(Request.Builder().url(url).build()).execute().use { r ->
                if (!r.isSuccessful) throw IOException("HTTP ${r.code()}")
                part.outputStream().use { out -> r.body()!!.byteStream().copyTo(out) }
            }
            val patch = File(dir, "$version.patch")
            if (!part.renameTo(patch)) throw IOException("cannot move $part to $patch")
            // Stored only after the rename succeeds; any earlier failure leaves the previous
            // version kept, and the next check offers this one again.
            ConfigFlags.putString(VERSION_KEY, version)
            ConfigFlags.putString(URL_KEY, url)
            Logger.i("ConchDownloader", "patch $version downloaded to $patch (${patch.length()} bytes)")
        } catch (e: Exception) {
            part.delete()
            Logger.w("ConchDownloader", "patch $version download failed, keeping the old one: $e")
        }
    }

    /** Compares dotted versions number by number: "1.10" is newer than "1.9"; anything is newer than "". */
    fun newer(version: String, than: String): Boolean {
        // Parts that are not numbers count as 0, so "1.x" equals "1.0"; empty parts of version are
        // kept, so "1..2" reads as [1, 0, 2].
        val a = version.split('.').map { it.toIntOrNull() ?: 0 }
        // Empty parts of than are dropped, so "" becomes an empty list: for "1.2" against "" the
        // first step computes 1 - 0 and answers true.
        val b = than.split('.').filter { it.isNotEmpty() }.map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val diff = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (diff != 0) return diff > 0
        }
        // Reached only when every position ties, as with "1.2" against "1.2.0"; then only an empty
        // kept version makes the answer true, as with "0" against "".
        return b.isEmpty() && a.isNotEmpty()
    }
}

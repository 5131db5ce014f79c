/*
 * Builds one JSON body per event and posts it to the report host's report/send path. The transport
 * is chosen on each call: when CoreNet holds a Cronet engine, the upload runs on AsyncExecutor
 * through that engine's HttpURLConnection; otherwise it is enqueued on CoreNet's OkHttp client.
 * Either way the optional QAPMReport.Callback learns success and a message. tdmDelegate stays null
 * until init runs.
 */
package com.alletia.meemo.utils.report

import android.content.Context
import android.util.Log
import app.tdm.TdmDelegate
import com.alletia.meemo.utils.AsyncExecutor
import com.alletia.meemo.utils.net.CoreNet
import com.google.gson.Gson
import log.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.chromium.net.CronetEngine
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends the SDK's events to the backend's report/send on the report host, through Cronet once CoreNet
 * has an engine, else through CoreNet's OkHttp client. [init] also creates the
 * TDM delegate that the club UI's analytics calls go to.
 */
object EventReporter {
    private const val TAG = "EventReporter"
    private val JSON = MediaType.parse("application/json; charset=utf-8")
    private val gson = Gson()

    @Volatile
    var tdmDelegate: TdmDelegate? = null
        private set

    /**
     * Only the first call creates the delegate; later calls keep it, whatever debugTdmLog they
     * pass.
     */
    fun init(context: Context, debugTdmLog: Boolean) {
        if (tdmDelegate == null) {
            tdmDelegate = TdmDelegate(context, debugTdmLog)
        }
    }

    /** Posts one event; [callback] learns whether the backend took it. */
    fun report(type: String, params: Map<String, String?>, toQapm: Boolean = true, callback: QAPMReport.Callback? = null) {
        try {
            // time is the client's clock in milliseconds at the moment report is called.
            val body = gson.toJson(
                mapOf("type" to type, "params" to params, "qapm" to toQapm, "time" to System.currentTimeMillis())
            )
            // With no report host configured this is just "/report/send". OkHttp rejects that with
            // IllegalArgumentException, which the catch below turns into a failed callback. On the
            // Cronet path, URL throws the same way inside postThroughCronet.
            val url = CoreNet.getInstance().getHostUrl(1) + "/report/send"
            // Read once into a local so that a later setCronetEngine cannot swap the engine
            // between this check and its use.
            val engine = CoreNet.getInstance().cronetEngine
            if (engine != null) {
                // The connection blocks, so it must not run on the caller's thread.
                AsyncExecutor.runAsync { postThroughCronet(engine, url, body, type, callback) }
                return
            }
            val request = Request.Builder().url(url).post(RequestBody.create(JSON, body)).build()
            // The callback is invoked on an OkHttp worker thread, not on the caller's.
            CoreNet.getInstance().client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Logger.w(TAG, "report $type failed: $e")
                    callback?.onResult(false, e.toString())
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response; success means a 2xx code, and the message is that
                    // code as text.
                    response.use { callback?.onResult(it.isSuccessful, it.code().toString()) }
                }
            })
        } catch (e: Throwable) {
            Logger.e(TAG, "report $type", e)
            callback?.onResult(false, e.toString())
        }
    }

    /** Uploads through the Cronet engine that CoreNet keeps, when one was started. */
    private fun postThroughCronet(engine: CronetEngine, url: String, body: String, type: String, callback: QAPMReport.Callback?) {
        try {
            val connection = engine.openConnection(URL(url)) as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toByteArray()) }
            val code = connection.responseCode
            connection.disconnect()
            callback?.onResult(code in 200..299, code.toString())
        } catch (e: Throwable) {
            Logger.w(TAG, "report $type through cronet failed: $e")
            callback?.onResult(false, e.toString())
        }
    }

    fun stackTraceOf(e: Throwable): String = Log.getStackTraceString(e)
}

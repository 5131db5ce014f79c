/*
 * Wraps the TDataMaster SDK for calls arriving over a Flutter MethodChannel. The constructor loads
 * the native library, falling back to NativeLoader when System.loadLibrary throws. It then
 * initializes the SDK with the application context, sets the log level and enables device info.
 * reportEvent forwards the call's "eventId" and "payload" arguments under the fixed appId and
 * answers success(true). setLogLevel uses the same debug mapping as the constructor.
 */
package app.tdm

import android.content.Context
import android.util.Log
import com.tdatamaster.tdm.TDataMaster
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import nativeloader.NativeLoader

class TdmDelegate(context: Context,debug: Boolean) {

  private val logTag = "TDMDelegate"
  private var initialized = false
  private val appId = 15073

  init {
    try {
      System.loadLibrary("TDataMaster")
    } catch (t: Throwable) {
      // The fallback load runs first, and the original loadLibrary error is logged afterwards.
      NativeLoader.load(context,"TDataMaster")
      Log.e(logTag, "loadLibrary error", t)
    }
    try {
      TDataMaster.getInstance().initialize(context.applicationContext)
      // Level 0 when debug is true, 2 otherwise.
      TDataMaster.getInstance().setLogLevel(if (debug) 0 else 2)
      TDataMaster.getInstance().enableDeviceInfo(true)
    } catch (t: Throwable) {
      t.printStackTrace()
    }
    // Reached whatever either try block caught, so an SDK initialize failure still leaves
    // initialized true.
    initialized = true
  }

  fun reportEvent(call: MethodCall, result: MethodChannel.Result) {
    if (!initialized) {
      Log.w(logTag,"reportEvent tdm not init!!!!")
      return
    }
    // Either argument is null when the call omits it, and that value is passed to reportEvent as
    // is.
    val eventId = call.argument<String>("eventId")
    val payload = call.argument<Map<String, String>>("payload")
    TDataMaster.getInstance().reportEvent(
      appId,
      eventId,
      payload
    )
    result.success(true)

  }

  fun setLogLevel(isDebug: Boolean) {
    if (!initialized) {
      Log.w(logTag,"setLogLevel called but tdm not init!!!!")
      return
    }

    TDataMaster.getInstance().setLogLevel(if (isDebug) 0 else 2)
  }




}

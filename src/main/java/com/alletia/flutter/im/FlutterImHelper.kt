package com.alletia.flutter.im

import android.app.Activity
import app.bridge.AudioApiImpl
import app.bridge.BridgeContracts
import app.bridge.NativeApiImpl
import app.platformutil.ScreenOrientationHelper
import com.alletia.meemo.utils.report.EventReporter
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/** Connects a club screen's engine to the native side, and releases what a screen held. */
object FlutterImHelper {
    const val TDM_CHANNEL = "com.sns/tdm"
    private val audioApis = HashMap<Activity, AudioApiImpl>()

    /** Registers the native and audio APIs for [activity] and routes Dart's TDM calls; returns the native API. */
    fun setup(activity: Activity, engine: FlutterEngine): BridgeContracts.NativeApi {
        val messenger = engine.dartExecutor
        val nativeApi = NativeApiImpl(activity)
        val audioApi = AudioApiImpl(activity)
        synchronized(audioApis) { audioApis[activity] = audioApi }
        BridgeContracts.setUp(messenger, nativeApi)
        BridgeContracts.setUp(messenger, audioApi)
        MethodChannel(messenger, TDM_CHANNEL).setMethodCallHandler { call, result ->
            val tdm = EventReporter.tdmDelegate
            when {
                tdm == null -> result.error("tdm_unavailable", "TDM is not initialised", null)
                call.method == "reportEvent" -> tdm.reportEvent(call, result)
                call.method == "setLogLevel" -> {
                    tdm.setLogLevel(call.argument<Boolean>("isDebug") == true)
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
        return nativeApi
    }

    /** Releases [activity]'s audio and the orientation listener. */
    fun release(activity: Activity) {
        synchronized(audioApis) { audioApis.remove(activity) }?.release()
        ScreenOrientationHelper.release()
    }
}

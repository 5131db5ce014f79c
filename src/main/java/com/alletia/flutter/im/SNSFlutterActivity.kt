package com.alletia.flutter.im

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import app.bridge.BridgeContracts
import app.platformutil.PermissionDispatcher
import app.platformutil.ScreenOrientationHelper
import com.alletia.flutter.engine.EnginePreWarmer
import io.flutter.embedding.engine.FlutterEngine

/**
 * The club screen: runs the club UI's engine on the "init_router" route (the pre-warmed one when
 * there is one, pushed onto it) and connects the native bridge to it.
 */
class SNSFlutterActivity : Activity() {
    /** While locked, the screen keeps the orientation the club UI asked for and ignores rotation. */
    var isLockMode = false

    var flutterEngine: FlutterEngine? = null
        private set
    private var nativeApi: BridgeContracts.NativeApi? = null

    private val rotationCallback = object : ScreenOrientationHelper.OrientationCallback {
        override fun onRotationChanged(orientation: Int) {
            if (isLockMode || !ScreenOrientationHelper.isAutoRotateEnabled(this@SNSFlutterActivity)) return
            requestOrientation(
                when (orientation) {
                    90 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    270 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val route = intent.getStringExtra("init_router") ?: "/"
        // A pre-warmed engine's Dart already runs on its own route, past reading the initial one.
        val engine = EnginePreWarmer.take()?.apply { navigationChannel.pushRoute(route) }
            ?: EnginePreWarmer.startEngine(this, intent, route)
        flutterEngine = engine
        nativeApi = FlutterImHelper.setup(this, engine)
        ScreenOrientationHelper.start(this, rotationCallback)
        ScreenOrientationHelper.enable()
    }

    fun requestOrientation(orientation: Int) {
        requestedOrientation = orientation
    }

    override fun onPause() {
        super.onPause()
        nativeApi?.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionDispatcher.dispatchPermissionResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        nativeApi?.onDestroy()
        nativeApi = null
        flutterEngine?.let {
            BridgeContracts.setUp(it.dartExecutor, null as BridgeContracts.NativeApi?)
            BridgeContracts.setUp(it.dartExecutor, null as BridgeContracts.AudioApi?)
            it.destroy()
        }
        flutterEngine = null
        super.onDestroy()
    }
}

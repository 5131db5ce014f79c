/*
 * Holds the single orientation listener, plus the callback and last reported angle it shares with
 * RotationListener. The expected order is start, then enable; disable and enable toggle delivery,
 * and release drops the callback and listener. enable and disable do nothing before start.
 */
package app.platformutil

import android.content.Context
import android.provider.Settings
import android.util.Log
import android.view.OrientationEventListener
import android.view.Surface
import android.view.WindowManager

/**
 * 屏幕方向监听辅助。
 * 监听设备旋转事件并回调朝向角度。
 */
object ScreenOrientationHelper {

    interface OrientationCallback {
        /** 朝向变化回调，角度为 0/90/180/270。 */
        fun onRotationChanged(orientation: Int)
    }

    private var orientationListener: OrientationEventListener? = null
    internal var callback: OrientationCallback? = null
    /**
     * Starts at 0, so a first reading in the 0 band produces no callback until another band has
     * been reported.
     */
    internal var lastOrientation: Int = 0

    /** 获取当前系统显示旋转角（Surface.ROTATION_*）。 */
    internal fun readDisplayRotation(context: Context): Int {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val defaultDisplay = windowManager.defaultDisplay
        // Falls back to ROTATION_0 when no default display is available.
        return defaultDisplay?.rotation ?: Surface.ROTATION_0
    }

    /** 释放监听与回调引用。 */
    fun release() {
        // Clearing the callback first makes any event still delivered return early in
        // RotationListener.
        callback = null
        disable()
        orientationListener = null
    }

    /** 停止监听。 */
    fun disable() {
        try {
            orientationListener?.disable()
        } catch (e: Throwable) {
            Log.e("ScreenOrientationHelper", "disable: e=$e")
        }
    }

    /** 开始监听。 */
    fun enable() {
        try {
            orientationListener?.enable()
        } catch (e: Throwable) {
            Log.e("ScreenOrientationHelper", "enable: e=$e")
        }
    }

    /** 创建方向监听器并设置回调，需调用 [enable] 后生效。 */
    fun start(context: Context, listener: OrientationCallback) {
        this.callback = listener
        // The previous listener is disabled before it is replaced. The new one is not enabled,
        // and lastOrientation is not reset.
        disable()
        this.orientationListener = RotationListener(context)
    }

    /** 系统旋转设置是否允许自动旋转。 */
    fun isAutoRotateEnabled(context: Context): Boolean {
        // A missing setting reads as 0, which counts as auto-rotate off.
        return Settings.System.getInt(
            context.contentResolver,
            Settings.System.ACCELEROMETER_ROTATION,
            0
        ) == 1
    }
}

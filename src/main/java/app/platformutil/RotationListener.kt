/*
 * Turns raw sensor angles into 0/90/180/270 reports for ScreenOrientationHelper's callback. It
 * fires only when the angle enters a new band and the display has already rotated to match. It
 * reads and updates lastOrientation, which it shares with the helper.
 */
package app.platformutil

import android.content.Context
import android.util.Log
import android.view.OrientationEventListener
import android.view.Surface
import app.platformutil.ScreenOrientationHelper.callback
import app.platformutil.ScreenOrientationHelper.lastOrientation
import app.platformutil.ScreenOrientationHelper.readDisplayRotation

class RotationListener(private val context: Context) :
    OrientationEventListener(context) {
    override fun onOrientationChanged(orientation: Int) {
        try {
            if (callback == null) return

            // Angles between bands, such as 30 or 130, change nothing. ORIENTATION_UNKNOWN (-1)
            // satisfies orientation < 20 and so lands in this branch.
            if (orientation > 340 || orientation < 20) {
                if (lastOrientation != 0 && readDisplayRotation(context) == Surface.ROTATION_0) {
                    callback!!.onRotationChanged(0)
                    lastOrientation = 0
                }
            } else if (orientation in 71..<110) {
                if (lastOrientation != 90 && readDisplayRotation(context) == Surface.ROTATION_270) {
                    callback!!.onRotationChanged(90)
                    lastOrientation = 90
                }
            } else if (orientation in 161..<200) {
                if (lastOrientation != 180 && readDisplayRotation(context) == Surface.ROTATION_180) {
                    callback!!.onRotationChanged(180)
                    lastOrientation = 180
                }
            } else if (orientation in 251..<290) {
                if (lastOrientation != 270 && readDisplayRotation(context) == Surface.ROTATION_90) {
                    callback!!.onRotationChanged(270)
                    lastOrientation = 270
                }
            }
        } catch (e: Throwable) {
            Log.e("ScreenOrientationHelper", "onCreate: onOrientationChanged=$e")
        }
    }
}

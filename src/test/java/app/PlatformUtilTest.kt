/*
 * Drives the app.platformutil helpers on Robolectric's application and activities. Shadows set the
 * overlay grant, the display rotation and system settings, and capture started activities,
 * permission requests and broadcasts. Each test checks a helper's answer for both states of its
 * input, and that repeated calls do not repeat side effects.
 */
package app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.Surface
import android.view.WindowManager
import org.robolectric.RuntimeEnvironment
import app.platformutil.OverlayPermission
import app.platformutil.PermissionCallback
import app.platformutil.PermissionDispatcher
import app.platformutil.RotationListener
import app.platformutil.ScreenOrientationHelper
import app.platformutil.SnsAuthHelper
import com.alletia.meemo.utils.AbiInfoHolder
import com.alletia.meemo.utils.ConfigFlags
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class PlatformUtilTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun overlayPermissionFollowsTheGrantAndOpensSettingsForThisPackage() {
        ShadowSettings.setCanDrawOverlays(false)
        assertFalse(OverlayPermission.canDrawOverlays(app))
        // Without the grant the window type is -1 instead of an overlay type.
        assertEquals(-1, OverlayPermission.getOverlayWindowType(app))
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, OverlayPermission.getOverlayWindowType(app))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // From an activity, the settings page is started for result with the given request code.
        OverlayPermission.requestOverlayPermission(activity, 7)
        val forResult = shadowOf(activity).nextStartedActivityForResult
        assertEquals(7, forResult.requestCode)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, forResult.intent.action)
        assertEquals("package:" + app.packageName, forResult.intent.dataString)

        // From the application context there is no activity to return to, so the intent must carry
        // FLAG_ACTIVITY_NEW_TASK.
        OverlayPermission.requestOverlayPermission(app, 7)
        val started = shadowOf(app).nextStartedActivity
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun permissionResultRunsTheCallbackOnce() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val results = mutableListOf<IntArray>()
        val permissions = arrayOf(Manifest.permission.RECORD_AUDIO)
        PermissionDispatcher.requestPermissions(activity, 42, permissions, object : PermissionCallback() {
            override fun onRequestPermissionsResult(permissions: Array<String>, grantResults: IntArray) {
                results.add(grantResults)
            }
        })
        assertEquals(42, shadowOf(activity).lastRequestedPermission.requestCode)
        // A result with another request code, 41, reaches no callback.
        PermissionDispatcher.dispatchPermissionResult(41, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(results.isEmpty())
        PermissionDispatcher.dispatchPermissionResult(42, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The same code twice calls back once, so the callback is dropped after its first result.
        PermissionDispatcher.dispatchPermissionResult(42, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(1, results.size)
        assertEquals(PackageManager.PERMISSION_GRANTED, results[0][0])
    }

    @Test
    fun rotationIsReportedOnceWhenSensorAndDisplayAgree() {
        val reported = mutableListOf<Int>()
        ScreenOrientationHelper.start(app, object : ScreenOrientationHelper.OrientationCallback {
            override fun onRotationChanged(orientation: Int) { reported.add(orientation) }
        })
        ScreenOrientationHelper.enable()
        val listener = RotationListener(app)
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270)
        // With the display at ROTATION_270, the sensor readings 45 and 300 report nothing.
        listener.onOrientationChanged(45)
        listener.onOrientationChanged(300)
        assertTrue(reported.isEmpty())
        // 92 reports 90, and 95 then adds no second report.
        listener.onOrientationChanged(92)
        listener.onOrientationChanged(95)
        assertEquals(listOf(90), reported)
        // After release the listener reports nothing, even when the display and the reading change
        // together.
        ScreenOrientationHelper.release()
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0)
        listener.onOrientationChanged(0)
        assertEquals(listOf(90), reported)

        // Auto-rotate follows Settings.System.ACCELEROMETER_ROTATION: 1 is on and 0 is off.
        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        assertTrue(ScreenOrientationHelper.isAutoRotateEnabled(app))
        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
        assertFalse(ScreenOrientationHelper.isAutoRotateEnabled(app))
    }

    @Test
    fun snsAuthIsBuiltSavedAndAnnouncedOnChange() {
        // Starts from ConfigFlags on this application and an empty auth string, which builds an
        // empty query.
        ConfigFlags.init(app)
        AbiInfoHolder.getInstance().updateAuthInfo("")
        assertEquals("", SnsAuthHelper.buildAuthQuery())

        val auth = "openid=o1&ticket=t%201&uid=u1&env=test&accountregion=eu&lang=en&region=de&partition=3"
        // Saving parses the query string: openid becomes AbiInfoHolder's openId, and one
        // broadcast, limited to this package, announces the change.
        SnsAuthHelper.saveSnsInfo(app, auth)
        assertEquals("o1", AbiInfoHolder.getInstance().openId)
        val sent = shadowOf(app).broadcastIntents
        assertEquals(1, sent.size)
        assertEquals("com.alletia.meemo.auth_changed", sent[0].action)
        assertEquals(app.packageName, sent[0].`package`)
        // Saving the same string again sends no second broadcast.
        SnsAuthHelper.saveSnsInfo(app, auth)
        assertEquals(1, shadowOf(app).broadcastIntents.size)

        // The built query renames openid to openId, decodes t%201 to "t 1" and leaves out
        // partition.
        assertEquals(
            "openId=o1&ticket=t 1&uid=u1&env=test&accountregion=eu&lang=en&region=de",
            SnsAuthHelper.buildAuthQuery()
        )
        // With the holder's auth info cleared, buildAuthQuery falls back to the saved string as it
        // was given.
        AbiInfoHolder.getInstance().updateAuthInfo("")
        assertEquals(auth, SnsAuthHelper.buildAuthQuery())

        // A route that carries openid yields its own query; one without it yields the saved auth
        // string.
        assertEquals("openid=r1&x=2", SnsAuthHelper.resolveRouteQuery("/club?openid=r1&x=2"))
        assertEquals(auth, SnsAuthHelper.resolveRouteQuery("/club?x=2"))
    }
}

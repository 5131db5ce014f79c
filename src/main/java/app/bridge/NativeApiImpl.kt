/*
 * Answers and carries out bridge messages keyed by the action string inside a NativeMessage's
 * content map. request handles queries and builds a reply whose inner content map holds the
 * answer. send runs one-way commands such as picture-in-picture, the overlay permission, keeping
 * the screen on, orientation, widgets, shortcuts, host broadcasts and test crashes. Actions are
 * compared ignoring case, and unknown ones get a null reply or only a log line. The class keeps
 * the application context and, when built from one, the Activity; steps that need a window or an
 * Activity's UI use only the Activity.
 */
package app.bridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.view.WindowManager
import app.bridge.BridgeContracts.AudioResult
import app.bridge.BridgeContracts.NativeApi
import app.bridge.BridgeContracts.NativeMessage
import app.platformutil.OverlayPermission
import app.sentry.CrashSimulator
import com.alletia.flutter.crash.CrashTestGuard
import com.alletia.flutter.engine.ShortcutActivity
import com.alletia.flutter.im.FlutterImHelper
import com.alletia.flutter.im.SNSFlutterActivity
import com.alletia.flutter.im.ShortcutIds
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.test.SoAlignmentTestActivity
import com.alletia.meemo.utils.DeviceUtils
import com.alletia.meemo.utils.MeemoUtil
import com.alletia.meemo.utils.MiuiHelper
import log.Logger
import app.pip.PipHelper

class NativeApiImpl(context: Context) : NativeApi {
    /**
     * init always sets this to the application context, or to the given context when that is null,
     * so the !! uses below do not fail.
     */
    private var context: Context? = null
    /**
     * Non-null only when the constructor got an Activity; window flags, orientation and the
     * settings screen depend on it.
     */
    private var activity: Activity? = null

    init {
        if (context is Activity) {
            this.activity = context
        }
        this.context = context.applicationContext ?: context
    }

    override fun onPause() {
    }

    /**
     * Handles synchronous queries by `action`; returns null for unknown actions.
     */
    override fun request(arg: NativeMessage?): NativeMessage? {
        // A null message, null content or a non-String action falls through to the null reply at
        // the end.
        val argContent = arg?.content
        val actionObj = argContent?.get("action")
        if (actionObj is String) {
            val action = actionObj.toString()
            if (action.equals("sns.action.CHECK_CAN_DRAW_OVERLAYS", ignoreCase = true)) {
                // Reply shape: {content: {can_draw_overlays: Boolean}}.
                val content = HashMap<String, Any?>()

                val result = HashMap<String, Any?>()
                content["content"] = result

                result["can_draw_overlays"] = OverlayPermission.canDrawOverlays(context!!)
                return NativeMessage.fromMap(content)
            } else if (action.equals("pkg_installed", ignoreCase = true)) {
                val content = HashMap<String, Any?>()

                // pkg must be a String; anything else makes this cast throw out of request, since
                // request has no catch.
                val pkg = argContent["pkg"] as String
                val result = isPackageInstalled(pkg, context!!.packageManager)
                // Unlike the other replies, the answer is keyed by the package name itself, for
                // example {content: {"com.example.app": true}}.
                content[pkg] = result
                val map = HashMap<String, Any?>()
                map["content"] = content
                return NativeMessage.fromMap(map)
            } else if (action.equals("sns.action.NEED_REQ_SHORTCUT_PERM", ignoreCase = true)) {
                val content = HashMap<String, Any?>()

                val dataMap = HashMap<String, Any?>()
                content["content"] = dataMap
                // The shortcut permission is only checked on API 26 and up; older versions report
                // false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    dataMap["b_result"] = DeviceUtils.checkShortcutPermission(context!!)
                } else {
                    dataMap["b_result"] = false
                }
                return NativeMessage.fromMap(content)
            } else if (action.equals("sns.action.CHECK_IS_MIUI", ignoreCase = true)) {
                val content = HashMap<String, Any?>()
                val dataMap = HashMap<String, Any?>()
                content["content"] = dataMap
                dataMap["b_result"] = MiuiHelper.isMiui
                return NativeMessage.fromMap(content)
            } else if (action.equals("sns.action.GO_TO_SHORTCUT_PERM_SETTING", ignoreCase = true)) {
                val content = HashMap<String, Any?>()
                val dataMap = HashMap<String, Any?>()
                content["content"] = dataMap

                // Opening settings needs the Activity; with only the application context, or below
                // API 26, the reply is false.
                val ctx = activity
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ctx != null) {
                    dataMap["b_result"] = MiuiHelper.openShortcutPermissionSettings(ctx)
                } else {
                    dataMap["b_result"] = false
                }
                return NativeMessage.fromMap(content)
            }
        }
        return null
    }

    /**
     * Every branch runs inside one try, so an exception from a handler is logged and not thrown to
     * the caller.
     */
    override fun send(arg: NativeMessage) {
        Logger.v(TAG, "native send broadcast arg=${arg.content}")
        if (arg.content == null) {
            Logger.d(TAG, "native send broadcast arg is null")
            return
        }
        try {
            val actionValue = arg.content!!["action"]
            if (actionValue is String) {
                val action = actionValue.toString()
                if (action.equals("sns.action.SHOW_PIP", ignoreCase = true)) {
                    showPip(arg.content!!)
                } else if (action.equals("sns.action.DISMISS_PIP", ignoreCase = true)) {
                    PipHelper.instance.get(context!!).dismiss()
                } else if (action.equals("sns.action.REQUEST_OVERLAY_PERM", ignoreCase = true)) {
                    // Uses the Activity when there is one; 1001 is the request code passed along.
                    val ctx = (activity ?: context)!!
                    OverlayPermission.requestOverlayPermission(ctx, 1001)
                } else if (action.equals("sns.action.NEED_KEEP_SCREEN_ON", ignoreCase = true)) {
                    keepScreenOn(arg.content!!)
                } else if (action.equals("sns.action.set_orientation", ignoreCase = true)) {
                    setOrientation(arg.content!!)
                } else if (action.equals("sns.action.simulator_crash", ignoreCase = true)) {
                    // Logs the class of the current default uncaught-exception handler before the
                    // crash test runs.
                    Log.d("Crash", "handler before crash = ${Thread.getDefaultUncaughtExceptionHandler().javaClass.name}")
                    triggerCrashTest(arg.content!!)
                } else if (action.equals("sns.action.add_widget", ignoreCase = true)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Widgets are only added on API 26 and up; a missing type defaults to 0.
                        val widgetType = MeemoUtil.optInt(arg.content!!["type"], 0)
                        AppWidgetHelper.addWidget(context!!, widgetType)
                    }
                } else if (action.equals("sns.action.create_shortcut", ignoreCase = true)) {
                    // A missing name falls back to the fixed default label.
                    val name = MeemoUtil.optString(arg.content!!["name"], "PUBG MOBILE Club")
                    MeemoUtil.createShortcut(context!!, ShortcutIds.ID, name, ShortcutActivity::class.java)
                } else if (action.equals("sns.action.NOTIFY_HOST_APP", ignoreCase = true)) {
                    notifyHostApp(arg.content!!)
                } else if (action.equals("sns.action.OPEN_SO_ALIGN_TEST", ignoreCase = true)) {
                    openSoAlignTest()
                } else {
                    Logger.v(TAG, "notifyPublishEvent sendBroadcast other ac:$action")
                }
            }
        } catch (e: Exception) {
            Logger.w(TAG, "sendBroadcast error arg=${arg.content} e=$e")
        }
    }

    /**
     * Reads the video fields from the message and passes the whole map on as well.
     * hardwareAcceleration stays null when it is absent, while is_mute defaults to false.
     */
    private fun showPip(map: MutableMap<String, Any?>) {
        val playUrl = MeemoUtil.optString(map["videoData"])
        val feedId = MeemoUtil.optString(map["id"])
        val source = MeemoUtil.optInt(map["mediaSource"])
        val isHardwareAccelerationEnabled = MeemoUtil.optBoolean(map["hardwareAcceleration"], null)
        val isMute = MeemoUtil.optBoolean(map["is_mute"], false)!!
        Log.d(TAG, "sendBroadcast: playUrl=$playUrl feedId=$feedId source=$source")
        PipHelper.instance.get(context!!).show(playUrl, feedId, source, isMute, isHardwareAccelerationEnabled, map)
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, and that is turned into
     * false.
     */
    private fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Only a Boolean is_need_screen_on changes anything, and only when an Activity exists; the
     * flag affects that Activity's window alone.
     */
    private fun keepScreenOn(map: MutableMap<String, Any?>) {
        val keepOn = map["is_need_screen_on"]
        Log.d(TAG, "needKeepScreenOn: isNeedKeepScreenOn=$keepOn activity=$activity")
        val ctx = activity
        if (ctx != null && keepOn is Boolean) {
            if (keepOn) {
                Log.d(TAG, "needKeepScreenOn: add")
                ctx.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                Log.d(TAG, "needKeepScreenOn: clear")
                ctx.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    /**
     * Sends the `content` value to the host app with the `snsNotifyGame` broadcast.
     */
    private fun notifyHostApp(map: MutableMap<String, Any?>) {
        // context is always set by init, so the Activity fallback and the drop branch are not
        // reached in practice.
        val ctx = (context ?: activity) ?: run {
            Logger.w(TAG, "notifyHostApp ctx null, drop")
            return
        }
        // A missing content becomes an empty string, so the broadcast always carries the extra.
        val content = MeemoUtil.optString(map["content"], "")
        val intent = Intent("snsNotifyGame").apply {
            putExtra("content", content)
        }
        ctx.sendBroadcast(intent)
        Logger.d(TAG, "notifyHostApp send broadcast action=snsNotifyGame content=$content")
    }

    /**
     * Opens [SoAlignmentTestActivity]; a non-Activity context starts it in a new task.
     */
    private fun openSoAlignTest() {
        val ctx = (activity ?: context) ?: run {
            Logger.w(TAG, "openSoAlignTestPage ctx null")
            return
        }
        // Start failures, such as an activity that cannot be found, are logged instead of thrown.
        runCatching {
            val intent = Intent(ctx, SoAlignmentTestActivity::class.java)
            if (ctx !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(intent)
        }.onFailure { e ->
            Logger.w(TAG, "openSoAlignTestPage error e=$e")
        }
    }

    /**
     * Does nothing unless the Activity is an SNSFlutterActivity; in that case the lock mode is set
     * before the orientation changes.
     */
    private fun setOrientation(map: MutableMap<String, Any?>) {
        val orientation = map["orientation"]
        val isLock = MeemoUtil.optBoolean(map["is_lock"], false)!!
        val ctx = activity
        if (ctx !is SNSFlutterActivity) {
            return
        }
        ctx.isLockMode = isLock
        Logger.v(TAG, "setOrientation orientation=$orientation requestedOrientation=${ctx.requestedOrientation} ")
        // 1 asks for sensor landscape, 2 for portrait and 3 for full sensor. Any other value,
        // including a non-Int one, only updates the lock mode. Each case skips the call when that
        // orientation is already requested.
        when (orientation) {
            1 -> {
                if (ctx.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                    ctx.requestOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                }
            }
            2 -> {
                if (ctx.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    ctx.requestOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                }
            }
            3 -> {
                if (ctx.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) {
                    ctx.requestOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)
                }
            }
        }
    }

    /**
     * Nothing happens unless CrashTestGuard allows it.
     */
    private fun triggerCrashTest(map: MutableMap<String, Any?>) {
        if (!CrashTestGuard.isAllowed()) {
            Logger.i(TAG, "triggerCrashTest blocked by guard")
            return
        }
        // Prefer the application context.
        val ctx = context ?: activity ?: run {
            Logger.w(TAG, "triggerCrashTest ctx null, drop")
            return
        }

        // Mapping: 1 or 101 gives simulate(1), and 6 or 102 gives simulate(2). 100, -1 (missing
        // type) and any other value give simulate(3). 103, 104 and 105 go to the service with 4, 5
        // and 6.
        val crashType: Int = MeemoUtil.optInt(map["crashType"], -1)
        when (crashType) {
            1, 101 -> {
                Logger.d(TAG, "triggerCrashTest SIGSEGV in SDK, flutterCrashType=$crashType")
                CrashSimulator.simulate(1)
            }
            6, 102 -> {
                Logger.d(TAG, "triggerCrashTest SIGABRT in SDK, flutterCrashType=$crashType")
                CrashSimulator.simulate(2)
            }
            100 -> {
                Logger.d(TAG, "triggerCrashTest java in SDK, flutterCrashType=$crashType")
                CrashSimulator.simulate(3)
            }

            // Types 103-105 are handed to the host's NativeCrashService with its own crash_type values.
            103 -> {
                dispatchCrashService(ctx, crashType, 4)
            }
            104 -> {
                dispatchCrashService(ctx, crashType, 5)
            }
            105 -> {
                dispatchCrashService(ctx, crashType, 6)
            }

            else -> {
                Logger.d(TAG, "triggerCrashTest default java, flutterCrashType=$crashType")
                CrashSimulator.simulate(3)
            }
        }
    }

    /**
     * Starts `com.alletia.flutter.crash.NativeCrashService` in this app with the given `crash_type`.
     *
     * When the service is not declared or cannot be started, falls back to the SDK SIGSEGV crash.
     *
     * [flutterCrashType] is logged only.
     */
    private fun dispatchCrashService(ctx: Context, flutterCrashType: Int, demoCrashType: Int) {
        val intent = Intent().apply {
            setClassName(ctx.packageName, "com.alletia.flutter.crash.NativeCrashService")
            putExtra("crash_type", demoCrashType)
        }
        // A null result means this package declares no matching service, so the SDK crash is used
        // instead.
        val resolved = ctx.packageManager.resolveService(intent, 0)
        if (resolved == null) {
            Logger.i(TAG, "C-crash service com.alletia.flutter.crash.NativeCrashService not declared by host, fallback to SDK SIGSEGV (flutterCrashType=$flutterCrashType)")
            CrashSimulator.simulate(1)
            return
        }
        runCatching {
            // Background start limits on newer Android versions can make startService throw;
            // runCatching sends that case to the fallback.
            val component = ctx.startService(intent)
            Logger.d(TAG, "dispatchDemoCCrash to app demo service=$component flutterCrashType=$flutterCrashType demoCrashType=$demoCrashType")
        }.onFailure { e ->
            // Fall back to the SDK-level SIGSEGV when the service can't be started.
            Logger.w(TAG, "dispatchDemoCCrash startService failed, fallback to SDK SIGSEGV e=$e")
            CrashSimulator.simulate(1)
        }
    }

    /**
     * Reports tablet status through AudioResult.success.
     */
    override fun checkPad(): AudioResult {
        var result = false
        try {
            // 通过 SystemProperties 读取 ro.build.characteristics
            val systemPropertiesClass = Class.forName("android.os.SystemProperties")
            // SystemProperties is a hidden class, so it is reached by reflection. get(String) is
            // static, so the receiver given to invoke is ignored.
            val getMethod = systemPropertiesClass.getMethod("get", String::class.java)
            // For example, "tablet,nosdcard" gives true and "default" gives false.
            val characteristics = getMethod.invoke(systemPropertiesClass, "ro.build.characteristics")?.toString() ?: ""

            // characteristics 是逗号分隔的列表
            result = characteristics.split(",").any { it.equals("tablet", ignoreCase = true) }
            Log.d(TAG, "deviceType judge pad ? $result $characteristics")
        } catch (e: Throwable) {
            // keeps the value determined so far
        }
        Log.d(TAG, "final judge pad ? $result")
        return AudioResult().also {
            it.success = result
        }
    }


    /**
     * Only releases FlutterImHelper state for the Activity; with only an application context
     * nothing happens.
     */
    override fun onDestroy() {
        activity?.let {
            FlutterImHelper.release(it)
        }
    }

    companion object {
        private const val TAG = "NativeApiImpl"
    }
}

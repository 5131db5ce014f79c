/*
 * Loads the sentry native libraries only when the "sentry_enable_ndk" config flag is on. Both
 * public entry points are synchronized on this object and share three volatile flags:
 * nativeLoaded, libPathInstalled and reinitScheduled. When ImConfig.useObbNativeLibs is false,
 * tryLoadEarly marks the libraries loaded without loading anything, and tryUpgradeAfterUnzip does
 * nothing. Otherwise tryLoadNative requires both .so files in the custom so dir, injects that dir
 * into the app class loader once, loads both libraries by name and reports the outcome. A
 * successful upgrade load then schedules one Sentry close-and-init on the main thread.
 */
package app.sentry

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.alletia.flutter.im.ImConfig
import com.alletia.meemo.utils.CrashHandlerGuard
import com.alletia.meemo.utils.ObbFileUtil
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.report.EventReporter
import io.sentry.Sentry
import java.io.File
import crashreport.SentrySetup
import app.platformutil.DexInjector
import log.Logger

/**
 * sentry native so 加载器：
 * - tryLoadEarly: 配置开启时，目录有 so 直接 installPath + System.loadLibrary，否则返回 false
 * - tryUpgradeAfterUnzip: so 解压就位后补加载，成功则在主线程重新初始化 sentry
 */
object SentryNativeLoader {
    private const val TAG = "SentryNativeLoader"

    /**
     * Set true only by the non-obb branch of tryLoadEarly or by a successful tryLoadNative, and
     * never reset. Once true, both entry points return before reading config.
     */
    @Volatile
    private var nativeLoaded = false

    /**
     * 读配置 "sentry_enable_ndk"，默认关闭；读取失败时视为关闭。
     */
    @JvmStatic
    fun isNdkEnabled(): Boolean = try {
        PBConfigMgr.getInstance().getBoolean("sentry_enable_ndk", false)
    } catch (e: Throwable) {
        Logger.e(TAG, "isNdkEnabled read config fail, fallback to disabled", e)
        false
    }

    /**
     * Readers are not synchronized, so they rely on the volatile write to see the current value.
     */
    @JvmStatic
    val isLoaded: Boolean get() = nativeLoaded

    /**
     * Keeps DexInjector.inject to one call even when loadLibrary fails after injection and a later
     * attempt retries the load.
     */
    @Volatile
    private var libPathInstalled = false

    /**
     * 配置关闭时跳过；so 不走 obb 目录时直接视为已加载，否则从 obb 目录加载。
     */
    @JvmStatic
    @Synchronized
    fun tryLoadEarly(context: Context): Boolean {
        if (nativeLoaded) return true
        if (!isNdkEnabled()) {
            Logger.i(TAG, "tryLoadEarly skip: ndk disabled by config")
            return false
        }
        // In this branch System.loadLibrary is not called here, yet isLoaded reports true.
        if (!ImConfig.useObbNativeLibs) {
            nativeLoaded = true
            return true
        }
        return tryLoadNative(context, "early")
    }

    private fun tryLoadNative(context: Context, scene: String): Boolean {
        return try {
            val appCtx = context.applicationContext
            val obbDir = ObbFileUtil.getCustomSoDir(appCtx)
            val core = File(obbDir, "libsentry.so")
            val android = File(obbDir, "libsentry-android.so")
            // If either file is missing, nothing is injected or loaded. The warning logs which of
            // the two exist.
            if (core.exists() && android.exists()) {
                if (!libPathInstalled) {
                    DexInjector.inject(context.applicationContext.classLoader, obbDir)
                    libPathInstalled = true
                    Logger.i(TAG, "[$scene] installNativeLibraryPath ok dir=$obbDir")
                }
                // 按库名加载，依赖上面追加的 native 库搜索路径
                System.loadLibrary("sentry")
                // If the first loadLibrary throws, this one is not attempted and nativeLoaded
                // stays false.
                System.loadLibrary("sentry-android")
                nativeLoaded = true
                Logger.i(TAG, "[$scene] sentry native ready")
                EventReporter.report(
                    "ei", hashMapOf(
                        "name" to "sentry_native_load",
                        "scence" to scene,
                        "code" to "1"
                    )
                )
                true
            } else {
                Logger.w(
                    TAG,
                    "[$scene] sentry so not ready: core=${core.exists()} android=${android.exists()}"
                )
                false
            }
        } catch (e: Throwable) {
            // Catches any Throwable, including link errors. It reports code "0" with the stack
            // trace and returns false, and libPathInstalled keeps whatever value it already
            // reached.
            android.util.Log.e(TAG, "[$scene] sentry native load fail", e)
            EventReporter.report(
                "ei", hashMapOf(
                    "name" to "sentry_native_load",
                    "scence" to scene,
                    "code" to "0",
                    "desc" to EventReporter.stackTraceOf(e)
                )
            )
            false
        }
    }

    /**
     * Set once and never cleared, so at most one reinit is scheduled for the object's lifetime,
     * even if that reinit fails.
     */
    @Volatile
    private var reinitScheduled = false

    /**
     * so 解压就位后补加载，成功则安排一次 sentry 重初始化。
     */
    @JvmStatic
    @Synchronized
    fun tryUpgradeAfterUnzip(context: Context) {
        // Checked before the config flag, so with non-obb libs the config is not read here.
        if (!ImConfig.useObbNativeLibs) return
        // 配置关闭则不补加载也不 reinit
        if (!isNdkEnabled()) {
            Logger.i(TAG, "tryUpgradeAfterUnzip skip: ndk disabled by config")
            return
        }
        if (nativeLoaded) return // 已由 tryLoadEarly 成功加载，无需补加载
        // The reinit is scheduled only when this call itself performed the load.
        if (!tryLoadNative(context, "upgrade")) return
        val appCtx = context.applicationContext
        scheduleReinit(appCtx)
    }

    private fun scheduleReinit(context: Context) {
        if (reinitScheduled) {
            Logger.d(TAG, "sentry reinit already scheduled, skip")
            return
        }
        reinitScheduled = true
        // Either path runs reinit on the main looper: inline when already there, otherwise posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            reinit(context)
        } else {
            Handler(Looper.getMainLooper()).post { reinit(context) }
        }
    }

    private fun reinit(context: Context) {
        try {
            // The running SDK is closed before SentrySetup.init is called again with true.
            // ensureAtTop follows the new init.
            Sentry.close()
            SentrySetup.init(context, true)
            CrashHandlerGuard.ensureAtTop()
            Logger.i(TAG, "sentry NDK upgraded after so unzip, enabled=${Sentry.isEnabled()}")
            EventReporter.report(
                "ei", hashMapOf(
                    "name" to "sentry_ndk_upgraded",
                    "code" to "1"
                )
            )
        } catch (e: Throwable) {
            Logger.e(TAG, "tryUpgradeAfterUnzip reinit fail", e)
            EventReporter.report(
                "ei", hashMapOf(
                    "name" to "sentry_ndk_upgraded",
                    "code" to "0",
                    "desc" to EventReporter.stackTraceOf(e)
                )
            )
        }
    }

}

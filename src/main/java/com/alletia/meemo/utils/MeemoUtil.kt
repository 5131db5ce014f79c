/*
 * Gathers process-wide helpers in a companion object: one-time startup of config flags, logging,
 * event reporting and the network mode, plus device and app facts such as CPU architecture,
 * locale, time zone, app versions and free storage, and small shortcut, toast and value-coercion
 * helpers. init stores the application context that getCpuArch, getVersionCode and getVersionName
 * read later, so it has to run first. The CPU architecture is resolved once by initCpuArch through
 * a chain of fallbacks (APK contents, VM reflection, device ABI list, native library path) and
 * cached in a shared field.
 */
package com.alletia.meemo.utils

import android.app.ActivityManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.util.Log
import android.webkit.WebView
import android.widget.Toast

import com.alletia.common.log.Level
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.net.CoreNet
import com.alletia.meemo.utils.report.EventReporter

import log.Logger
import nativeloader.NativeLoader

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.Collections
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipFile

import kotlin.math.abs

abstract class MeemoUtil {
    companion object {
        /**
         * Application context captured by init; null until init runs, and every later reader
         * depends on it.
         */
        private var appContext: Context? = null
        /**
         * Set only after every init step succeeds, so a failed init is retried in full on the next
         * call.
         */
        private var utilsInited = false
        private var logInited = false
        /**
         * Cached version code; -1 means not read yet, and readVersionCode fills it lazily.
         */
        private var versionCode: Int = -1
        /**
         * Bound to the main looper so toastOnUi can hand work to the UI thread from any thread.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
        /**
         * Empty means not resolved yet; getCpuArch triggers initCpuArch, and
         * detectArchFromNativeDir can also write it as a side effect.
         */
        private var cpuArch: String = ""
        var packageName: String = ""
            private set
        /**
         * Keeps the data-directory suffix from being applied more than once per process.
         */
        private var webViewSuffixSet: Boolean = false

        fun isWebViewSuffixSet(): Boolean {
            return webViewSuffixSet
        }
        fun setWebViewSuffixFlag(isSet: Boolean) {
            webViewSuffixSet = isSet
        }

        /**
         * Applies only on API 28 and later and only in a process whose name differs from the
         * package name, i.e. a secondary process. That process gets the package name as its
         * WebView data suffix. The platform only accepts a suffix before WebView is first used in
         * the process, and any failure is caught and logged.
         */
        fun setWebViewDataDirSuffix(context: Context) {
            try {
                if (isWebViewSuffixSet() || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
                val procName = getProcessNameFromAm(context)
                if (procName != context.packageName) {
                    WebView.setDataDirectorySuffix(context.packageName)
                    setWebViewSuffixFlag(true)
                    return
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                Log.e("MeemoUtil", "set data directory error, process")
            }
        }

        fun setPackageNameValue(pkgName: String) {
            packageName = pkgName
        }

        /**
         * Throws if init has not stored a context yet.
         */
        fun requireAppContext(): Context {
            return appContext!!
        }

        /**
         * API 28 and later ask Application directly. Older releases reflect on the hidden
         * ActivityThread.currentProcessName, and any failure there yields an empty string.
         */
        fun getProcessName(): String {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return Application.getProcessName()
            }
            // If below P, try via reflection
            try {
                val activityThreadClass = Class.forName("android.app.ActivityThread")
                val method = activityThreadClass.getDeclaredMethod("currentProcessName")
                val name = method.invoke(null) as String
                return name
            } catch (e: Throwable) {
                Log.e("MeemoUtil", "getProcessName e=$e")
            }

            return ""
        }

        /**
         * Scans the running app processes for the entry whose pid matches this process; returns an
         * empty string if none matches.
         */
        fun getProcessNameFromAm(context: Context): String {
            // 获取当前进程的名称
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (processInfo in activityManager.runningAppProcesses) {
                if (processInfo.pid == android.os.Process.myPid()) {
                    return processInfo.processName
                }
            }
            return ""
        }

        /**
         * Reflectively reads the VM's current instruction set. The value "arm" is renamed to
         * "armv7", and other values such as "arm64" pass through unchanged. On failure it reports
         * the error when the report_cpu_arch config allows it and returns "unknown".
         */
        fun getCurrentInstructionSet(): String
        {
            var cpu = "unknown"
            try {

                val vmRuntime = Class.forName("dalvik.system.VMRuntime").let {
                    val method = it.getDeclaredMethod("getCurrentInstructionSet")
                    method.isAccessible = true
                    method.invoke(null)
                }
                cpu = vmRuntime as String

                if (cpu == "arm") {
                    //armeabi
                    cpu = "armv7"
                }
            }catch (e: Throwable){
                if (PBConfigMgr.getInstance().getBoolean("report_cpu_arch", true)) {
                    hashMapOf<String, String>(
                        "name" to "getCurrentInstructionSet",
                        "desc" to (e.message ?: "unknown"),
                    ).apply {
                        EventReporter.report("ei", this)
                    }
                }
            }
            return cpu
        }

        /**
         * With the new_sys_locale flag on (the default), returns language plus country, e.g.
         * "en_US"; otherwise only the language, e.g. "en".
         */
        fun getLocaleString(): String {
            if (ConfigFlags.getBoolean("new_sys_locale", true)) {
                return Locale.getDefault().run {
                    language + "_" + country
                }
            } else {
                return Locale.getDefault().language
            }
        }

        /**
         * Prefers the zone id, e.g. "Asia/Kolkata". Only an empty id falls back to a formatted
         * current GMT offset. Any exception is logged and yields an empty string.
         */
        fun getTimeZoneId(): String {
            return try {
                val timeZone = TimeZone.getDefault()
                val id = timeZone.id

                if (!id.isNullOrEmpty()) {
                    id
                } else {
                    val offsetMillis = timeZone.getOffset(System.currentTimeMillis())
                    formatGmtOffset(offsetMillis)
                }
            } catch (e: Throwable) {
                Logger.error("MeemoUtil", "getTimeZoneId failed", e)
                ""
            }
        }

        /**
         * Uses the offset at the current instant, so daylight saving is included; e.g. 19800000 ms
         * gives 330. Returns 0 on failure.
         */
        fun getTimeZoneOffsetMinutes(): Int {
            return try {
                val offsetMillis = TimeZone.getDefault().getOffset(System.currentTimeMillis())
                offsetMillis / (60 * 1000)
            } catch (e: Throwable) {
                Logger.error("MeemoUtil", "getTimeZoneOffsetMinutes failed", e)
                0
            }
        }

        /**
         * Example: -12600000 ms is -210 minutes, giving sign "-", 3 hours and 30 minutes, so the
         * result is "GMT-03:30". Locale.US keeps the digits ASCII.
         */
        private fun formatGmtOffset(offsetMillis: Int): String {
            val totalMinutes = offsetMillis / (60 * 1000)
            val sign = if (totalMinutes < 0) "-" else "+"
            val absMinutes = abs(totalMinutes)
            val hours = absMinutes / 60
            val minutes = absMinutes % 60
            return String.format(Locale.US, "GMT%s%02d:%02d", sign, hours, minutes)
        }

        /**
         * Lazily resolves the architecture on first use and returns the cached value afterwards.
         * Without a prior init the log line is written and then the non-null assertion throws.
         */
        fun getCpuArch(): String {
            if (appContext == null) {
                Log.e("MeemoUtil", "call init first")
            }
            if (cpuArch.isEmpty()) {
                initCpuArch(appContext!!)
            }

            return cpuArch
        }

        /**
         * Queries this package's MAIN/LAUNCHER activities and returns the first whose class name
         * does not contain "leak"; returns null when the list is empty or every entry matches.
         */
        fun getLauncherActivityName(context: Context): String? {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.setPackage(context.packageName)
            val packageManager = context.packageManager
            val resolveInfoList: List<ResolveInfo> =
                packageManager.queryIntentActivities(intent, 0)

            for (resolveInfo in resolveInfoList) {
                val activityInfo = resolveInfo.activityInfo
                val packageName = activityInfo.packageName
                val className = activityInfo.name
                Log.d("MeemoUtil", "Package Name: $packageName, Class Name: $className")
                if (!className.contains("leak")) {
                    return className
                }
            }
            return null
        }

        /**
         * Runs once per process, guarded by logInited. A failed native library load is only
         * printed, and Logger.init is still attempted. Logs go to a "log" folder under the
         * external files directory. The level is VERBOSE when debuggable and INFO otherwise.
         * logInited is set only after all of this succeeds.
         */
        private fun initLog(context: Context, prefix: String, isDebuggable: Boolean) {
            try {
                if (logInited) {
                    Log.d("MeemoUtil", "init already")
                    return
                }
                try {
                    NativeLoader.load(context, "marsxlog")
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
                Log.d("MeemoUtil", "init log now")
                val logFileRoot = context.getExternalFilesDir(null)
                val logDir = File(logFileRoot, "log")
                if (!logDir.exists()) {
                    logDir.mkdirs()
                }
                Logger.init(context, isDebuggable, logDir.absolutePath, prefix)

                Logger.setLevel(
                    if (isDebuggable) Level.VERBOSE
                    else Level.INFO
                )

                Logger.info("MeemoUtil", "tlog init done. debug:$isDebuggable")
                logInited = true

            } catch (e: Throwable) {
                e.printStackTrace()
                Log.e("MeemoUtil", "init log failed", e)
            }
        }

        /**
         * The context is stored before the guard, so a repeated call still refreshes appContext.
         */
        fun init(context: Context) {
            appContext = context.applicationContext
            if (utilsInited) {
                Log.d("MeemoUtil", "meemo app util(necessary res) is inited")
                return
            }

            // ConfigFlags must be initialised before the ConfigFlags.getBoolean reads below; its
            // own failure is swallowed so the rest of init still runs.
            try {
                val applicationContext = context.applicationContext
                ConfigFlags.init(applicationContext)
            } catch (e: Throwable) {
                e.printStackTrace()
            }

            try {
                setPackageNameValue(context.packageName)
                setWebViewDataDirSuffix(context)
                // Verbose logging can be forced by a "verbose" marker file in the external log
                // folder, by either remote debug flag, or by a debuggable build.
                val debugMode =
                    (File(context.getExternalFilesDir("log"), "verbose").exists())
                val remoteConfigDebug = ConfigFlags.getBoolean("debugLog", false)
                        || ConfigFlags.getBoolean("widgetDebugLog")
                val isDebuggable =
                    ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) || debugMode || remoteConfigDebug
                val processName = getProcessName()
                val isMain: Boolean = processName == context.packageName
                Log.d("MeemoUtil", "proc name:$processName isDebuggable:$isDebuggable remoteCfgDebug:$remoteConfigDebug isMain:$isMain isPlugin:${processName.endsWith(":plugin")}")
                // Only the main process and a ":plugin" process start file logging, each with its
                // own prefix; other processes skip initLog.
                if (isMain) {
                    initLog(context, "meemo_main", isDebuggable)
                } else if (processName.endsWith(":plugin")) {
                    initLog(context, "app", isDebuggable)
                }
                // A "tdm_verbose" marker file in the same folder switches event reporting into its
                // debug mode.
                val debugTdmLog = (File(context.getExternalFilesDir("log"), "tdm_verbose").exists())
                EventReporter.init(context, debugTdmLog)

                CoreNet.getInstance().setMode(2)

                utilsInited = true
            } catch (e: Throwable) {
                Logger.error("MeemoUtil", "", e)
            }
        }

        /**
         * Tries each source in turn and stops at the first result that isSupportedAbi accepts.
         * Example: an APK holding both lib/arm64-v8a and lib/armeabi-v7a yields "multi-arch",
         * which is rejected, so the reflection probe runs next. The last fallback, the native
         * library path, is kept even when it finds nothing.
         */
        fun initCpuArch(context: Context) {
            var duration = 0L
            var from = "unknown"
            try {
                val startTime = System.currentTimeMillis()
                // 1) 优先：从 APK 内部 lib/ 目录判断
                val embeddedApkAbi = getApkArch(context)
                // 统计从 APK 内部获取 ABI 的耗时（用于上报）
                duration = System.currentTimeMillis() - startTime
                // 如果 APK 内部 lib 目录包含明确的 ABI，直接使用
                if (isSupportedAbi(embeddedApkAbi)) {
                    // An accepted APK result is either "arm64" or "armv7", so this maps it back to
                    // itself.
                    from = "apk"
                    cpuArch = if (embeddedApkAbi == "arm64") "arm64" else "armv7"
                    return
                }

                // 备用：主动探测（反射获取 VMRuntime）
                from = "reflect_primary"
                cpuArch = getCurrentInstructionSet()
                if (isSupportedAbi(cpuArch)) return

                // 备用：从设备支持的 ABI 列表判断
                from = "device_primary_cpu"
                cpuArch = getDeviceCpuArch()
                if (isSupportedAbi(cpuArch)) return

                // 备用：从 nativeLibraryDir 路径判断
                from = "nativeLibraryDir"
                cpuArch = detectArchFromNativeDir(context)
                return
            } catch (t: Throwable) {
                // Any exception, including one from getApkArch reading the APK, lands here. If no
                // supported value was reached, arm64 is assumed. This block and the finally block
                // each report, so the error path sends two events.
                try {
                    if (!isSupportedAbi(cpuArch)) {
                        // 探测过程出现异常时，默认为 arm64
                        cpuArch = "arm64"
                        from = "sdk_int"
                    }

                    if (PBConfigMgr.getInstance().getBoolean("report_cpu_arch", true)) {
                        hashMapOf<String, String>(
                            "name" to "read_nativeLibraryDir_value",
                            "desc" to cpuArch,
                            "scence" to from,
                            "duration" to duration.toString()
                        ).apply {
                            EventReporter.report("ei", this)
                        }
                    }

                    Log.d("MeemoUtil", "cpu is $cpuArch scene is $from")
                }catch (e: Throwable) {
                    e.printStackTrace()
                }
            }finally {
                // Runs on every exit, including the early returns. The pairs are built in order,
                // so "desc" captures cpuArch before the directory probe for "from" runs.
                try {
                    if (PBConfigMgr.getInstance().getBoolean("report_cpu_arch", true)) {
                        hashMapOf<String, String>(
                            "name" to "read_nativeLibraryDir_value",
                            "desc" to cpuArch,
                            "scence" to from,
                            "from" to detectArchFromNativeDir(context),
                            "duration" to duration.toString()
                        ).apply {
                            EventReporter.report("ei", this)
                        }
                    }

                    Log.d("MeemoUtil", "cpu is $cpuArch scene is $from")
                }catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Only the two normalised ARM names count; "unknown", "multi-arch", an empty string and
         * null are all rejected.
         */
        private fun isSupportedAbi(abi: String?): Boolean {
            return abi == "arm64" || abi == "armv7"
        }

        /**
         * The "arm64" check must come before "arm" because the plain substring also matches 64-bit
         * paths. When neither matches, cpuArch keeps its previous value, and that value is what
         * the method returns. The report, sent only when report_native_dir_arc is enabled, carries
         * the last path segment or, on failure, the whole path or "unknown".
         */
        private fun detectArchFromNativeDir(context: Context): String {
            var desc = "unknown"
            try {
                val nativeDirPath = context.applicationInfo.nativeLibraryDir
                desc = nativeDirPath
                if (nativeDirPath.contains("arm64")) {
                    Logger.debug("MeemoUtil", "nativeLibraryDir 64:$nativeDirPath")
                    cpuArch = "arm64"
                } else if (nativeDirPath.contains("arm")) {
                    Logger.debug("MeemoUtil", "nativeLibraryDir 32:$nativeDirPath")
                    cpuArch = "armv7"
                }
                // 上报 nativeLibraryDir 的最后一级目录名
                desc = nativeDirPath.substring(nativeDirPath.lastIndexOf("/") + 1, nativeDirPath.length)
            } catch (t: Throwable) {
                t.printStackTrace()
                Logger.error("MeemoUtil", "getCpuArc failed", t)
            } finally {
                try {
                    if (PBConfigMgr.getInstance().getBoolean("report_native_dir_arc", false)) {
                        hashMapOf<String, String>(
                            "name" to "native_dir_arc",
                            "desc" to desc,
                            "extra" to cpuArch
                        ).apply {
                            EventReporter.report("ei", this)
                        }
                    }
                }catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            return cpuArch
        }

        /**
         * Looks only at the device's most preferred ABI. Both 32-bit ARM names map to "armv7", and
         * x86 or an empty list gives "unknown".
         */
        fun getDeviceCpuArch(): String {
            try {
                val abiName = Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown"
                return when (abiName) {
                    "arm64-v8a" -> "arm64"
                    "armeabi-v7a" -> "armv7"
                    "armeabi" -> "armv7"
                    else -> "unknown"
                }
            } catch (t: Throwable) {
                if (PBConfigMgr.getInstance().getBoolean("report_cpu_arch", true)) {
                    hashMapOf<String, String>(
                        "name" to "getDeviceCpu",
                        "desc" to (t.message ?: "unknown")
                    ).apply {
                        EventReporter.report("ei", this)
                    }
                }
                return "unknown"
            }
        }

        /**
         * Lists the APK entries once, closing the zip before scanning them. The prefix
         * "lib/armeabi" already matches "lib/armeabi-v7a" entries. An open or read failure
         * propagates to the caller as IOException.
         */
        @Throws(IOException::class)
        fun getApkArch(context: Context): String {
            val zipFile = ZipFile(context.packageResourcePath)
            val list = zipFile.use { Collections.list(it.entries()) }
            val hasArm64 = list.any { it.name.startsWith("lib/arm64-v8a") }
            val hasArmV7a = list.any { it.name.startsWith("lib/armeabi") || it.name.startsWith("lib/armeabi-v7a") }
            if (hasArm64 && !hasArmV7a) {
                Log.d("MeemoUtil", "apk:only arm64")
                return "arm64"
            }else if(!hasArm64 && hasArmV7a){
                Log.d("MeemoUtil", "apk:only armv7")
                return "armv7"
            }else if(hasArm64 && hasArmV7a){
                Log.d("MeemoUtil", "apk:both arm64 and armv7")
                return "multi-arch"
            }else{
                Log.d("MeemoUtil", "apk:no valid arch in apk.")
                return "unknown"
            }
        }

        /**
         * On API 26 and later it asks the launcher to pin a shortcut with a fixed id, so repeated
         * calls refer to the same shortcut. The boolean result only says the request was sent, not
         * that the user accepted it. Unsupported launchers and older releases are reported as
         * separate events.
         */
        fun createShortcut(context: Context, iconResId: Int, shortcutName: String, shortcutLauncherActivity: Class<*>) {
            try {
                val sdkInt = Build.VERSION.SDK_INT
                if (sdkInt >= Build.VERSION_CODES.O) {
                    val shortcutManager = context.getSystemService(ShortcutManager::class.java)!!
                    if (shortcutManager.isRequestPinShortcutSupported) {
                        val intent = Intent(context, shortcutLauncherActivity)
                        intent.action = Intent.ACTION_VIEW
                        val shortcutInfo = ShortcutInfo.Builder(context, "club-shortcut-id")
                            .setIcon(Icon.createWithResource(context, iconResId))
                            .setShortLabel(shortcutName)
                            .setIntent(intent)
                            .build()
                        val requestPinShortcut = shortcutManager.requestPinShortcut(
                            shortcutInfo,
                            PendingIntent.getBroadcast(
                                context, 0,
                                shortcutManager.createShortcutResultIntent(shortcutInfo),
                                PendingIntent.FLAG_IMMUTABLE
                            ).intentSender
                        )
                        Log.d("MeemoUtil", "create shortcut:$requestPinShortcut")
                        EventReporter.report(
                            "ei", mapOf(
                                "name" to "create_shortcut_result",
                                "code" to (if (requestPinShortcut) "1" else "0"),
                                "channel" to Build.MODEL,
                                "from" to Build.MANUFACTURER,
                                "third_code" to sdkInt.toString()
                            )
                        )
                        return
                    }
                    Log.d("MeemoUtil", "not support shortcut")
                    EventReporter.report(
                        "ei", mapOf(
                            "name" to "not_support_pin_shortcut",
                            "channel" to Build.MODEL,
                            "from" to Build.MANUFACTURER,
                            "third_code" to sdkInt.toString()
                        )
                    )
                    return
                }
                EventReporter.report(
                    "ei", mapOf(
                        "name" to "version_not_support",
                        "channel" to Build.MODEL,
                        "from" to Build.MANUFACTURER
                    )
                )
            } catch (e: Throwable) {
                e.printStackTrace()
                Logger.error("MeemoUtil", "", e)
            }
        }

        /**
         * Any value other than "arm64", including "unknown", maps to the 32-bit ABI directory
         * name.
         */
        fun getAbiName(): String {
            return if (getCpuArch() == "arm64") "arm64-v8a" else "armeabi-v7a"
        }

        /**
         * Shows immediately on the main thread; otherwise posts to the main handler, so callers on
         * other threads return before the toast appears.
         */
        fun toastOnUi(context: Context, text: String) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
            } else {
                mainHandler.post {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
                }
            }
        }

        /**
         * Returns 0 when init has not stored a context or when reading fails.
         */
        fun getVersionCode(): Int {
            try {
                appContext?.let { context ->
                    return readVersionCode(context)
                }
            } catch (t: Throwable) {
                Log.e("MeemoUtil", "", t)
            }
            return 0
        }

        /**
         * Any missing piece, whether context, package info or version name, gives an empty string,
         * as does an exception.
         */
        fun getVersionName(): String {
            return try {
                (appContext?.packageManager?.getPackageInfo(appContext?.packageName ?: "", 0)
                    ?.versionName ?: "")
            } catch (t: Throwable) {
                return ""
            }
        }

        /**
         * Returns 0 when external storage is not mounted. A null path measures the primary
         * external storage root. Free bytes are the available blocks times the block size, e.g.
         * 1000 × 4096 = 4096000.
         */
        fun getAvailableExternalBytes(path: String?): Long {
            if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) {
                return 0
            }
            val stat = StatFs(path ?: Environment.getExternalStorageDirectory().path)
            return stat.availableBlocksLong * stat.blockSizeLong
        }

        /**
         * Measures free space on the internal data partition the same way, without a mount check.
         */
        fun getAvailableDataBytes(): Long {
            val data = Environment.getDataDirectory()
            val stat = StatFs(data.path)
            return stat.availableBlocksLong * stat.blockSizeLong
        }

        /**
         * Only a successful read is cached. A failure returns 0 and leaves the cache at -1, so the
         * next call retries.
         */
        fun readVersionCode(context: Context): Int {
            return try {
                if (versionCode < 0) {
                    versionCode =
                        (context.packageManager.getPackageInfo(context.packageName, 0).versionCode)
                }
                versionCode
            } catch (t: Throwable) {
                Log.e("MeemoUtil", "", t)
                0
            }
        }

        /**
         * Returns the current WebView provider package name and version code joined by "_". On
         * failure it prints the error and returns an empty string.
         */
        fun getWebViewVersion(context: Context): String {
            return try {
                val pkgInfo = WebView.getCurrentWebViewPackage()
                Log.d("WebViewVersion", "Current WebView Version: ${pkgInfo?.versionName}")
                "${pkgInfo?.packageName}_${pkgInfo?.versionCode}"
            } catch (t: Throwable) {
                t.printStackTrace()
                return ""
            }
        }

        /**
         * A null input makes the encoder throw, which is caught and turned into an empty string.
         */
        fun urlEncode(data: String?): String {
            return try {
                (URLEncoder.encode(data, "UTF-8") ?: "")
            } catch (e: Throwable) {
                e.printStackTrace()
                ""
            }
        }

        /**
         * Strings "1" and "true" in any case, and the Int 1, give true. Everything else gives
         * false, including "yes", 2, the Long 1L and a Boolean true.
         */
        fun parseBoolean(value: Any?) : Boolean{
            return when (value) {
                is String -> { value == "1" || value.equals("true", ignoreCase = true) }
                is Int -> { value == 1 }
                else -> false
            }
        }

        /**
         * No conversion is done; any non-String, including a number, returns the default.
         */
        fun optString(value: Any?, defaultValue: String = ""): String {
            return when (value) {
                is String -> value
                else -> defaultValue
            }
        }

        /**
         * Only a boxed Int matches; "5" or 5L return the default.
         */
        fun optInt(value: Any?, defaultValue: Int = 0): Int {
            return when (value) {
                is Int -> value
                else -> defaultValue
            }
        }

        /**
         * Only an actual Boolean is returned as is; strings such as "true" get the default, which
         * is null unless one is given.
         */
        fun optBoolean(value: Any?, defaultValue: Boolean? = null): Boolean? {
            return when (value) {
                is Boolean -> value
                else -> defaultValue
            }
        }

    }
}

/*
 * Makes the sliced native libraries (.so files) available in the custom so directory and decides
 * whether a launch command can go ahead. unzipSoFromObb extracts each library from the OBB, and
 * when no separate OBB file exists it also extracts them as a batch from the APK, either on the
 * calling thread or in the background. checkLaunchable checks that the required libraries exist,
 * then verifies them by length, CRC or MD5 and injects the directory into the class loader.
 * handleIntent ties the two together for the "launch_club" and "enter_game_lobby" commands. The
 * unzipping, decompressing and injected fields are shared between these paths and the worker
 * threads.
 */
package com.alletia.flutter.interceptor

import android.content.Context
import android.content.Intent
import android.util.Log
import app.platformutil.DexInjector
import app.sentry.SentryNativeLoader
import com.evrivel.ue4.LibraryLoaderHelper
import com.alletia.flutter.MeemoSDK
import com.alletia.flutter.const_.SoConst
import com.alletia.flutter.im.GameLaunchReporter
import com.alletia.flutter.im.ImConfig
import com.alletia.meemo.utils.AbiInfoHolder
import com.alletia.meemo.utils.AsyncExecutor
import com.alletia.meemo.utils.ConfigFlags
import com.alletia.meemo.utils.FileCrcUtil
import com.alletia.meemo.utils.InstallStateStore
import com.alletia.meemo.utils.MeemoUtil
import com.alletia.meemo.utils.ObbFileUtil
import com.alletia.meemo.utils.SceneInfo
import com.alletia.meemo.utils.SizeFormatUtil
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.report.EventReporter
import log.Logger
import base.BaseInterceptor
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile

class SliceSoInterceptor(context: Context) : BaseInterceptor(context) {

    companion object {
        private const val TAG = "SMInterceptor"

        // Config key under which the verified sdk version of a so is stored.
        fun getSdkVersionKey(soName: String): String {
            // For a name that is not one of the two fixed ones, the name itself is appended, so
            // "libfoo.so" maps to "slice_so_sdk_ver_libfoo.so".
            return if (soName == "libapp.so") {
                "slice_app_so_sdk_ver"
            } else if (soName == "libflutter.so") {
                "slice_flutter_so_sdk_ver"
            } else {
                "slice_so_sdk_ver_$soName"
            }
        }
    }

    /**
     * Per-library flag that is set to true before a background OBB extraction thread starts and is
     * reset to false in that thread's finally block, so a repeated call skips a library that is
     * still being extracted.
     */
    private val unzipping = ConcurrentHashMap<String, Boolean>()
    /**
     * Marks a background batch extraction from the APK as running; it is volatile because it is
     * set on the caller thread and cleared on the background thread in unzipAllSoFromApk.
     */
    @Volatile
    private var decompressing = false
    /**
     * Result of the last injection; checkLaunchable returns it, resets it on any failed required
     * check, and uses it to decide whether the cheaper cached check can be taken.
     */
    private var injected = false

    fun unzipSoFromObb(sync: Boolean = false) {
        val useSync = PBConfigMgr.getInstance().getBoolean("sync_decompress_obb", true)
        Log.d(TAG, "tryUnzipSoFromObb() sync:$sync useSync:$useSync")
        for (item in SoConst.SLICE_SO_LIST) {
            val soName = item.name
            // A library whose background extraction is still running is skipped for both the sync
            // and the async paths.
            if (unzipping[soName] == true) {
                Log.d(TAG, "is trying unzip $soName")
                continue
            }
            Log.d(TAG, "unzip $soName from obb (required=${item.isRequired})")
            // Sync extraction runs only when the caller asks for it and remote config
            // "sync_decompress_obb" allows it; it blocks the calling thread and does not touch the
            // unzipping flag.
            if (sync && useSync) {
                ObbFileUtil.extractSoFromObb(context, soName)
                tryUpgradeSentry(soName)
                continue
            }
            unzipping[soName] = true
            Thread { unzipSingleSo(this@SliceSoInterceptor, soName) }.start()
        }
        val isAllowDes = PBConfigMgr.getInstance().getBoolean("decompress_so_from_apk_obb", true)
        val hasSeparateObb = File(ObbFileUtil.getObbPath(context)).exists()
        Logger.debug(TAG, "enable decompress_so_from_apk_obb:$isAllowDes hasSeparateObb:$hasSeparateObb")
        // The APK batch runs in addition to the per-library OBB extraction above, but only while
        // no separate OBB file exists at the OBB path.
        if (isAllowDes && !hasSeparateObb) {
            if (decompressing) {
                Log.d(TAG, "decompress so from apk in progress...")
                return
            }
            Log.i(TAG, "decompress so from apk start...")
            try {
                val allSoNames = SoConst.SLICE_SO_LIST.map { it.name }
                if (sync && useSync) {
                    val apk = ZipFile(context.packageResourcePath)
                    ObbFileUtil.extractSoFromApk(context, apk, allSoNames)
                    tryUpgradeSentry("apk_batch")
                } else {
                    // Set before the background task is queued, so that a call arriving while the
                    // batch runs returns early at the check above.
                    decompressing = true
                    AsyncExecutor.runBackground { unzipAllSoFromApk(this@SliceSoInterceptor, allSoNames) }
                }
            } catch (t: Throwable) {
                t.printStackTrace()
                // Clears the flag if opening the APK or queueing the task throws, so a later call
                // is not blocked.
                decompressing = false
            }
        }
    }

    /**
     * Extraction has just placed new libraries on disk, so the native Sentry loader gets a chance
     * to upgrade when dynamic so is in use and it has not loaded yet; errors are logged and never
     * propagate to the extraction path.
     */
    private fun tryUpgradeSentry(reason: String) {
        try {
            if (ImConfig.useDynamicSo && !SentryNativeLoader.isLoaded) {
                Logger.debug(TAG, "try upgrade sentry NDK after unzip, reason=$reason")
                SentryNativeLoader.tryUpgradeAfterUnzip(context)
            }
        } catch (e: Throwable) {
            Logger.exception(TAG, "tryUpgradeSentryIfNeeded fail", e)
        }
    }

    /**
     * Required libraries must exist and pass verification, otherwise false is returned and
     * injected is reset. Optional libraries only produce report events. Once verification
     * succeeds, the result is whatever injectNativeLibrary leaves in injected.
     */
    override fun checkLaunchable(cmd: String): Boolean {
        if (!ImConfig.useDynamicSo) {
            Log.d(TAG, "not use dynamic so and no need check")
            return true
        }
        val customSoDir = ObbFileUtil.getCustomSoDir(context)
        val requiredSoItems = SoConst.SLICE_SO_LIST.filter { it.isRequired }
        val optionalSoItems = SoConst.SLICE_SO_LIST.filter { !it.isRequired }
        for (item in requiredSoItems) {
            if (!File(customSoDir, item.name).exists()) {
                Logger.debug(TAG, "required so missing: ${item.name}, customSoDir: $customSoDir")
                injected = false
                SliceModeUtil.reportCheckFail(File(customSoDir, item.name), SliceModeUtil.CheckSence.exist, "", "")
                return false
            }
        }
        for (item in optionalSoItems) {
            if (!File(customSoDir, item.name).exists()) {
                Logger.warn(TAG, "optional so missing: ${item.name}, ignored")
                EventReporter.report("ei", hashMapOf(
                    "name" to "slice_optional_so_missing",
                    "desc" to item.name
                ))
            }
        }
        // Fast path for a repeated call after a successful injection: only file lengths of
        // required libraries are compared (if "file_len_check" is on), skipping CRC or MD5 and
        // re-injection.
        if (PBConfigMgr.getInstance().getBoolean("obb_check_flutter_use_cache", true) && injected) {
            if (PBConfigMgr.getInstance().getBoolean("file_len_check", true)) {
                val requiredMismatch = requiredSoItems.find { !checkSoLength(it.name) }
                if (requiredMismatch != null) {
                    injected = false
                    Log.d(TAG, "required so length not match: ${requiredMismatch.name}")
                    SliceModeUtil.reportCheckFail(
                        File(customSoDir, requiredMismatch.name),
                        SliceModeUtil.CheckSence.len, "", ""
                    )
                    return false
                }
            }
            Log.d(TAG, "has checked and can launch success")
            return true
        }
        // Full verification; CRC compares against SoConst.MAP_CRC_SO on every call, while the MD5
        // branch can reuse a per-library record of the sdk version it was last verified for.
        val useCrc = PBConfigMgr.getInstance().getBoolean("crc_check", true)
        val checkStartTime = System.currentTimeMillis()
        var requiredCheckCost: Long
        if (useCrc) {
            for (item in requiredSoItems) {
                if (!checkSoCrc(item.name)) {
                    injected = false
                    SliceModeUtil.reportCheckFail(File(customSoDir, item.name), SliceModeUtil.CheckSence.crc, "", "")
                    return false
                }
            }
            // Measures only the required checks; optional checks afterwards add to the total
            // reported as duration.
            requiredCheckCost = System.currentTimeMillis() - checkStartTime
            for (item in optionalSoItems) {
                if (File(customSoDir, item.name).exists() && !checkSoCrc(item.name)) {
                    EventReporter.report("ei", hashMapOf(
                        "name" to "slice_optional_so_crc_fail",
                        "desc" to item.name
                    ))
                }
            }
        } else {
            // A failed MD5 check here has already deleted the file inside checkSoMd5Sync, so the
            // next extraction rewrites it.
            for (item in requiredSoItems) {
                val sdkVersionKey = getSdkVersionKey(item.name)
                if (!checkSoMd5Sync(sdkVersionKey, item.name)) {
                    injected = false
                    return false
                }
            }
            requiredCheckCost = System.currentTimeMillis() - checkStartTime
            for (item in optionalSoItems) {
                if (File(customSoDir, item.name).exists()) {
                    val sdkVersionKey = getSdkVersionKey(item.name)
                    if (!checkSoMd5Sync(sdkVersionKey, item.name)) {
                        EventReporter.report("ei", hashMapOf(
                            "name" to "slice_optional_so_md5_fail",
                            "desc" to item.name
                        ))
                    }
                }
            }
        }
        try {
            val enableReportAllOnce = PBConfigMgr.getInstance().getBoolean("restrict_install_so_report", false)
            val installSoFinish = InstallStateStore.hasRecordedToday("install_so_finish")
            // Injection runs on every full check, before the once-a-day report decision.
            val injectCode = injectNativeLibrary(customSoDir)
            Log.d(TAG, "checkWhetherLaunch injectCode:$injectCode search dir: $customSoDir")
            // Injection always runs. When restricted reporting is on and the event is already
            // recorded today, only the report is skipped.
            if (enableReportAllOnce && installSoFinish) {
                Logger.debug(TAG, "report event today")
            } else {
                val checkCost = System.currentTimeMillis() - checkStartTime
                EventReporter.report("ei", hashMapOf(
                    "name" to "install_so_finish",
                    "duration" to checkCost.toString(),
                    "desc" to hashMapOf(
                        "required_check_cost" to requiredCheckCost.toString(),
                        "required_count" to requiredSoItems.size.toString(),
                        "optional_count" to optionalSoItems.size.toString(),
                        "inject_code" to injectCode.toString()
                    ).toString(),
                    "extra" to useCrc.toString(),
                    "code" to (if (injected) "1" else "0"),
                    "scence" to SceneInfo.getScene()
                ))
                InstallStateStore.recordToday("install_so_finish")
                Log.d(TAG, "checkWhetherLaunch canLaunchSuccess: $injected check cost: $checkCost required so check cost:$requiredCheckCost")
            }
        } catch (e: Throwable) {
            Logger.error(TAG, "checkWhetherLaunch e:$e")
            EventReporter.report("ei", hashMapOf(
                "name" to "check_flutter_avail_failed",
                "desc" to hashMapOf(
                    "reason" to EventReporter.stackTraceOf(e)
                ).toString()
            ))
            // An exception in injection or reporting still returns the current injected state
            // instead of failing the launch check.
            return injected
        }
        return injected
    }

    /**
     * A null intent returns true, and a pass-through command returns false. Otherwise the result
     * is true only when the library check failed and the command is not one of those excluded in
     * shouldContinue; for example, "launch_club" with missing libraries that extraction cannot
     * restore gives true.
     */
    override fun handleIntent(intent: Intent?): Boolean {
        if (intent == null) {
            return true
        }
        val cmd = intent.action
        Logger.info(TAG, "handleCmd cmd=$cmd")
        if (cmd != null && MeemoSDK.getPassThroughCmds().contains(cmd)) {
            return false
        }
        val extractSo = PBConfigMgr.getInstance().getBoolean("extract_so", true)
        var canLaunchSuccess = false
        // For this command extraction is synchronous, so the second checkLaunchable call sees the
        // freshly extracted files; the report also carries whether the first check had already
        // passed.
        if ("launch_club" == cmd) {
            val canLaunchBeforeExtract = checkLaunchable(cmd!!)
            if (!canLaunchBeforeExtract && extractSo) {
                unzipSoFromObb(sync = true)
            }
            canLaunchSuccess = checkLaunchable(cmd)
            // Free data space in MiB, e.g. 536870912 bytes gives 512.0 before formatting.
            val extra = SizeFormatUtil.format(MeemoUtil.getAvailableDataBytes() * 1.0 / (1024 * 1024))
            EventReporter.report("ei", hashMapOf(
                "name" to "check_launch",
                "scence" to "launch_sdk",
                "code" to (if (canLaunchSuccess) "1" else "-1"),
                "third_code" to extra,
                "type" to canLaunchBeforeExtract.toString()
            ))
        } else if ("enter_game_lobby" == cmd) {
            // Here a failed check only starts background extraction, so canLaunchSuccess stays
            // false for this call.
            ObbFileUtil.onEnterGameLobby(context)
            canLaunchSuccess = checkLaunchable(cmd!!)
            if (!canLaunchSuccess && extractSo) {
                unzipSoFromObb()
            }
            if (PBConfigMgr.getInstance().getBoolean("check_launch", false)) {
                EventReporter.report("ei", hashMapOf(
                    "name" to "check_launch",
                    "scence" to "game_lobby",
                    "code" to (if (canLaunchSuccess) "1" else "-1")
                ))
            }
        }
        // "game_activity_lifecycle" is excluded only while GameLaunchReporter is not disabled; the
        // other three commands are always excluded.
        val shouldContinue = (GameLaunchReporter.isDisabled() ||
                "game_activity_lifecycle" != cmd) &&
                "pin_widget_request" != cmd &&
                "enter_game_lobby" != cmd &&
                "widget_launch_game" != cmd
        return !canLaunchSuccess && shouldContinue
    }

    override fun onReset() {
    }

    /**
     * The expected value is looked up under the ABI-qualified name plus "_crc" and compared as a
     * string with the computed CRC; a missing entry or any exception gives false.
     */
    private fun checkSoCrc(soName: String): Boolean {
        try {
            val customSoDir = ObbFileUtil.getCustomSoDir(context)
            val soFile = File(customSoDir, soName)
            val absolutePath = soFile.absolutePath
            val realCrc = FileCrcUtil.computeCrc(absolutePath)
            val buildedName = buildAbiSoName(soName)
            val crc = SoConst.MAP_CRC_SO["${buildedName}_crc"] as String?
            Logger.warn(TAG, "$buildedName crc:$realCrc expected:$crc")
            return crc == realCrc.toString()
        } catch (e: Throwable) {
            e.printStackTrace()
            Logger.exception(TAG, "", e)
            return false
        }
    }

    private fun checkSoLength(soName: String): Boolean {
        try {
            val customSoDir = ObbFileUtil.getCustomSoDir(context)
            val soFile = File(customSoDir, soName)
            val buildedName = buildAbiSoName(soName)
            // The cast throws if the stored value is not a Long, and the catch below then returns
            // false; a missing entry also returns false.
            val recordLen = SoConst.MAP_LEN_SO["${buildedName}_len"] as Long?
            val realLen = soFile.length()
            Logger.debug(TAG, "$buildedName calLen:$realLen actLen:$recordLen")
            return recordLen != null && realLen == recordLen
        } catch (e: Throwable) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Trusts a library without hashing when its recorded sdk version matches the current one and
     * the file exists. Otherwise it hashes it now, deleting the file on mismatch and recording the
     * version on match.
     */
    private fun checkSoMd5Sync(sdkVersionKey: String, soName: String): Boolean {
        val customSoDir = ObbFileUtil.getCustomSoDir(context)
        val soFile = File(customSoDir, soName)
        val verified = isSoVerified(sdkVersionKey, soFile)
        if (!verified) {
            val (checkMd5Start, isSoMd5Match) = verifySoMd5(soName, soFile)
            Log.d(TAG, "checkWhetherLaunch sync check $soName md5 check cost: ${System.currentTimeMillis() - checkMd5Start}")
            if (!isSoMd5Match) {
                soFile.delete()
                Log.d(TAG, "$soName is mismatch md5")
                return false
            }
            markSoVerified(sdkVersionKey)
        } else if (PBConfigMgr.getInstance().getBoolean("async_validate_so", true)) {
            AsyncExecutor.runAsync { validateSoAsync(this@SliceSoInterceptor, soName, soFile, sdkVersionKey) }
            Log.d(TAG, "$soName has verified, start async validate")
        }
        return true
    }

    private fun clearVerifiedCache(sdkVersionKey: String) {
        ConfigFlags.putString(sdkVersionKey, "")
    }

    /**
     * Only the part of the ABI name before the first "-" is kept, so "libapp.so" on "arm64-v8a"
     * becomes "libapp.so_arm64", and the CRC key becomes "libapp.so_arm64_crc".
     */
    private fun buildAbiSoName(soName: String): String {
        val abi = MeemoUtil.getAbiName()
        val abiPrefix = abi.split("-").let {
            if (it.size >= 1) it[0] else abi
        }
        return "${soName}_$abiPrefix"
    }

    /**
     * Returns the start time together with the result so that callers can log how long hashing
     * took.
     */
    private fun verifySoMd5(soName: String, soFile: File): Pair<Long, Boolean> {
        val checkMd5Start = System.currentTimeMillis()
        val buildedName = buildAbiSoName(soName)
        val recordMd5 = SoConst.MAP_MD5_SO[buildedName] as String? ?: ""
        val isMatch = SliceModeUtil.checkMd5(soFile, recordMd5)
        return Pair(checkMd5Start, isMatch)
    }

    /**
     * Stores the current sdk version under the library's key; isSoVerified compares against this
     * value.
     */
    private fun markSoVerified(sdkVersionKey: String) {
        ConfigFlags.putString(sdkVersionKey, AbiInfoHolder.getInstance().getSdkVersion())
    }

    // Returns 2 for direct injection, 3 or 4 when installed through LibraryLoaderHelper.
    private fun injectNativeLibrary(customSoDir: File): Int {
        return if (!ConfigFlags.getBoolean("meemo_library_injector", false) &&
            context.packageName != context.packageName
        ) {
            LibraryLoaderHelper.installNativeLibraryAB(context, customSoDir.absolutePath)
            // Sets injected when the class loader's string form mentions the custom so directory,
            // ignoring case.
            if (context.classLoader != null && context.classLoader.toString().contains(customSoDir.path, true)) {
                injected = true
            }
            if (!injected) {
                DexInjector.inject(context.classLoader, customSoDir)
                3
            } else {
                4
            }
        } else {
            // Direct injection of the custom so directory into the context class loader.
            DexInjector.inject(context.classLoader, customSoDir)
            2
        }.also {
            if (context.classLoader != null &&
                context.classLoader.toString().contains(customSoDir.path, true)
            ) {
                injected = true
            }
        }
    }

    /**
     * The version comparison ignores case, and a file deleted since the version was recorded makes
     * the library count as unverified.
     */
    private fun isSoVerified(sdkVersionKey: String, soFile: File): Boolean {
        return ConfigFlags.getString(sdkVersionKey).equals(AbiInfoHolder.getInstance().getSdkVersion(), ignoreCase = true) &&
                soFile.exists()
    }

    /**
     * Runs on its own thread; the finally block resets the per-library flag even when extraction
     * throws.
     */
    private fun unzipSingleSo(interceptor: SliceSoInterceptor, soName: String) {
        try {
            ObbFileUtil.extractSoFromObb(interceptor.context, soName)
            interceptor.tryUpgradeSentry(soName)
        } finally {
            interceptor.unzipping[soName] = false
        }
    }

    /**
     * On mismatch it deletes the file and overwrites the recorded version; on match it records the
     * current version again.
     */
    private fun validateSoAsync(interceptor: SliceSoInterceptor, soName: String, soFile: File, sdkVersionKey: String) {
        val (checkMd5Start, isSoMd5Match) = interceptor.verifySoMd5(soName, soFile)
        Log.d(TAG, "checkWhetherLaunch async check $soName isSoMd5Match:$isSoMd5Match md5 check cost: ${System.currentTimeMillis() - checkMd5Start}")
        if (!isSoMd5Match) {
            soFile.delete()
            interceptor.clearVerifiedCache(sdkVersionKey)
            Log.d(TAG, "async check $soName mismatched md5, clear verified version cache")
            return
        }
        interceptor.markSoVerified(sdkVersionKey)
    }

    /**
     * Runs through AsyncExecutor.runBackground and extracts all sliced libraries from the APK in
     * one pass, then tries the Sentry upgrade once for the whole batch.
     */
    private fun unzipAllSoFromApk(interceptor: SliceSoInterceptor, allSoNames: List<String>) {
        try {
            val apk = ZipFile(interceptor.context.packageResourcePath)
            ObbFileUtil.extractSoFromApk(interceptor.context, apk, allSoNames)
            interceptor.tryUpgradeSentry("apk_batch")
        } finally {
            // Cleared once extraction and the Sentry upgrade end, also when they fail, so a
            // later call can try again.
            interceptor.decompressing = false
        }
    }

}

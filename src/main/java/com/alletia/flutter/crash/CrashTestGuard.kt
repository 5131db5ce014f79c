package com.alletia.flutter.crash

import android.content.pm.ApplicationInfo
import com.alletia.meemo.utils.MeemoUtil
import com.alletia.meemo.utils.config.PBConfigMgr

/** Crash tests run only in debuggable apps, or where the remote config allows them. */
object CrashTestGuard {
    fun isAllowed(): Boolean = try {
        (MeemoUtil.requireAppContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 ||
            PBConfigMgr.getInstance().getBoolean("enable_crash_test", false)
    } catch (e: Throwable) {
        false
    }
}

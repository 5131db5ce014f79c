package com.alletia.meemo.utils

import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build

object DeviceUtils {
    /** The app's standby bucket (UsageStatsManager.STANDBY_BUCKET_*), -1 before Android P or when unknown. */
    fun standby(context: Context): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return -1
        return try {
            (context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager).appStandbyBucket
        } catch (e: Throwable) {
            -1
        }
    }
}

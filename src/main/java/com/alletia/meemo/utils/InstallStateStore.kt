package com.alletia.meemo.utils

import android.text.format.DateUtils

/** Remembers the day an install step was last recorded. */
object InstallStateStore {
    private fun key(name: String) = "install_state_$name"

    fun hasRecordedToday(name: String): Boolean = DateUtils.isToday(ConfigFlags.getLong(key(name), -1L))

    fun recordToday(name: String) {
        ConfigFlags.putLong(key(name), System.currentTimeMillis())
    }
}

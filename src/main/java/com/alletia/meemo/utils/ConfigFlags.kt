package com.alletia.meemo.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The SDK's local flags and values, kept in SharedPreferences. [init] must run first; before it
 * every read gives its default and writes are dropped.
 */
object ConfigFlags {
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("meemo_config_flags", Context.MODE_PRIVATE)
    }

    fun getBoolean(key: String, default: Boolean = false): Boolean = prefs?.getBoolean(key, default) ?: default

    fun getLong(key: String, default: Long = 0L): Long = prefs?.getLong(key, default) ?: default

    fun getString(key: String, default: String = ""): String = prefs?.getString(key, default) ?: default

    fun putBoolean(key: String, value: Boolean) {
        prefs?.edit()?.putBoolean(key, value)?.apply()
    }

    fun putLong(key: String, value: Long) {
        prefs?.edit()?.putLong(key, value)?.apply()
    }

    fun putString(key: String, value: String) {
        prefs?.edit()?.putString(key, value)?.apply()
    }
}

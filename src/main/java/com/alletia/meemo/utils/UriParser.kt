package com.alletia.meemo.utils

import android.net.Uri
import java.net.URLDecoder

object UriParser {
    /** Parses [value] as a Uri; a bare query string ("a=1&b=2") is read as "?a=1&b=2". Null when it can't be read. */
    fun parseUri(value: String?): Uri? {
        if (value.isNullOrEmpty()) return null
        return try {
            Uri.parse(if (value.contains('?') || value.contains("://") || !value.contains('=')) value else "?$value")
        } catch (e: Throwable) {
            null
        }
    }

    /** The query parameter [key] of [route], or [default] when it has none. */
    fun query(route: String, key: String, default: String = ""): String =
        parseUri(route)?.getQueryParameter(key) ?: default

    /** Finds "key=value" anywhere in [url] (query or fragment) by plain string search; null when absent. */
    fun queryParam(url: String, key: String): String? {
        val match = Regex("(?:^|[?&#])" + Regex.escape(key) + "=([^&#]*)").find(url) ?: return null
        return try {
            URLDecoder.decode(match.groupValues[1], "UTF-8")
        } catch (e: Exception) {
            match.groupValues[1]
        }
    }
}

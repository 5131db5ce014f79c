package com.alletia.meemo.utils

import android.net.Uri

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
}

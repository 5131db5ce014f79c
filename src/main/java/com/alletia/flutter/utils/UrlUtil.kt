package com.alletia.flutter.utils

import android.net.Uri
import com.alletia.meemo.utils.UriParser

/** Club routes: the widget guide's address, query parameters, and routes made safe for logs. */
object UrlUtil {
    const val WIDGET_GUIDE_PATH = "/add_widget_guide"
    private val MASKED = Regex("((?:openid|ticket|uid)=)[^&#]*", RegexOption.IGNORE_CASE)

    /** Turns a route into the widget guide's address, keeping the route's query; null when it can't be read. */
    fun parseUrl(route: String): Uri? {
        val uri = UriParser.parseUri(route) ?: return null
        return Uri.Builder().path(WIDGET_GUIDE_PATH).encodedQuery(uri.encodedQuery).build()
    }

    fun toUri(route: String): Uri = Uri.parse(route)

    /** Sets each of [params] on [uri], replacing a value already there; other parameters keep their order. */
    fun replaceParams(uri: Uri, params: Map<String, String>): Uri {
        val builder = uri.buildUpon().clearQuery()
        uri.queryParameterNames.filter { it !in params }.forEach { name ->
            uri.getQueryParameters(name).forEach { builder.appendQueryParameter(name, it) }
        }
        params.forEach { (key, value) -> builder.appendQueryParameter(key, value) }
        return builder.build()
    }

    /** [replaceParams] on a route string. */
    fun appendParams(route: String, params: Map<String, String>): String =
        replaceParams(UriParser.parseUri(route) ?: Uri.EMPTY, params).toString()

    /** The route with the values of openid, ticket and uid masked, for logs. */
    fun safeUrl(url: String?): String = url?.replace(MASKED, "$1***") ?: ""
}

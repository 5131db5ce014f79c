/*
 * Logs each outgoing request and its response through Logger.i under a fixed tag, skipping
 * requests whose host contains any excluded entry. intercept runs the exclusion check, then
 * logRequest, then the rest of the chain, then logResponse. A failure inside either log step is
 * caught and logged as one line, so the call itself goes on. A failure of the call is logged and
 * rethrown. Values of a few identity headers are masked before printing.
 */
package app.http

import log.Logger
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.Response
import okio.Buffer
import kotlin.text.Charsets.UTF_8

class LoggingInterceptor(
    private val logTag: String,
    private val excludeHosts: Set<String>
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // Requests matching an excluded entry, or failing the check, are passed on without logging
        val excluded = try {
            val host = request.url().host()
            // This is a substring match, so an entry excludes every host whose name contains that
            // text, not only an exact host.
            excludeHosts.any { host.contains(it) }
        } catch (e: Throwable) {
            true
        }
        if (excluded) {
            return chain.proceed(request)
        }
        
        try {
            logRequest(request)
        } catch (e: Throwable) {
            log("log request error: ${e.message}")
        }

        // Timing starts after request logging, so the reported duration covers only chain.proceed.
        val startNs = System.nanoTime()
        val response: Response
        try {
            response = chain.proceed(request)
        } catch (e: Throwable) {
            // The exception is rethrown so callers still see the failure; no response is logged in
            // this case.
            log("<-- HTTP FAILED: $e")
            throw e
        }

        // Integer division truncates, e.g. 2_500_000 ns gives 2 ms.
        val tookMs = (System.nanoTime() - startNs) / 1_000_000L
        try {
            logResponse(response, tookMs)
        } catch (e: Throwable) {
            log("log response error: ${e.message}")
        }

        return response
    }

    private fun logRequest(request: Request) {
        log("--> ${request.method()} ${request.url()}")

        val requestBody = request.body()
        if (requestBody == null) {
            log("--> END ${request.method()}")
            return
        }

        val contentType: MediaType? = requestBody.contentType()
        val contentLength = requestBody.contentLength()
        if (contentType != null) {
            log("Content-Type: $contentType")
        }
        // -1 means the body length is unknown, so no Content-Length line is printed.
        if (contentLength != -1L) {
            log("Content-Length: $contentLength")
        }

        val headers = request.headers()
        for (i in 0 until headers.size()) {
            val name = headers.name(i)
            // These two were already printed from the body itself, so their header copies are
            // skipped to avoid printing them twice.
            if (!name.equals("Content-Type", ignoreCase = true) && !name.equals("Content-Length", ignoreCase = true)) {
                log("$name: ${headerValueForLog(name, headers.value(i))}")
            }
        }

        val buffer = Buffer()
        // The whole request body is copied into memory and decoded with its media type's charset,
        // or UTF-8 when none is given.
        requestBody.writeTo(buffer)
        val charset = contentType?.charset(UTF_8) ?: UTF_8
        log("")
        log(buffer.readString(charset))

        // This is the declared length, so it can read -1 even though the body text was printed
        // above.
        log("--> END ${request.method()} (${contentLength}-byte body)")
    }

    private fun logResponse(response: Response, tookMs: Long) {
        val responseBody = response.body()
        // A missing body is treated like an unknown length.
        val contentLength = responseBody?.contentLength() ?: -1L
        val bodySize = if (contentLength != -1L) "$contentLength-byte" else "unknown-length"

        log("<-- ${response.code()} ${response.message()} ${response.request().url()} (${tookMs}ms, $bodySize body)")

        val headers = response.headers()
        for (i in 0 until headers.size()) {
            val name = headers.name(i)
            log("$name: ${headerValueForLog(name, headers.value(i))}")
        }

        // Only a declared length of 0 skips reading; an unknown length (-1) is still read.
        if (responseBody != null && contentLength != 0L) {
            val source = responseBody.source()
            // request(Long.MAX_VALUE) loads the whole body into the source's buffer without
            // consuming it, and clone() below reads a copy, so the caller can still read the body
            // afterwards.
            source.request(Long.MAX_VALUE)
            val buffer = source.buffer()

            val charset = responseBody.contentType()?.charset(UTF_8) ?: UTF_8
            if (buffer.size() != 0L) {
                log("")
                log(buffer.clone().readString(charset))
            }

            // The buffered size is exact even when the declared length was unknown.
            log("<-- END HTTP (${buffer.size()}-byte body)")
        } else {
            log("<-- END HTTP")
        }
    }

    /**
     * Logger errors are swallowed so logging can never break a request.
     */
    private fun log(message: String) {
        try {
            Logger.i(logTag, message)
        } catch (e: Throwable) {
            // ignore
        }
    }

    private fun headerValueForLog(name: String, value: String): String {
        // Names are compared case-insensitively, e.g. a header named "UID" prints the mask instead
        // of its value.
        return if (REDACTED_HEADERS.any { it.equals(name, ignoreCase = true) }) "██" else value
    }

    private companion object {
        private val REDACTED_HEADERS = setOf("ticket", "openid", "uid")
    }
}

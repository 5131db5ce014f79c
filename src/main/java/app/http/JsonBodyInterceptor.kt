/*
 * Rebuilds POST requests whose body is JSON and longer than two bytes, copying the body bytes into
 * a fresh RequestBody with the same media type, then forwards the request.
 */
package app.http

import okhttp3.Interceptor
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer

class JsonBodyInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var newRequest = chain.request()
        val isValidPost = newRequest.method() == "POST"
        val oldBody = newRequest.body()
        
        // An unknown length (-1) fails the > 2 check, and only a subtype of exactly "json"
        // matches, so e.g. "vnd.api+json" bodies pass through unchanged.
        if (isValidPost && oldBody != null && oldBody.contentLength() > 2 && oldBody.contentType()?.subtype() == "json") {
            val buffer = Buffer()
            oldBody.writeTo(buffer)
            val newBody = RequestBody.create(oldBody.contentType(), buffer.readByteString())
            newRequest = newRequest.newBuilder().post(newBody).build()
        }
        return chain.proceed(newRequest)
    }
}

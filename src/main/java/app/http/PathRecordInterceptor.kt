package app.http

import okhttp3.Interceptor
import okhttp3.Response

class PathRecordInterceptor : Interceptor {
    private var path = ""

    override fun intercept(chain: Interceptor.Chain): Response {
        var originRequest = chain.request()
        // Holds only the most recent path. Concurrent calls through one instance overwrite each
        // other's value.
        path = originRequest.url().uri().path

        val originReqBody = originRequest.body()
        // contentLength() is -1 when the length is unknown, so such bodies skip this branch.
        if (originReqBody != null && originReqBody.contentLength() >= 128) {
            // The header is looked up but its value is not used
            originRequest.header("Content-Encoding")
        }

        return chain.proceed(originRequest)
    }
}

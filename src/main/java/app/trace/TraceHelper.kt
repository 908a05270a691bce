/*
 * Records each wrapped request with the app trace after it completes. The time covers all of
 * proceed, and an exception from proceed propagates without a record.
 */
package app.trace

import app.interceptor.RequestInterceptor
import app.network.http.HttpRequest
import app.network.http.HttpResponse
import com.heytap.nearx.tap.AppTrace

/** Traces each request it wraps: method, URL, status (-1 for none) and time taken. */
class TraceHelper(val appTrace: AppTrace) : RequestInterceptor {
    override fun intercept(request: HttpRequest, method: String, proceed: () -> HttpResponse?): HttpResponse? {
        val start = System.currentTimeMillis()
        val response = proceed()
        appTrace.record(method, request.url, response?.code ?: -1, System.currentTimeMillis() - start)
        return response
    }
}

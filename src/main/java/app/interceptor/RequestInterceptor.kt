/*
 * Implementations return proceed()'s response or their own answer; not calling proceed skips the
 * real request.
 */
package app.interceptor

import app.network.http.HttpRequest
import app.network.http.HttpResponse

/** Wraps a request: it may answer itself, or call proceed for the real one. */
interface RequestInterceptor {
    fun intercept(request: HttpRequest, method: String, proceed: () -> HttpResponse?): HttpResponse?
}

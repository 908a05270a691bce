package app.common

import app.network.http.HttpRequest
import app.network.http.HttpResponse

/** Sends an HTTP request; null when there is no answer. */
interface RequestHandler {
    fun doRequest(request: HttpRequest): HttpResponse?
}

/*
 * Sends each cloud-config POST through the centre's RequestHandler with the builder's default
 * timeouts. It returns the body only for a 2xx response and null for a missing or unsuccessful
 * one.
 */
package app.httpdns.stub

import app.common.RequestHandler
import app.dalnolia.api.RequestClient
import app.network.http.HttpRequest

/** Lets the cloud-config client send its requests through the network centre's RequestHandler. */
class RequestHandlerAdapter(private val handler: RequestHandler) : RequestClient {
    override fun post(url: String, headers: Map<String, String>, body: ByteArray): ByteArray? {
        val builder = HttpRequest.Builder().url(url).post(body)
        headers.forEach { (name, value) -> builder.header(name, value) }
        val response = handler.doRequest(builder.build())
        return if (response != null && response.isSuccessful()) response.body else null
    }
}

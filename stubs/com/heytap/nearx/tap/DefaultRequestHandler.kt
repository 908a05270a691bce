// Stand-in for the network SDK's request handler (outside code, not served): real HTTP through
// HttpURLConnection.
package com.heytap.nearx.tap

import app.common.RequestHandler
import app.network.http.HttpRequest
import app.network.http.HttpResponse
import java.net.HttpURLConnection
import java.net.URL

class DefaultRequestHandler : RequestHandler {
    override fun doRequest(request: HttpRequest): HttpResponse? {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = request.method
            connection.connectTimeout = request.connectTimeout
            connection.readTimeout = request.readTimeout
            request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            request.body?.let { body ->
                connection.doOutput = true
                connection.outputStream.use { it.write(body) }
            }
            val code = connection.responseCode
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            val body = stream?.use { it.readBytes() } ?: ByteArray(0)
            val headers = connection.headerFields.filterKeys { it != null }.mapValues { it.value.joinToString(",") }
            return HttpResponse(code, headers, body)
        } finally {
            connection.disconnect()
        }
    }
}

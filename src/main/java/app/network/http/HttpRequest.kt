/*
 * An immutable request value and its builder, plus a response that holds the status, headers and
 * raw body.
 */
package app.network.http

class HttpRequest(
    val url: String,
    val method: String,
    val headers: Map<String, String>,
    val body: ByteArray?,
    val connectTimeout: Int,
    val readTimeout: Int,
    val writeTimeout: Int
) {
    /**
     * Starts as a GET with no body and every timeout at 10_000; post switches to POST with the
     * given body.
     */
    class Builder {
        private var url = ""
        private var method = "GET"
        private var body: ByteArray? = null
        private val headers = LinkedHashMap<String, String>()
        private var connectTimeout = 10_000
        private var readTimeout = 10_000
        private var writeTimeout = 10_000

        fun url(url: String) = apply { this.url = url }

        /**
         * A repeated name replaces the earlier value.
         */
        fun header(name: String, value: String) = apply { headers[name] = value }

        fun headers(): Map<String, String> = headers

        fun post(body: ByteArray) = apply {
            method = "POST"
            this.body = body
        }

        fun timeouts(connect: Int, read: Int, write: Int) = apply {
            connectTimeout = connect
            readTimeout = read
            writeTimeout = write
        }

        /**
         * Headers are copied into a new map, so later builder changes leave built requests alone.
         * The body array is shared, not copied.
         */
        fun build() = HttpRequest(url, method, LinkedHashMap(headers), body, connectTimeout, readTimeout, writeTimeout)
    }
}

class HttpResponse(val code: Int, val headers: Map<String, String>, val body: ByteArray) {
    fun isSuccessful() = code in 200..299

    fun bodyText() = String(body, Charsets.UTF_8)
}

/*
 * Sends an HTTP DNS lookup to a series of server hosts until one gives an accepted result. execute
 * copies the container's host list and picks one entry at a time with HostSelector. It turns each
 * entry into a URL and Host pair through buildHostPair and passes each result through the
 * request's onResult and validator. When no entry is accepted, it falls back to the container's
 * resolved domain. requestDns builds the URL and headers, and sendRequest lets an optional
 * interceptor answer before the shared RequestHandler does. Exceptions while sending or parsing
 * become unsuccessful LookupResult values instead of escaping.
 */
package app.httpdns.server

import app.common.KeyValueService
import app.common.Logger
import app.common.RequestHandler
import app.common.url.UrlBuilder
import app.common.util.HostSelector
import app.httpdns.AppEnvironment
import app.interceptor.RequestInterceptor
import app.network.http.HttpRequest
import app.network.http.HttpResponse
import com.heytap.nearx.taphttp.core.HeyCenter

/**
 * DnsServer client
 *
 */
class DnsServerClient {

    private val environment: AppEnvironment
    /**
     * May be null; every log call is then skipped through the safe call.
     */
    private val logger: Logger?
    private val interceptor: RequestInterceptor?
    private val hostContainer: ServerHostContainer

    constructor(
        environment: AppEnvironment,
        logger: Logger?,
        interceptor: RequestInterceptor?,
        hostContainer: ServerHostContainer
    ) {
        this.environment = environment
        this.logger = logger
        this.interceptor = interceptor
        this.hostContainer = hostContainer
    }

    companion object {
        private const val TAG = "DnsServerHost.Client"

        /**
         * buildHostPair compares an entry's scheme with this to choose port 443 rather than 80.
         */
        const val DEFAULT_HTTPS_SCHEME = "https"

        // Connection/read/write timeouts, in milliseconds
        const val CONN_TIMEOUT_FRONT: Int = 2000
        const val READ_TIMEOUT_FRONT: Int = 2000
        const val WRITE_TIMEOUT_FRONT: Int = 2000
    }

    /**
     * Send requests to DnsServer
     *
     * @param serverHost  serverHost requestAddress
     * @param hostHeader  value for the Host header, if any
     * @param lookup      lookup
     * @return result
     */
    fun <RESULT> requestDns(
        serverHost: String,
        hostHeader: String?,
        lookup: LookupRequest<RESULT>
    ): LookupResult {
        val uri = serverHost + lookup.path()
        val builder = UrlBuilder.parse(uri)
        for ((key, value) in lookup.queryParams()) {
            builder.addParam(key, value)
        }

        val url = builder.build()
        val reqBuilder = HttpRequest.Builder()
        reqBuilder.url(url)

        // Null or empty where the URL host is already the name (the domain fallback in execute, a
        // domain server host), so no Host override is sent.
        if (!hostHeader.isNullOrEmpty()) {
            // For an IP entry this is the address buildHostPair parsed from the entry's preset
            // host, so the request reaches the IP but carries that value as Host.
            reqBuilder.header("Host", hostHeader)
        }

        // Each request uses a new connection
        reqBuilder.header("Connection", "Close")
        // A fixed header name and value from HostConfig, sent on every lookup.
        reqBuilder.header(HostConfig.header.name(), HostConfig.header.value())
        // A missing KeyValueService makes the !! throw here, before the try block, so that
        // exception reaches the caller rather than becoming a failed LookupResult.
        reqBuilder.header(
            "Package-Name",
            HeyCenter.getService(KeyValueService::class.java)!!.packageName()
        )

        // Add custom headers
        for ((key, value) in lookup.headers()) {
            reqBuilder.header(key, value)
        }

        reqBuilder.timeouts(
            CONN_TIMEOUT_FRONT,
            READ_TIMEOUT_FRONT,
            WRITE_TIMEOUT_FRONT
        )

        // The URL is built a second time just for the log text.
        logger?.log(
            TAG,
            "request dns server: ${builder.build()} ,header:${
                reqBuilder.headers()
            }, hostInHeader:$hostHeader, fast:true"
        )
        // Any exception becomes LookupResult(false, null, message), which lets execute move on to
        // the next host.
        return try {
            val response = sendRequest(reqBuilder.build())
            LookupResult.parse(TAG, url, response, lookup.recordType(), environment, logger)
        } catch (e: Exception) {
            logger?.log(TAG, "dns server failed $e")
            LookupResult(false, null, e.toString())
        }
    }

    /**
     * The interceptor receives the request, the method "GET" and a lambda that performs the real
     * request; a non-null response from it is returned as is, and a null one sends the request
     * straight to the handler.
     */
    fun sendRequest(request: HttpRequest): HttpResponse? {
        val requestHandler = HeyCenter.getService(RequestHandler::class.java) as RequestHandler
        if (interceptor != null) {
            val response =
                interceptor.intercept(request, "GET") { requestHandler.doRequest(request) }
            if (response != null) {
                return response
            }
        }
        return requestHandler.doRequest(request)
    }

    fun <RESULT> execute(request: LookupRequest<RESULT>): RESULT? {
        var result: LookupResult? = null
        // A mutable copy, so removing tried entries leaves the container's own list unchanged.
        val serverHosts = hostContainer.getServerHosts().toMutableList()
        if (!serverHosts.isNullOrEmpty()) {
            while (serverHosts.size > 0) {
                val hostInfo = HostSelector.pick(serverHosts)!!

                // Each pass removes one entry, so the loop ends: three hosts mean at most three
                // requests before the domain fallback.
                serverHosts.remove(hostInfo)
                val hostResult = hostContainer.buildHostPair(hostInfo)
                // Entries with an empty host give null and are skipped without a request.
                if (hostResult != null) {
                    result = requestDns(hostResult.first, hostResult.second, request)
                    val callback = request.onResult()
                    val value = callback?.invoke(result)
                    // Only a value the validator accepts ends the search; otherwise the next entry
                    // is tried.
                    if (request.validator()!!(value)) {
                        return value
                    }
                }
            }
        }
        // default domain
        val serverHost = hostContainer.resolveHost()
        if (serverHost.isNotEmpty()) {
            logger?.log(TAG, "get $serverHost ip info is null and retry use domain ")
            result = requestDns(serverHost, null, request)
        }

        // If resolveHost was empty, onResult gets the last host's result, or null when no host was
        // tried.
        return request.onResult()?.invoke(result)
    }
}

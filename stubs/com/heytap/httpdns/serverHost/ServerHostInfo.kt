// Stand-in for the network SDK's server host record (outside code, not served).
package com.heytap.httpdns.serverHost

/** One HTTP-DNS server: its IP or domain, the preset domain it serves, its scheme and port. */
class ServerHostInfo(val host: String, val presetHost: String, val scheme: String = "https", var port: Int = 0) {
    override fun toString() = "ServerHostInfo($scheme://$host:$port for $presetHost)"
}

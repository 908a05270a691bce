// Stand-in for the network SDK's helpers (outside code, not served): request flags and the default
// host parser.
package com.heytap.nearx.tap

import app.common.DnsParser
import app.common.HostAddress
import com.heytap.nearx.okhttp3.Request
import java.net.URI

object RequestFlags {
    @JvmStatic
    fun isFromCache(request: Request) = request.fromCache
}

/** Parses "host", "host:port", "[v6]:port" or a URL. */
class DefaultDnsParser : DnsParser {
    override fun parse(host: String): HostAddress? {
        if (host.isBlank()) return null
        val uri = URI(if (host.contains("://")) host else "//$host")
        return HostAddress(uri.host?.removeSurrounding("[", "]") ?: host, maxOf(uri.port, 0))
    }
}

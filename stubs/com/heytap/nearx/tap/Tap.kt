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

/** A product's trace records, kept as "METHOD url code ms". */
class AppTrace(val productId: String) {
    val records = java.util.concurrent.CopyOnWriteArrayList<String>()

    fun record(method: String, url: String, code: Int, millis: Long) {
        records.add("$method $url $code ${millis}ms")
    }
}

object AppTraceFactory {
    @JvmStatic
    fun create(productId: String, logger: app.common.Logger) = AppTrace(productId)
}

/** The config services a cloud config may declare. */
class BaseConfigService

class CommonConfigService

/** QUIC support: present when the client may use QUIC. */
class QuicSupport

object Version {
    @JvmStatic
    fun userAgent() = "HeyTapNet/1.0 (Android ${android.os.Build.VERSION.RELEASE})"
}

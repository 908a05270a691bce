package app.common

/** The app's key-value store, and who the app is. */
interface KeyValueService {
    fun packageName(): String
}

/** Splits a host given as "host", "host:port" or a URL into its address and port (0 when none). */
interface DnsParser {
    fun parse(host: String): HostAddress?
}

class HostAddress(private val address: String, private val port: Int) {
    fun address() = address

    fun port() = port
}

/** Hears how the connections made with looked-up addresses went. */
interface DnsReporter {
    fun report(url: String, ip: String, dnsType: Int, success: Boolean, code: Int, message: String)
}

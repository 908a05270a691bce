package app.common.dns

/** How an address was found: the system resolver, or the HTTP-DNS server. */
enum class DnsType(private val value: Int) {
    TYPE_LOCAL(0), TYPE_HTTP(1);

    fun value() = value
}

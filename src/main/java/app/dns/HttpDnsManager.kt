/*
 * Connects the network centre to an HTTP-DNS server. When the config is enabled, a lookup provider
 * answers only the configured hosts, from unexpired database rows. A miss queues fetch on the
 * executor and leaves that lookup unanswered. fetch asks the server for A records and stores them
 * with their TTL, and prefetch does this for every configured host. report drops an HTTP-DNS
 * address whose connection failed.
 */
package app.dns

import android.content.SharedPreferences
import app.common.DnsReporter
import app.common.dns.DnsType
import app.httpdns.AppEnvironment
import app.httpdns.server.DnsServerClient
import app.httpdns.server.HostConfig
import app.httpdns.server.LookupRequest
import app.httpdns.server.LookupResult
import app.httpdns.server.ServerHostContainer
import app.httpdns.server.ServerHostManager
import app.trace.TraceHelper
import com.heytap.httpdns.serverHost.ServerHostInfo
import com.heytap.nearx.okhttp.extension.ExtDnsConfig
import com.heytap.nearx.okhttp.extension.HttpDnsConfig
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.core.IpInfo
import java.net.InetAddress
import java.util.concurrent.Executor

/**
 * The centre's HTTP-DNS: it asks the HTTP-DNS server for the configured hosts, keeps the answers in
 * the database, answers the centre's lookups from them, and drops an address that failed.
 */
class HttpDnsManager(
    private val center: HeyCenter,
    private val env: AppEnvironment,
    private val httpDnsConf: HttpDnsConfig,
    private val extConfig: ExtDnsConfig,
    private val dnsDatabase: DnsDatabase,
    private val prefs: SharedPreferences,
    traceHelper: TraceHelper?,
    private val executor: Executor
) : DnsReporter {

    private val client = DnsServerClient(
        env, center.logger, traceHelper,
        ServerHostContainer.create(env, ServerHostManager(httpDnsConf.serverIps.map {
            // Each server IP is paired with this environment's preset host. The scheme is "https"
            // when that host starts with https, otherwise "http".
            ServerHostInfo(it, HostConfig.defaults.presetHost(env), if (HostConfig.defaults.presetHost(env).startsWith("https")) "https" else "http")
        }))
    )

    init {
        // Registered only when enabled at construction; enabling the config later adds no
        // provider.
        if (httpDnsConf.isEnabled()) center.addLookupProvider { host, _ -> lookup(host) }
    }

    private fun lookup(host: String): List<IpInfo>? {
        if (host !in httpDnsConf.hosts) return null
        val ips = dnsDatabase.query(host)
        if (ips.isEmpty()) {
            executor.execute { fetch(host) }
            return null
        }
        // The stored values are address literals, for which InetAddress.getByName only checks
        // validity and does no name lookup.
        return listOf(IpInfo(host, DnsType.TYPE_HTTP.value(), ips.map { InetAddress.getByName(it) }))
    }

    fun fetch(host: String): Boolean {
        val request = LookupRequest<LookupResult>("/d").param("dn", host).param("type", "A")
            .onResult { it }.validator { it?.success == true }
        val result = client.execute(request)
        // A null result or a failed validation returns false and keeps the stored rows as they
        // were.
        if (result?.success != true) return false
        dnsDatabase.save(host, result.ips.orEmpty(), result.ttl)
        return true
    }

    /** Asks for every configured host, when HTTP-DNS is on. */
    fun prefetch() {
        if (!httpDnsConf.isEnabled()) return
        // Hosts are fetched one after another on the calling thread, and fetched counts only the
        // successes.
        val fetched = httpDnsConf.hosts.count { fetch(it) }
        // The time is stored even when no host succeeded.
        prefs.edit().putLong("dns_prefetch_time", System.currentTimeMillis()).apply()
        center.logger.info("HttpDnsManager", "prefetched $fetched of ${httpDnsConf.hosts.size} hosts (ext dns ${extConfig.isEnabled()})")
    }

    override fun report(url: String, ip: String, dnsType: Int, success: Boolean, code: Int, message: String) {
        // Only a failed connection with an HTTP-DNS address removes that address, from the rows of
        // the URL's host part, so later lookups no longer return it.
        if (!success && dnsType == DnsType.TYPE_HTTP.value()) {
            dnsDatabase.delete(java.net.URL(url).host, ip)
            center.logger.warn("HttpDnsManager", "dropped $ip of $url: $code $message")
        }
    }
}

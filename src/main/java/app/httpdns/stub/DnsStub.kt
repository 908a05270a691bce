/*
 * Resolves host names for HTTP calls through a HeyCenter when one is given, and through the
 * wrapped system resolver when the center is null. A caller sets per-request state with prepare,
 * which covers port, URL and cache flag. lookup passes that state to the center and keeps the DNS
 * type of the first answer. reset puts the defaults back. reportDns sends a route's outcome to the
 * DnsReporter component held by the center.
 */
package app.httpdns.stub

import app.common.DnsReporter
import app.common.dns.DnsType
import app.common.util.DefaultValues
import app.dns.DnsResult
import com.heytap.nearx.okhttp3.Dns
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Route
import com.heytap.nearx.tap.RequestFlags
import com.heytap.nearx.taphttp.core.HeyCenter
import java.net.InetAddress

internal class DnsStub(private val center: HeyCenter?, val systemDns: Dns) : Dns {


    var port = 80

    var dnsType = DnsType.TYPE_LOCAL.value()
        private set

    var fromCache = false

    var url = ""

    /**
     * A null request keeps the previous url and fromCache values, while port and dnsType are set
     * every time.
     */
    fun prepare(port: Int, request: Request?) {
        this.port = port

        this.dnsType = DnsType.TYPE_LOCAL.value()
        request?.let {
            this.url = it.url.toString()
            this.fromCache = RequestFlags.isFromCache(it)
        }
    }

    /**
     * An unresolved socket address is reported with an empty IP. Nothing is reported when there is
     * no center or getComponent yields null.
     */
    fun reportDns(route: Route, result: DnsResult) {
        val originUrl = route.address().url().toString()
        val ip = route.socketAddress().address?.hostAddress ?: ""
        val dnsType = route.dnsType
        val dnsReporter = center?.getComponent(DnsReporter::class.java)
        dnsReporter?.report(
            originUrl, ip, dnsType, result.success(), result.code(), DefaultValues.orDefault(result.message())
        )
    }

    override fun lookup(hostname: String): List<InetAddress> {
        val center = center
        if (center == null) {
            return systemDns.lookup(hostname)
        }
        val ipInfoList = center.lookup(hostname, port, fromCache, url, HostLookupCallback(this, hostname))
        // An empty or null answer gives an empty list, and the lookup does not fall back to
        // systemDns.
        if (ipInfoList.isNullOrEmpty()) {
            center.logger.error("DnsStub", "hey dns lookup is empty")
            return ArrayList()
        }

        val ipInfo = ipInfoList.firstOrNull()
        this.dnsType = ipInfo?.dnsType ?: DnsType.TYPE_LOCAL.value()

        // Entries whose address list is null are skipped. For example, entries holding two
        // addresses and null give a list of two.
        return ArrayList<InetAddress>().apply {
            for (item in ipInfoList) {
                item.inetAddressList?.forEach {
                    this.add(it)
                }
            }
        }
    }

    fun reset() {
        this.dnsType = DnsType.TYPE_LOCAL.value()
        port = 80
        fromCache = false
        url = ""
    }

    companion object {
        @JvmStatic
        fun wrap(dns:Dns, center: HeyCenter?):Dns {
            // Wrapping an existing stub builds a new one on its systemDns, so repeated wraps never
            // nest stubs.
            return if(dns is DnsStub){
                DnsStub(center, dns.systemDns)
            } else {
                DnsStub(center, dns)
            }
        }
    }
}

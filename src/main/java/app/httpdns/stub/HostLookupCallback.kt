/*
 * Answers with one local-type IpInfo holding the addresses the stub's systemDns returns for the
 * hostname. An UnknownHostException gives an empty list; other exceptions propagate.
 */
package app.httpdns.stub

import app.common.dns.DnsType
import com.heytap.nearx.taphttp.core.IpInfo
import com.heytap.nearx.taphttp.core.LookupCallback
import java.net.UnknownHostException

/** What the centre asks when it has no address of its own: the stub's system resolver. */
internal class HostLookupCallback(private val dnsStub: DnsStub, private val hostname: String) : LookupCallback {
    override fun lookup(): List<IpInfo> = try {
        listOf(IpInfo(hostname, DnsType.TYPE_LOCAL.value(), dnsStub.systemDns.lookup(hostname)))
    } catch (e: UnknownHostException) {
        emptyList()
    }
}

/*
 * Checks the HTTP-DNS client, its server-host container, the DNS wrapper and the event-listener
 * wrapper under Robolectric, against the shared DNS server. Before each test, global services are
 * registered on HeyCenter, among them a request handler that records every request in sent before
 * sending it, so tests can assert on URLs and headers. lookup builds a type-A query whose result
 * is the IP list; client wraps the given hosts in a DnsServerClient for the release environment.
 */
package app.httpdns

import app.common.DnsParser
import app.common.DnsReporter
import app.common.KeyValueService
import app.common.Logger
import app.common.RequestHandler
import app.common.dns.DnsType
import app.common.store.AppStorage
import app.dalnolia.TestServers
import app.dns.ApiEnv
import app.dns.DnsResult
import app.httpdns.server.DnsServerClient
import app.httpdns.server.HostConfig
import app.httpdns.server.LookupRequest
import app.httpdns.server.ServerHostContainer
import app.httpdns.server.ServerHostManager
import app.httpdns.stub.DnsStub
import app.httpdns.stub.HeyEventListenerFactory
import app.network.http.HttpRequest
import app.network.http.HttpResponse
import com.heytap.httpdns.serverHost.ServerHostInfo
import com.heytap.nearx.okhttp3.Address
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Dns
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Route
import com.heytap.nearx.tap.DefaultDnsParser
import com.heytap.nearx.tap.DefaultRequestHandler
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.core.IpInfo
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class HttpDnsTest {
    private val server = TestServers.dns
    private val context = RuntimeEnvironment.getApplication()
    private val sent = CopyOnWriteArrayList<HttpRequest>()
    private val release = AppEnvironment(ApiEnv.RELEASE, "CN")
    /**
     * The preset host for the release environment, which the ServerHostInfo entries below take as
     * their domain.
     */
    private val preset = HostConfig.defaults.presetHost(release)

    @Before
    fun services() {
        HeyCenter.addService(KeyValueService::class.java, AppStorage(context, Logger()))
        HeyCenter.addService(DnsParser::class.java, DefaultDnsParser())
        HeyCenter.addService(RequestHandler::class.java, object : RequestHandler {
            // The request is recorded first, so even a failed request appears in sent.
            override fun doRequest(request: HttpRequest): HttpResponse? = DefaultRequestHandler().doRequest(request.also { sent.add(it) })
        })
    }

    private fun lookup(name: String) = LookupRequest<List<String>>("/d").param("dn", name).param("type", "A")
        .onResult { it?.ips }.validator { !it.isNullOrEmpty() }

    private fun client(vararg hosts: ServerHostInfo) =
        DnsServerClient(release, Logger(), null, ServerHostContainer.create(release, ServerHostManager(hosts.toList())))

    @Test
    fun executeTriesEachHostOnceThenTheDomain() {
        val good = ServerHostInfo("127.0.0.1", preset, "http")
        val refused = ServerHostInfo("127.0.0.2", preset, "http")
        // The refused address comes first and fails; the good one then answers, so its IPs are the
        // result.
        assertEquals(listOf("127.0.0.1"), client(refused, good).execute(lookup("game.localhost")))
        // Picks the single request made to the good address; the refused one is in sent as well.
        val request = sent.single { it.url.startsWith("http://127.0.0.1:${server.port()}/d?") }
        assertEquals("http://127.0.0.1:${server.port()}/d?dn=game.localhost&type=A", request.url)
        // For an IP host, the domain goes in the Host header, so the server sees the domain's host
        // name.
        assertEquals("dns.localhost", request.headers["Host"])
        assertEquals("Close", request.headers["Connection"])
        assertEquals("android", request.headers[HostConfig.header.name()])
        assertEquals(context.packageName, request.headers["Package-Name"])

        sent.clear()
        // The server has no IPs for nowhere.localhost, so the IP host fails the validator and the
        // client tries the preset domain: two requests, then null.
        assertNull(client(good).execute(lookup("nowhere.localhost")))
        assertEquals(2, sent.size)
        assertEquals("$preset/d?dn=nowhere.localhost&type=A", sent[1].url)
        // A request made to the domain itself carries no Host header.
        assertFalse(sent[1].headers.containsKey("Host"))
        // With no hosts and an unreachable address, requestDns reports failure instead of
        // throwing.
        assertFalse(client().requestDns("http://127.0.0.2:1", null, lookup("x")).success)

        sent.clear()
        client(ServerHostInfo("dns.localhost", preset, "http")).execute(lookup("game.localhost"))
        // A host given as a name, not an IP, also gets no Host header.
        assertFalse(sent[0].headers.containsKey("Host"))
    }

    @Test
    fun containerBuildsHostPairsAndResolvesFallbackHost() {
        // Without a manager, or with an empty one, the container has no hosts.
        assertTrue(ServerHostContainer.create(release).getServerHosts().isEmpty())
        assertTrue(ServerHostContainer.create(release, ServerHostManager(emptyList())).getServerHosts().isEmpty())
        val container = ServerHostContainer.create(release)
        // The domain's own port beats the host's 9, and the domain's host name becomes the second
        // element.
        assertEquals(Pair("http://127.0.0.1:${server.port()}", "dns.localhost"), container.buildHostPair(ServerHostInfo("127.0.0.1", preset, "http", 9)))
        // Worked cases for the URL: https defaults to 443, http to 80, and an explicit 8443
        // applies when the domain has no port.
        assertEquals("https://10.0.0.1:443", container.buildHostPair(ServerHostInfo("10.0.0.1", "https://dns.localhost"))!!.first)
        assertEquals("http://10.0.0.1:80", container.buildHostPair(ServerHostInfo("10.0.0.1", "dns.localhost", "http"))!!.first)
        assertEquals("https://10.0.0.1:8443", container.buildHostPair(ServerHostInfo("10.0.0.1", "dns.localhost", port = 8443))!!.first)
        // A host that is a name gives its URL with an empty second element, so no Host header is
        // set.
        assertEquals(Pair("https://dns.localhost", ""), container.buildHostPair(ServerHostInfo("dns.localhost", preset)))
        assertNull(container.buildHostPair(null))
        // resolveHost gives the release host for release and the test host for test.
        assertEquals(HostConfig.defaults.releaseHost, container.resolveHost())
        val test = AppEnvironment(ApiEnv.TEST, "CN")
        assertEquals(HostConfig.defaults.testHost, ServerHostContainer.create(test).resolveHost())
    }

    @Test
    fun dnsStubUsesCentreInOrderAndReports() {
        val system = Dns.SYSTEM
        // With no centre, the wrapper resolves through system DNS alone.
        assertEquals(listOf(InetAddress.getByName("127.0.0.1")), DnsStub.wrap(system, null).lookup("localhost"))
        val center = HeyCenter(context, Logger())
        val a = InetAddress.getByName("10.0.0.1")
        val b = InetAddress.getByName("10.0.0.2")
        center.addLookupProvider { host, _ ->
            if (host == "game.localhost") listOf(IpInfo(host, DnsType.TYPE_HTTP.value(), listOf(a)), IpInfo(host, 0, listOf(b))) else null
        }
        // Wrapping a wrapper reuses the inner system DNS, so systemDns is never another DnsStub.
        val stub = DnsStub.wrap(DnsStub.wrap(system, null), center) as DnsStub
        assertSame(system, stub.systemDns)
        // Addresses from all returned IpInfo entries come back in order, and dnsType is taken from
        // the first entry.
        assertEquals(listOf(a, b), stub.lookup("game.localhost"))
        assertEquals(DnsType.TYPE_HTTP.value(), stub.dnsType)
        // A host that neither the provider nor the system resolves gives an empty list.
        assertEquals(emptyList<InetAddress>(), stub.lookup("nowhere.localhost"))
        assertEquals(listOf(InetAddress.getByName("127.0.0.1")), stub.lookup("localhost"))

        // A request served from cache marks the lookup as local.
        stub.prepare(443, Request(URL("https://game.localhost/a"), fromCache = true))
        assertEquals(DnsType.TYPE_LOCAL.value(), stub.dnsType)
        // A null request changes only the port; url and fromCache keep their earlier values.
        stub.prepare(8080, null)
        assertEquals(Triple(8080, "https://game.localhost/a", true), Triple(stub.port, stub.url, stub.fromCache))
        stub.reset()
        // reset restores port 80, an empty url and false.
        assertEquals(Triple(80, "", false), Triple(stub.port, stub.url, stub.fromCache))

        val reports = CopyOnWriteArrayList<String>()
        val route = Route(Address(URL("https://game.localhost/")), InetSocketAddress(a, 443), DnsType.TYPE_HTTP.value())
        // No DnsReporter is registered yet, so this report reaches nothing; only the later one is
        // heard.
        stub.reportDns(route, DnsResult(true, 200, null))
        center.regComponent(DnsReporter::class.java, object : DnsReporter {
            override fun report(url: String, ip: String, dnsType: Int, success: Boolean, code: Int, message: String) {
                reports.add("$url $ip $dnsType $success $code '$message'")
            }
        })
        stub.reportDns(route, DnsResult(false, 502, null))
        // A null message is reported as an empty string.
        assertEquals(listOf("https://game.localhost/ 10.0.0.1 1 false 502 ''"), reports)
    }

    @Test
    fun eventListenerFactoryWrapsOnceAndFeedsStats() {
        val heard = CopyOnWriteArrayList<String>()
        val delegate = EventListener.Factory { object : EventListener() {
            override fun callStart(call: Call) { heard.add("delegate start") }
        } }
        val old = HeyCenter(context, Logger())
        val center = HeyCenter(context, Logger())
        val helper = HttpStatHelper(center, HttpStatConfig(true), context.getSharedPreferences("stat", 0))
        center.regComponent(HttpStatHelper::class.java, helper)
        // Wrapping twice keeps the original delegate and takes the outer centre.
        val factory = HeyEventListenerFactory.wrap(HeyEventListenerFactory.wrap(delegate, old), center) as HeyEventListenerFactory
        assertSame(delegate, factory.delegate)
        assertSame(center, factory.center)
        val call = Call(Request(URL("https://game.localhost/")))
        // The listener forwards callStart both to the delegate and to the stat helper.
        factory.create(call).callStart(call)
        // With no centre, the wrapper forwards only to the delegate, so the helper hears a single
        // callStart.
        HeyEventListenerFactory.wrap(delegate, null).create(call).callStart(call)
        assertEquals(listOf("delegate start", "delegate start"), heard)
        // Stats are recorded off this thread, so the test waits before reading them.
        Thread.sleep(200)
        assertEquals(listOf("callStart https://game.localhost/"), helper.events)
    }
}

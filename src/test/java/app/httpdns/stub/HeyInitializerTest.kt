/*
 * Checks how HeyInitializer sets up an OkHttpClient builder and a centre from a HeyConfig under
 * Robolectric, against the shared config and DNS servers. The config's flags decide which global
 * services and centre components exist, and which request-handler feature is chosen. Background
 * work runs on a single-thread pool, so submitting an empty task and waiting on it ensures every
 * earlier task has finished.
 */
package app.httpdns.stub

import app.common.DnsParser
import app.common.DnsReporter
import app.common.IdService
import app.common.KeyValueService
import app.common.Logger
import app.common.RequestHandler
import app.common.UserAgentHelper
import app.common.dns.DnsType
import app.common.store.AppStorage
import app.dalnolia.TestServers
import app.dns.ApiEnv
import app.dns.DnsResult
import app.dns.HttpDnsManager
import app.ipv6.service.Ipv6Service
import com.heytap.nearx.okhttp.extension.AppTraceConfig
import com.heytap.nearx.okhttp.extension.ExtDnsConfig
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.extension.HttpDnsConfig
import com.heytap.nearx.okhttp.extension.IPv6Config
import com.heytap.nearx.okhttp.trace.AppTraceInterceptor
import com.heytap.nearx.okhttp.trace.TraceService
import com.heytap.nearx.okhttp3.Address
import com.heytap.nearx.okhttp3.Dns
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Route
import com.heytap.nearx.tap.BaseConfigService
import com.heytap.nearx.tap.CommonConfigService
import com.heytap.nearx.tap.DefaultDnsParser
import com.heytap.nearx.tap.DefaultRequestHandler
import com.heytap.nearx.tap.QuicSupport
import com.heytap.nearx.tap.Version
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class HeyInitializerTest {
    private val configServer = TestServers.config
    private val dnsServer = TestServers.dns
    private val context = RuntimeEnvironment.getApplication()
    /**
     * One thread, so its tasks run one at a time, in the order they were submitted.
     */
    private val pool = Executors.newSingleThreadExecutor()

    /**
     * Polls up to 500 times at 10 ms intervals, then asserts once more so that a timeout fails the
     * test.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(500) { if (!condition()) Thread.sleep(10) }
        assertTrue(condition())
    }

    @Test
    fun initializeRegistersWhatTheConfigTurnsOn() {
        val builder = OkHttpClient.Builder()
        // A null config gives no centre.
        assertNull(HeyInitializer.initialize(builder, null))
        // A config with no context is refused.
        assertThrows(IllegalArgumentException::class.java) { HeyInitializer.initialize(builder, HeyConfig()) }

        // Even a plain config registers the parser, request handler and storage as global services
        // and gives the centre an id service.
        val plain = HeyInitializer.initialize(builder, HeyConfig(context, threadPool = pool))!!
        assertTrue(HeyCenter.getService(DnsParser::class.java) is DefaultDnsParser)
        assertTrue(HeyCenter.getService(RequestHandler::class.java) is DefaultRequestHandler)
        assertTrue(HeyCenter.getService(KeyValueService::class.java) is AppStorage)
        assertNotNull(plain.getComponent(IdService::class.java))
        // Statistics, DNS reporting and QUIC stay off unless the config turns them on.
        assertNull(plain.getComponent(HttpStatHelper::class.java))
        assertNull(plain.getComponent(DnsReporter::class.java))
        assertNull(plain.getComponent(QuicSupport::class.java))
        assertEquals(Version.userAgent(), UserAgentHelper.getUserAgent(plain))

        val full = HeyConfig(context, threadPool = pool, statConfig = HttpStatConfig(true), httpDnsConfig = HttpDnsConfig(true),
            enableQuic = true, appTraceConfig = AppTraceConfig(true), defUserAgent = "Game/1")
        // Initializing twice with the same builder adds the trace interceptor only once.
        HeyInitializer.initialize(builder, full)
        val center = HeyInitializer.initialize(builder, full)!!
        assertNotNull(center.getComponent(HttpStatHelper::class.java))
        // With HTTP-DNS on, the DNS reporter is the HttpDnsManager.
        assertTrue(center.getComponent(DnsReporter::class.java) is HttpDnsManager)
        assertNotNull(center.getComponent(QuicSupport::class.java))
        assertEquals("Game/1", UserAgentHelper.getUserAgent(center))
        assertEquals(1, builder.interceptors().count { it is AppTraceInterceptor })
        // External DNS on its own also provides a DNS reporter.
        val ext = HeyInitializer.initialize(builder, HeyConfig(context, threadPool = pool, extDnsConf = ExtDnsConfig(true)))!!
        assertNotNull(ext.getComponent(DnsReporter::class.java))
        // Lets background tasks finish before the test ends.
        pool.submit {}.get()
    }

    @Test
    fun centreLooksUpThroughHttpDnsAfterPrefetch() {
        // The DNS server will answer game.localhost with this single address.
        dnsServer.table["game.localhost"] = listOf("10.1.2.3")
        val config = HeyConfig(context, appId = "game", threadPool = pool, httpDnsConfig = HttpDnsConfig(true, hosts = listOf("game.localhost")))
        val center = HeyInitializer.initialize(OkHttpClient.Builder(), config)!!
        // The prefetch of the configured hosts runs on the pool; waiting for it lets the lookup
        // below use HTTP-DNS data.
        pool.submit {}.get()
        val dns = DnsStub.wrap(Dns.SYSTEM, center) as DnsStub
        val httpAddress = InetAddress.getByName("10.1.2.3")
        assertEquals(listOf(httpAddress), dns.lookup("game.localhost"))
        assertEquals(DnsType.TYPE_HTTP.value(), dns.dnsType)
        // A host not in the HTTP-DNS list resolves locally.
        assertEquals(listOf(InetAddress.getByName("127.0.0.1")), dns.lookup("localhost"))
        assertEquals(DnsType.TYPE_LOCAL.value(), dns.dnsType)

        val route = Route(Address(URL("https://game.localhost/")), InetSocketAddress(httpAddress, 443), DnsType.TYPE_HTTP.value())
        // A failed connection report drops the HTTP-DNS answer, so the next lookup falls back to
        // the local one.
        dns.reportDns(route, DnsResult(false, -1, "refused"))
        assertEquals(listOf(InetAddress.getByName("127.0.0.1")), dns.lookup("game.localhost"))
        // A refresh runs on the pool, and once it ends the HTTP-DNS address is back.
        pool.submit {}.get()
        assertEquals(listOf(httpAddress), dns.lookup("game.localhost"))
    }

    @Test
    fun buildRequestHandlerChoosesFeaturesAndHooksTheCentre() {
        HeyCenter.addService(RequestHandler::class.java, DefaultRequestHandler())
        val center = HeyCenter(context, Logger())
        // With no feature turned on, there is no handler and the centre gets no header hooks.
        assertNull(HeyInitializer.buildRequestHandler(center, HeyConfig(context)))
        assertTrue(center.responseHeaderInterceptors.isEmpty() && center.requestHeaderHandles.isEmpty())

        val asked = configServer.requests.get()
        // IPv6 and trace together give one combined feature.
        val both = HeyInitializer.buildRequestHandler(center, HeyConfig(context, cloudProductId = "game",
            iPv6Config = IPv6Config(true), appTraceConfig = AppTraceConfig(true)))!!
        assertTrue(both.features.keys.single() is Ipv6TraceFeature)
        // The four services must come in this order.
        assertEquals(listOf(Ipv6Service::class.java, TraceService::class.java, CommonConfigService::class.java, BaseConfigService::class.java),
            both.features.values.single())
        assertFalse(both.debuggable)
        // Building a handler with a cloud product id sends a request to the config server.
        waitFor { configServer.requests.get() > asked }
        // The request hook adds the product header to each request.
        assertEquals(mapOf("Config-Product" to "game"), center.requestHeaderHandles.single().headers("https://game.localhost/"))
        val before = configServer.requests.get()
        // A response header naming the product triggers another config-server request.
        center.responseHeaderInterceptors.single().onResponseHeaders("https://game.localhost/", mapOf("Config-Update" to "game"))
        waitFor { configServer.requests.get() > before }

        fun feature(config: HeyConfig) = HeyInitializer.buildRequestHandler(HeyCenter(context, Logger()), config)!!.features.keys.single()
        assertTrue(feature(HeyConfig(context, cloudProductId = "game", iPv6Config = IPv6Config(true))) is Ipv6Feature)
        assertTrue(feature(HeyConfig(context, cloudProductId = "game", appTraceConfig = AppTraceConfig(true))) is AppTraceFeature)
        // The test environment gives the default feature and makes the handler debuggable.
        val test = HeyInitializer.buildRequestHandler(center, HeyConfig(context, cloudProductId = "game", apiEnv = ApiEnv.TEST))!!
        assertEquals(DefaultFeature::class.java, test.features.keys.single().javaClass)
        assertTrue(test.debuggable)
    }
}

/*
 * Checks how the config factory picks its update host by country and fetches updates from the
 * shared config server, under Robolectric. A logger hook copies every message into logs, and
 * several tests assert on log lines instead of return values. The server's request counter is
 * shared with other tests, so each count is read before an action and compared after it.
 */
package app.dalnolia

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import app.cloud.config.Environment
import app.common.LogLevel
import app.common.Logger
import app.dalnolia.data.ConfigData
import app.httpdns.stub.RequestHandlerAdapter
import com.heytap.nearx.tap.DefaultRequestHandler
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ConfigUpdateTest {
    private val server = TestServers.config
    private val context = RuntimeEnvironment.getApplication()
    private val logs = CopyOnWriteArrayList<String>()
    /**
     * Keeps every message at debug level or above, in order; the copy-on-write list can be read
     * while other threads add to it.
     */
    private val logger = Logger(LogLevel.LEVEL_DEBUG).apply { addHook { _, _, message -> logs.add(message) } }

    /**
     * Each factory gets a new UpdateChecker and a real request handler, so update checks reach the
     * test server.
     */
    private fun factory(country: String?) = ConfigFactory(context, logger).apply {
        countryCode = country
        updateTask = UpdateChecker()
        requestClient = RequestHandlerAdapter(DefaultRequestHandler())
    }

    private fun waitFor(condition: () -> Boolean) {
        // Polls up to 500 times at 10 ms intervals, about 5 seconds in all, then asserts once more
        // so that a timeout fails the test.
        repeat(500) { if (!condition()) Thread.sleep(10) }
        assertTrue(condition())
    }

    @Test
    fun hostFollowsCountryFallsBackAndIsCached() {
        val host = DynamicAreaHost()
        // Before initialize, the host is empty.
        assertEquals("", host.host)
        val factory = factory("CN")
        host.initialize(factory)
        assertEquals("https://cn.config.localhost", host.host)
        factory.countryCode = "OC"
        // OC leaves the earlier CN host in place.
        assertEquals("https://cn.config.localhost", host.host)
        factory.countryCode = "ID"
        assertEquals("https://config-id.localhost", host.host)
        // Counts the lookup log lines so far; reading the host again for ID must add none, which
        // shows the result is cached.
        val lookups = logs.count { it.contains("根据国家") }
        assertEquals("https://config-id.localhost", host.host)
        assertEquals(lookups, logs.count { it.contains("根据国家") })
        factory.countryCode = "BR"
        // BR falls to the server URL, and the two reads after the switch add exactly two lookup
        // lines.
        assertEquals(server.url(), host.host)
        assertEquals(server.url(), host.host)
        assertEquals(lookups + 2, logs.count { it.contains("根据国家") })
    }

    @Test
    fun initializeLoadsHardcodeConfigAndUrlFollowsHost() {
        val checker = UpdateChecker()
        assertEquals("", checker.url())
        val factory = factory("BR")
        checker.initialize(factory)
        // initialize loads the hardcoded config, which holds two entities for config.localhost.
        assertEquals(2, factory.entities("config.localhost").size)
        val item = factory.create(ConfigItem::class.java, "config.localhost", 1)
        assertEquals("http://localhost:8080", item.query("SEA")!!.host)
        // The check-update URL is the host chosen for BR plus the fixed path.
        assertEquals(server.url() + "/v2/checkUpdate", checker.url())
    }

    @Test
    fun applyConfigTakesConfigHostOrRetriesOnceOnNetworkChange() {
        val factory = factory("CN").initialize()
        // A change to another config id logs no host choice; only a change to config.localhost
        // does.
        factory.listenerRegistry.onConfigChanged(1, "other", 1, "")
        assertFalse(logs.any { it.contains("使用的配置更新域名为") })
        factory.listenerRegistry.onConfigChanged(1, "config.localhost", 1, "")
        assertTrue(logs.any { it.contains("使用的配置更新域名为： http://localhost:8080") })

        val pending = factory("BR").initialize()
        // An empty list, with no host config stored, leads to the server URL being chosen for BR.
        pending.listenerRegistry.onConfigListChanged(emptyList())
        assertTrue(logs.any { it.contains("使用的配置更新域名为： ${server.url()}") })
        pending.storeConfigs("""[{"id":"config.localhost","version":1,"entities":[{"areaCode":"BR","host":"${server.url()}"}]}]""".toByteArray(), 1)
        // A latch task queued behind the store is awaited, so the request count is read after the
        // store's queued work.
        val drained = java.util.concurrent.CountDownLatch(1)
        app.dalnolia.thread.TaskScheduler.execute { drained.countDown() }
        drained.await()
        val asked = server.requests.get()
        // Two connectivity broadcasts, each delivered by idling the main looper, must lead to
        // exactly one retry.
        repeat(2) {
            context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            shadowOf(Looper.getMainLooper()).idle()
        }
        waitFor { server.requests.get() == asked + 1 }
        // Waits past the retry, so a second, late request would show in the count.
        Thread.sleep(200)
        assertEquals(asked + 1, server.requests.get())
    }

    @Test
    fun checkUpdateStoresNewVersionsAndTellsListeners() {
        // Built through RequestBuilder, with UpdateChecker as the param interceptor, instead of
        // the factory helper.
        val factory = ConfigFactory.RequestBuilder().productId("game").paramInterceptor(UpdateChecker())
            .environment(Environment.RELEASE).logLevel(LogLevel.LEVEL_DEBUG)
            .requestHandler(RequestHandlerAdapter(DefaultRequestHandler())).build(context)
        factory.countryCode = "BR"
        val heard = CopyOnWriteArrayList<String>()
        factory.listenerRegistry.register(object : ConfigListener() {
            override fun onConfigListChanged(configIdList: List<ConfigData>) { heard.add("list $configIdList") }
            override fun onConfigChanged(configType: Int, configId: String, version: Int, path: String) { heard.add("$configId v$version") }
        })
        val games = factory.create(Games::class.java, subscribe = true)
        // The subscribed find waits on its own thread until the first checkUpdate brings version
        // 1.
        val waiting = Executors.newSingleThreadExecutor().submit<Game?> { games.find("chess", null) }
        server.put("""[{"id":"games","version":1,"entities":[{"name":"chess","level":3}]}]""")
        assertTrue(factory.checkUpdate())
        assertEquals(3, waiting.get(5, TimeUnit.SECONDS)!!.level)
        assertTrue(heard.contains("games v1"))
        server.put("""[{"id":"games","version":2,"entities":[{"name":"chess","level":5}]}]""")
        assertTrue(factory.checkUpdate())
        // Version 2 replaces the stored entities, so the same find now sees level 5 without
        // waiting.
        assertEquals(5, games.find("chess", null)!!.level)
        assertTrue(heard.contains("games v2"))
        // A failing server makes checkUpdate return false; finally resets the flag because later
        // tests share this server.
        server.fail = true
        try {
            assertFalse(factory.checkUpdate())
        } finally {
            server.fail = false
        }
    }
}

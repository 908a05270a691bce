/*
 * Pieces the centre wires into its cloud-config client: a prefetch task, the late set-up task, a
 * stat sampler, app context data, and a request-header and response-header pair that carry the
 * product id. A response announcing the followed product queues factory.checkUpdate on
 * TaskScheduler.
 */
package app.httpdns.stub

import app.common.Logger
import app.common.UserAgentHelper
import app.dalnolia.ConfigFactory
import app.dalnolia.api.ContextProvider
import app.dalnolia.api.StatSampler
import app.dalnolia.thread.TaskScheduler
import app.dns.HttpDnsManager
import app.ipv6.Ipv6Manager
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.core.RequestHeaderHandle
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import kotlin.random.Random

/** Runs the HTTP-DNS prefetch of the configured hosts. */
class DnsPrefetchTask(private val manager: HttpDnsManager) : Runnable {
    /**
     * Runs prefetch on whichever thread executes this task.
     */
    override fun run() = manager.prefetch()
}

/** The centre's late set-up: its cloud-config client, registered as a component when there is one. */
class InitTask(
    private val config: HeyConfig,
    private val center: HeyCenter,
    private val ipv6Manager: Ipv6Manager,
    private val logger: Logger
) : Runnable {
    override fun run() {
        val factory = HeyInitializer.buildRequestHandler(center, config)
        if (factory != null) {
            center.regComponent(ConfigFactory::class.java, factory)
            // The IPv6 service is registered only when a factory exists and the switcher is on.
            if (config.iPv6Config.useIpv6Switcher) ipv6Manager.register(center)
        }
        // Logs true or false for whether a factory was built.
        logger.info("InitTask", "cloud config for '${config.cloudProductId}': ${factory != null}")
    }
}

/** Samples events when statistics are on. */
class SampleRatioHelper(private val config: HttpStatConfig) : StatSampler {
    /**
     * nextInt(100) is 0 to 99, so ratio 25 samples about a quarter of events, 0 samples none and
     * 100 or more samples all. With statistics off, nothing is sampled.
     */
    override fun sample(ratio: Int) = config.enable && Random.nextInt(100) < ratio
}

/** The centre's app, as the config client reports it. */
class ContextHelper(private val center: HeyCenter) : ContextProvider {
    override fun packageName(): String = center.context.packageName

    override fun userAgent() = UserAgentHelper.getUserAgent(center)
}

/** Tells each request which config product the client follows. */
class RequestHeaderHandler(private val factory: ConfigFactory) : RequestHeaderHandle {
    /**
     * The same header goes on every request, whatever the url is.
     */
    override fun headers(url: String) = mapOf(CONFIG_PRODUCT to factory.productId)

    companion object {
        const val CONFIG_PRODUCT = "Config-Product"
        const val CONFIG_UPDATE = "Config-Update"
    }
}

/** A response whose Config-Update header names the product makes the client ask for updates. */
class ResponseHeaderInterceptor(private val factory: ConfigFactory, private val center: HeyCenter, private val productId: String) :
    com.heytap.nearx.taphttp.core.ResponseHeaderInterceptor {
    override fun onResponseHeaders(url: String, headers: Map<String, String>) {
        // The header is a comma list matched exactly after trimming: "p1, p2" triggers for p2 but
        // not for p. A missing header triggers nothing.
        if (headers[RequestHeaderHandler.CONFIG_UPDATE]?.split(',')?.map { it.trim() }?.contains(productId) == true) {
            center.logger.info("ResponseHeaderInterceptor", "$url announces an update of $productId")
            // Queued on the single task thread, so checks run in order and off the thread that
            // delivers the headers.
            TaskScheduler.execute { factory.checkUpdate() }
        }
    }
}

/*
 * Builds a HeyCenter from a HeyConfig and an HTTP client builder, and builds the cloud-config
 * factory that feeds it. initialize registers process-wide services and per-center components. It
 * can also add tracing, HTTP DNS, QUIC and statistics, then queues prefetch and init work on a
 * thread pool before returning the center. buildRequestHandler uses newRequestBuilder to make a
 * ConfigFactory whose features follow the IPv6 and trace switches, then hooks it into the center's
 * request and response headers. DnsStub and HeyEventListenerFactory later fetch components
 * registered here, namely DnsReporter and HttpStatHelper.
 */
package app.httpdns.stub

import android.content.Context
import app.dalnolia.ConfigFactory
import app.dalnolia.ConfigFactory.RequestBuilder
import app.cloud.config.Environment
import app.dalnolia.RequestParams
import app.dalnolia.UpdateChecker
import app.common.DnsParser
import app.common.DnsReporter
import app.common.IdService
import app.common.KeyValueService
import app.common.LogLevel
import app.common.Logger
import app.common.RequestHandler
import app.common.UnexpectedCallbackHelper
import app.common.UserAgentHelper
import app.common.store.AppStorage
import app.common.store.IdStorage
import app.common.store.PrefsNameHelper
import app.common.util.DefaultValues
import app.dns.ApiEnv
import app.dns.ApiEnvUtil
import app.httpdns.AppEnvironment
import app.dns.DnsDatabase
import app.dns.HttpDnsManager
import app.ipv6.Ipv6Manager
import app.ipv6.service.Ipv6Service
import app.trace.TraceHelper
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.trace.AppTraceInterceptor
import com.heytap.nearx.okhttp.trace.TraceService
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.tap.AppTraceFactory
import com.heytap.nearx.tap.BaseConfigService
import com.heytap.nearx.tap.CommonConfigService
import com.heytap.nearx.tap.DefaultDnsParser
import com.heytap.nearx.tap.DefaultRequestHandler
import com.heytap.nearx.tap.QuicSupport
import com.heytap.nearx.tap.Version
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

internal object HeyInitializer {

    private val retryUrlKey = "RetryUrl"

    private val gslbKey = "GSLB"

    /**
     * A null config returns null. A config without a context throws IllegalArgumentException
     * before anything is registered.
     */
    fun initialize(builder: OkHttpClient.Builder, config: HeyConfig?): HeyCenter? {
        config ?: return null
        val context = config.context ?: throw IllegalArgumentException("ensure you have set correct application Context !!")
        val logger = Logger(config.logLevel).apply {
            config.logHook?.let {
                addHook(it)
            }
        }
        val center = HeyCenter(context, logger)
        logger.info(
            "HeyTap init",
            "config is $config"
        )
        // addService is called on the HeyCenter class and is not tied to this center, while
        // regComponent attaches only to this instance.
        HeyCenter.addService(DnsParser::class.java, DefaultDnsParser())
        HeyCenter.addService(RequestHandler::class.java, DefaultRequestHandler())
        HeyCenter.addService(
            KeyValueService::class.java,
            AppStorage(context, logger)
        )
        center.regComponent(
            IdService::class.java,
            IdStorage(
                context,
                logger,
                DefaultValues.orDefault(config.heyTapId)
            )
        )

        val extConfig = config.extDnsConf

        // dnsTag is empty for an empty appId and has an underscore prefix otherwise. For example,
        // appId "abc" gives "_abc", which goes to DnsDatabase.create together with the database
        // name.
        val dnsTag = if (config.appId.isEmpty()) {
            config.appId
        } else {
            "_${config.appId}"
        }
        val prefsHelper = PrefsNameHelper(context, logger, config.appId)
        val sharedPreferences = context.getSharedPreferences(
            prefsHelper.prefsName(), Context.MODE_PRIVATE
        )
        val dnsDatabase = DnsDatabase.create(context, center.logger, prefsHelper.dbName(), dnsTag)
        // The statistics helper uses the same preferences file that HTTP DNS receives below.
        if (config.statConfig.enable) {
            val statConfig = config.statConfig
            val httpStatHelper = HttpStatHelper(center, statConfig, sharedPreferences)
            center.regComponent(HttpStatHelper::class.java, httpStatHelper)
        }

        // This pool, either the configured one or the shared IO pool, runs both the DNS prefetch
        // and InitTask.
        val threadPool = config.threadPool ?: HeyCenter.getIOExcPool()
        val ipv6Manager = Ipv6Manager.getInstance()
        // The IPv6 manager is a singleton. It is registered with this center only when the
        // switcher is on, but it is passed to InitTask either way.
        if (config.iPv6Config.useIpv6Switcher) {
            ipv6Manager.register(center)
        }
        // appTrace stays null when tracing is off, and HttpDnsManager then receives that null.
        val appTrace = if (config.appTraceConfig.isEnabled()) {
            val okHttpAppTrace = AppTraceFactory.create(config.cloudProductId, logger)
            TraceHelper(okHttpAppTrace)
        } else {
            null
        }
        if (appTrace != null) {
            builder.run {
                //移除所有的AppTraceInterceptor
                val interceptors = builder.interceptors()
                val iterator = interceptors.iterator()
                while (iterator.hasNext()) {
                    val interceptor = iterator.next()
                    if (interceptor is AppTraceInterceptor) {
                        iterator.remove()
                    }
                }
                // Removing old trace interceptors first means a builder that is initialized twice
                // ends up with one trace interceptor, bound to this logger and trace helper.
                addInterceptor(
                    AppTraceInterceptor(
                        logger,
                        appTrace
                    )
                )
            }
        }
        val httpDnsConf = config.httpDnsConfig

        // HTTP DNS is set up when either the built-in or the external DNS config is enabled. Its
        // manager is also registered as the DnsReporter that DnsStub.reportDns fetches.
        if (httpDnsConf.isEnabled() || extConfig.isEnabled()) {
            val env = AppEnvironment(
                config.apiEnv,
                config.httpDnsConfig.region()
            )

            val httpDnsManager = HttpDnsManager(
                center, env, httpDnsConf, extConfig,
                dnsDatabase, sharedPreferences, appTrace, threadPool
            )
            // The prefetch runs asynchronously, so initialize can return before it finishes.
            threadPool.execute(DnsPrefetchTask(httpDnsManager))
            center.regComponent(DnsReporter::class.java, httpDnsManager)
        }

        if (config.enableQuic) {
            // Any Throwable from creating QuicSupport is logged and not rethrown, so
            // initialization continues without QUIC.
            try {
                center.regComponent(QuicSupport::class.java, QuicSupport())
            } catch (throwable: Throwable) {
                logger.error(
                    "HeyTap init",
                    DefaultValues.orDefault(throwable.message)
                )
            }
        }
        threadPool.execute(
            InitTask(
                config,
                center,
                ipv6Manager,
                logger
            )
        )
        // A null or empty defUserAgent falls back to Version.userAgent().
        UserAgentHelper.setUserAgent(
            center, if (config.defUserAgent.isNullOrEmpty()) Version.userAgent() else config.defUserAgent
        )
        if (null != config.unexpectedCallback) {
            UnexpectedCallbackHelper.setCallback(
                center, config.unexpectedCallback
            )
        }
        return center
    }

    /**
     * Assembles a RequestBuilder for cloud config and returns it without building, so the caller
     * can add features. The TEST environment is chosen when ApiEnvUtil reports apiEnv as a test
     * one, otherwise RELEASE. It adapts the RequestHandler service that initialize registers.
     */
    fun newRequestBuilder(
        productId: String,
        region: String,
        apiEnv: ApiEnv,
        channelId: String,
        secretNumber: String,
        logLevel: LogLevel,
        center: HeyCenter,
        config: HttpStatConfig
    ): RequestBuilder {
        val adapter = RequestHandlerAdapter(
            HeyCenter.getService(
                RequestHandler::class.java
            ) as RequestHandler
        )
        return RequestBuilder().run {
            productId(productId)
            paramInterceptor(UpdateChecker())
            environment(if (ApiEnvUtil.isTestEnv(apiEnv)) Environment.TEST else Environment.RELEASE)
            logLevel(logLevel)
            ids(RequestParams(channelId, secretNumber, region))
            // The stat config supplies both the sample-ratio helper and the ratio value.
            sampleRatio(SampleRatioHelper(config), config.sampleRatio)
            contextHelper(ContextHelper(center))
            requestHandler(adapter)
            this
        }
    }

    /**
     * Returns null and registers nothing when cloudProductId is blank. Otherwise it builds the
     * ConfigFactory and hooks it into the center.
     */
    fun buildRequestHandler(center: HeyCenter, config: HeyConfig): ConfigFactory? {
        val ipv6Config = config.iPv6Config
        val appTraceConfig = config.appTraceConfig
        val statConfig = config.statConfig
        val apiEnv = config.apiEnv
        val cloudProductId = config.cloudProductId
        val cloudRegion = config.cloudRegion
        val logLevel = config.logLevel
        val channelId = config.channelId
        // builderNum is passed on as newRequestBuilder's secretNumber.
        val builderNum = config.builderNum
        val context = center.context
        // Features depend on two switches, and every branch adds CommonConfigService and
        // BaseConfigService. With both switches on it uses Ipv6TraceFeature plus Ipv6Service and
        // TraceService. With IPv6 only it uses Ipv6Feature plus Ipv6Service, and with trace only
        // it uses AppTraceFeature plus TraceService. With neither it uses DefaultFeature.
        val cloudConfig = if (cloudProductId.isNotBlank()) {
            val builder = newRequestBuilder(
                cloudProductId,
                cloudRegion,
                apiEnv,
                channelId,
                builderNum,
                logLevel,
                center,
                statConfig
            )
            (if (ipv6Config.useIpv6Switcher && appTraceConfig.isEnabled()) {
                builder.run {
                    addFeatures(
                        Ipv6TraceFeature(ipv6Config, appTraceConfig),
                        Ipv6Service::class.java,
                        TraceService::class.java,
                        CommonConfigService::class.java,
                        BaseConfigService::class.java
                    )
                    this
                }
            } else if (ipv6Config.useIpv6Switcher) {
                builder.run {
                    addFeatures(
                        Ipv6Feature(ipv6Config),
                        Ipv6Service::class.java,
                        CommonConfigService::class.java,
                        BaseConfigService::class.java
                    )
                    this
                }
            } else if (appTraceConfig.isEnabled()) {
                builder.run {
                    addFeatures(
                        AppTraceFeature(appTraceConfig),
                        TraceService::class.java,
                        CommonConfigService::class.java,
                        BaseConfigService::class.java
                    )
                    this
                }
            } else {
                builder.run {
                    addFeatures(
                        DefaultFeature(),
                        CommonConfigService::class.java,
                        BaseConfigService::class.java
                    )
                    this
                }
            }).build(context)
        } else {
            null
        }
        // The same cloud config backs both the response header interceptor and the request header
        // handler registered on the center.
        if (null != cloudConfig) {
            center.addResponseHeaderInterceptors(
                ResponseHeaderInterceptor(
                    cloudConfig,
                    center,
                    cloudProductId
                )
            )
            center.addRequestHeaderHandle(RequestHeaderHandler(cloudConfig))
        }
        return cloudConfig
    }

}

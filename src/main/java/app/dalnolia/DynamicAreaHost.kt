/*
 * Picks the server host the app uses, from a country code, the network state and cloud-control
 * config. The `host` getter re-resolves only when networking is enabled and available, and the
 * country code changed, the host checker rejects the cached host, or the last DNS check failed.
 * `resolveHost` adds a country suffix to the base host, checks it with DNS and falls back to the
 * CN or SEA entity host. `initialize` must run first: it stores the ConfigFactory that `host` and
 * the listener need, supplies the bundled hardcode bytes, and registers a NetworkListener that
 * calls `applyConfig` to refresh `currentHost`.
 */
package app.dalnolia

import android.net.Uri
import android.os.Looper
import com.heytap.env.TestEnv
import app.dalnolia.api.AreaCode
import app.dalnolia.api.BytesSource
import app.dalnolia.api.HostProvider
import app.dalnolia.api.NetworkType
import app.dalnolia.data.ConfigData
import app.dalnolia.net.check.HostChecker
import app.dalnolia.thread.TaskScheduler
import app.common.Logger
import app.dalnolia.util.LogUtil
import app.dalnolia.utils.MethodErrors
import java.io.InputStream
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Domain name service
 */
class DynamicAreaHost(private val fallbackAction: (() -> Unit)? = null) :
    HostProvider {

    companion object {
        /**
         * Fixed fallback hosts, returned as-is when the country-specific host has no DNS address
         * or no cloud config value exists.
         */
        val cnEntity =
            AreaHostEntity("CN", AreaCode.CN.host())
        val seaEntity =
            AreaHostEntity("SEA", AreaCode.SEA.host())
        /**
         * The host part of the config URL, or "" if the URL has none; it becomes defaultHost,
         * which names the hardcode resource and is the config id NetworkListener reacts to.
         */
        private val configHost: String =
            Uri.parse(AreaEnv.configUrl("")).host ?: ""
        // Domain name of the CN server
        private val cnHost: String =
            Uri.parse(AreaEnv.cnUrl()).host ?: ""
    }

    /**
     * Null until initialize; while null, the host getter just returns resolvedHost, which starts
     * as "".
     */
    private var cloudConfig: ConfigFactory? = null
    /**
     * Domain name obtained from cloud control
     */
    private var currentHost: String = ""
    private val defaultHost = configHost

    /**
     * Volatile so the host getter sees writes made on another thread, for example by a listener
     * callback.
     */
    @Volatile
    private var resolvedHost = ""
    @Volatile
    private var lastCountryCode = ""
    @Volatile
    private var hostUnresolvable = false
    /**
     * Set by applyConfig when no config item is found; onNetworkChanged clears it with
     * compareAndSet, so only one network change triggers the retry.
     */
    private val updatePending = AtomicBoolean(false)

    /**
     * Looks for the resource "hardcode_" + defaultHost, on the classpath in release builds and
     * through TestEnv in debug builds. A debug lookup that throws is logged and yields null.
     */
    private fun loadHardcodeConfig(isDebug: Boolean, logger: Logger): InputStream? {
        val hardcodeName = "hardcode_$defaultHost"
        return if (!isDebug) {
            ConfigLoader::class.java.classLoader?.getResourceAsStream(hardcodeName)
        } else {
            try {
                TestEnv.cloudConfigResource(hardcodeName)
            } catch (e: Exception) {
                logger.warn("DynamicAreaHost", "无可用hardcode 配置:$hardcodeName, $e")
                null
            }
        }
    }

    override val host: String
        get() {
            cloudConfig?.let { config ->
                var countryCode = config.countryCode
                // An empty country code from config is replaced by CountryResolver's guess. The
                // result is used for this call only and is not written back to config.
                if (countryCode.isNullOrEmpty()) {
                    countryCode = CountryResolver.resolve(config.context, config.logger)
                }
                val hasNetwork = MethodErrors.isNetworkAvailable(config.context)
                // Without an enabled, available network, the previous resolvedHost is returned
                // unchanged, even if it is stale or "".
                if ((config.networkEnabled && hasNetwork)
                    && (countryCode != lastCountryCode || !HostChecker.getInstance().isAvailable(resolvedHost) || hostUnresolvable)) {
                    lastCountryCode = countryCode
                    resolvedHost = resolveHost(countryCode, config)
                }
                this.cloudConfig?.logger?.let { logger ->
                    logger.debug(
                            "DynamicAreaHost",
                            " 获取当前CDN域名为" + this.resolvedHost + "  当前国家为" + countryCode + "    联网开关为" + config.networkEnabled + "  网络状况为 " + hasNetwork
                    )
                }
            }

            return this.resolvedHost
        }

    private fun ensureHttpScheme(url: String): String {
        return if (!url.startsWith("http")) {
            "https://$url"
        } else {
            url
        }
    }

    /**
     * 域名联通性处理
     */
    private fun resolveHost(countryCode: String, config: ConfigFactory): String {
        var resultHost: String
        // The first branch compares case-sensitively, the second after upper-casing: "CN" and "oc"
        // both map to cnHost, and "US" maps to defaultHost.
        resultHost = when (countryCode) {
            cnEntity.areaCode -> cnHost
            else -> when (countryCode.toUpperCase()) {
                "OC" -> cnHost
                else -> defaultHost
            }
        }

        // An empty base host or country code yields "", which the getter stores as resolvedHost.
        if (resultHost.isNotEmpty() && !countryCode.isNullOrEmpty()) {
            var finalHost = ""
            // CDN域名联通性判断
            try {
                // 处理地区后缀
                val subdomain = resultHost.split('.')[0]
                // In release builds, "abc.d.e" with code "US" becomes "abc-us.d.e". `replace`
                // changes every occurrence of the first label, and a first label that already
                // contains "cn" is kept as is. Debug builds ignore the base host and use the
                // TestEnv URL.
                resultHost = if (config.debuggable) {
                    TestEnv.cloudConfigUrl()
                } else {
                    // 模板有跟地区码，则不替换。
                    if (subdomain.contains("CN".toLowerCase())) {
                        resultHost
                    } else {
                        resultHost.replace(subdomain, "$subdomain-${countryCode.toLowerCase()}")
                    }
                }
                finalHost = try {
                    config.logger.debug("DynamicAreaHost", "根据国家，当前使用的域名是  $resultHost   ")
                    // 连通性是否可用判定
                    hostUnresolvable = !isHostResolvable(resultHost)
                    if (hostUnresolvable) {
                        when (countryCode) {
                            cnEntity.areaCode -> if (config.debuggable) TestEnv.cloudConfigUrl() else cnEntity.host
                            else -> when (countryCode.toUpperCase()) {
                                "OC" -> if (config.debuggable) TestEnv.cloudConfigUrl() else cnEntity.host
                                else -> seaEntity.host
                            }
                        }
                    } else {
                        // Only a host that resolves gets the https prefix; the fallback entity
                        // hosts are returned without it.
                        ensureHttpScheme(resultHost)
                    }
                } catch (e: Exception) {
                    config.logger.debug("DynamicAreaHost", "获取CDN域名出现错误  ${e.message}")
                    // If logging or the DNS check throws, the suffixed host is returned without
                    // adding a scheme.
                    resultHost
                }
            } catch (e: Exception) {
                config.logger.debug("DynamicAreaHost", "获取CDN域名出现错误  ${e.message}")
            }
            config.logger.debug("DynamicAreaHost", "域名连通性判断完成，最终使用域名为  $finalHost")
            return finalHost
        }
        return ""
    }

    override fun initialize(cloudConfig: ConfigFactory) {
        this.cloudConfig = cloudConfig
        val logger = cloudConfig.logger
        val countryCode = cloudConfig.countryCode

        // The whole stream is read into memory before it is closed, so HardcodeConfig serves bytes
        // and holds no open stream.
        loadHardcodeConfig(cloudConfig.debuggable, logger)?.also { hardcodeStream ->
            val bytes = hardcodeStream.readBytes()
            cloudConfig.setHardcodeSource(HardcodeConfig(bytes,this, cloudConfig, logger))
            hardcodeStream.close()
        }

        logger.info("DynamicAreaHost", ">>>>> 初始化域名服务，默认国家码为： $countryCode<")

        // The listener keeps the country code from init time, which may be null, and applyConfig
        // resolves it again on each call.
        cloudConfig.listenerRegistry.register(
            NetworkListener(this,cloudConfig, countryCode, logger)
        )
    }

    private fun applyConfig(config: ConfigFactory, fallbackCountryCode: String?, logger: Logger) {
        // Queries the ConfigItem stored under defaultHost for the init-time country code; a null
        // result or an empty host counts as no cloud config.
        val iConfigItem = config.create(
            ConfigItem::class.java, defaultHost, 1
        ).query(fallbackCountryCode)
        // 是否加载到云控配置
        val hasConfig = iConfigItem != null &&
                !iConfigItem.host.isNullOrEmpty()
        // With no usable cloud config and a fallbackAction set, control goes to the else branch
        // and only the callback runs; otherwise a host is chosen below.
        if (hasConfig || fallbackAction == null) {
            var countryCode = fallbackCountryCode
            if (countryCode.isNullOrEmpty()) {
                countryCode = CountryResolver.resolve(config.context, logger)
            }

            // 无网络连接情况
            if (iConfigItem == null) {
                // Marks a retry for onNetworkChanged. When the network type equals
                // NetworkType.get(), currentHost keeps its previous value.
                updatePending.compareAndSet(false, true)
                if (NetworkHelper.type(config.context) == NetworkType.get()) {
                    logger.debug(
                        "DynamicAreaHost", "③>> 无网络连接，没有可用的云控更新URL")
                    return
                }
            }
            val configValue = iConfigItem?.host
            // 关键逻辑：根据国家码选择默认域名方案
            this.currentHost = if (configValue != null && configValue.isNotEmpty()) {
                ensureHttpScheme(configValue)
            } else {
                when (countryCode) {
                    cnEntity.areaCode -> if (config.debuggable) TestEnv.cloudConfigUrl() else cnEntity.host
                    else -> when (countryCode.toUpperCase()) {
                        "OC" -> if (config.debuggable) TestEnv.cloudConfigUrl() else cnEntity.host
                        else -> seaEntity.host
                    }
                }
            }
            logger.debug(
                "DynamicAreaHost", "③>> 当前国家码是： $countryCode" +
                        ", 使用的配置更新域名为： $currentHost")
        } else {
            logger.error("DynamicAreaHost", "③>> 无默认域名，域名降级失败....")
            fallbackAction.invoke()
        }
    }


    class HardcodeConfig(private val bytes: ByteArray,private val host: DynamicAreaHost,config: ConfigFactory,private val logger: Logger) : BytesSource {
        /**
         * Returns the same array captured at initialize on every read.
         */
        override fun read(): ByteArray {
            logger.info("DynamicAreaHost", ">>>>> 复制内置域名服务[${host.defaultHost}] <<<<<<")
            return bytes
        }
    }
    // 监听云控配置与网络状态变化
    class NetworkListener(
        private val host: DynamicAreaHost,
        private val config: ConfigFactory,
        private val countryCode: String?,
        private val logger: Logger
    ) : ConfigListener() {
        override fun onConfigListChanged(configIdList: List<ConfigData>) {
            host.applyConfig(config, countryCode, logger)
        }

        /**
         * Lets the retry in onNetworkChanged run through TaskScheduler instead of on the main
         * looper thread; it then calls checkUpdate after applyConfig.
         */
        class DelayedUpdate(private val listener: NetworkListener) :
            Runnable {
            override fun run() {
                listener.host.applyConfig(listener.config, listener.countryCode, listener.logger)
                listener.config.checkUpdate()
            }
        }
        override fun onConfigChanged(configType: Int, configId: String, version: Int, path: String) {
            // Ignores changes to any config other than the one keyed by defaultHost.
            if (configId == host.defaultHost) {
                host.applyConfig(config, countryCode, logger)
            }
        }

        override fun onNetworkChanged(networkType: String) {
            // Runs only when the new type differs from NetworkType.get() and a retry was pending.
            // On the main looper the work goes to TaskScheduler; on any other thread it runs
            // inline.
            if (networkType != NetworkType.get() && host.updatePending.compareAndSet(true, false)) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    TaskScheduler.execute(
                        DelayedUpdate(
                            this
                        )
                    )
                } else {
                    host.applyConfig(config, countryCode, logger)
                    config.checkUpdate()
                }
            }
        }
    }

    /**
     * Whether the host resolves to at least one address
     */
    fun isHostResolvable(host: String): Boolean {
        LogUtil.debug("DynamicAreaHost", " 当前正在检查的host is  $host ")
        // Any exception, such as an unknown host, becomes an empty array, so the method returns
        // false instead of throwing.
        val addresses = try {
            InetAddress.getAllByName(host)
        } catch (e: Exception) {
            emptyArray()
        }
        return addresses.isNotEmpty()
    }
}

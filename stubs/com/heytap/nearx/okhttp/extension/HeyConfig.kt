// Stand-in for the network SDK's client configuration (outside code, not served): the settings
// that the app's centre set-up reads.
package com.heytap.nearx.okhttp.extension

import android.content.Context
import app.common.LogLevel
import app.common.Logger
import app.dns.ApiEnv
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import java.util.concurrent.ExecutorService

fun interface UnexpectedCallback {
    fun onUnexpected(tag: String, message: String)
}

/** HTTP-DNS: the hosts to prefetch, and the server IPs to ask (else the preset domain). */
class HttpDnsConfig(var enable: Boolean = false, var region: String = "CN", var hosts: List<String> = emptyList(), var serverIps: List<String> = emptyList()) {
    fun isEnabled() = enable

    fun region() = region
}

class ExtDnsConfig(var enable: Boolean = false) {
    fun isEnabled() = enable
}

class IPv6Config(var useIpv6Switcher: Boolean = false)

class AppTraceConfig(var enable: Boolean = false) {
    fun isEnabled() = enable
}

class HeyConfig(
    val context: Context? = null,
    val logLevel: LogLevel = LogLevel.LEVEL_INFO,
    val logHook: Logger.Hook? = null,
    val heyTapId: String? = null,
    val appId: String = "",
    val apiEnv: ApiEnv = ApiEnv.RELEASE,
    val channelId: String = "",
    val builderNum: String = "",
    val cloudProductId: String = "",
    val cloudRegion: String = "CN",
    val defUserAgent: String? = null,
    val enableQuic: Boolean = false,
    val threadPool: ExecutorService? = null,
    val unexpectedCallback: UnexpectedCallback? = null,
    val statConfig: HttpStatConfig = HttpStatConfig(),
    val httpDnsConfig: HttpDnsConfig = HttpDnsConfig(),
    val extDnsConf: ExtDnsConfig = ExtDnsConfig(),
    val iPv6Config: IPv6Config = IPv6Config(),
    val appTraceConfig: AppTraceConfig = AppTraceConfig()
) {
    override fun toString() = "HeyConfig(appId=$appId, apiEnv=$apiEnv, cloudProductId=$cloudProductId)"
}

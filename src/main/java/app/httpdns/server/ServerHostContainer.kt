/*
 * Supplies the addresses that DnsServerClient tries: a list of host entries, and one fallback
 * domain. Its behavior comes from three callbacks set through HostContainerBuilder. One create
 * factory wires them to an empty list plus default hosts, and the other to a ServerHostManager's
 * list. getServerHosts and resolveHost only invoke these callbacks. buildHostPair turns one entry
 * into a URL prefix and a Host value, filling in the entry's port.
 */
package app.httpdns.server

import app.common.DnsParser
import app.common.util.isIp
import app.common.util.orDefault
import app.httpdns.AppEnvironment
import app.httpdns.server.DnsServerClient.Companion.DEFAULT_HTTPS_SCHEME
import com.heytap.httpdns.serverHost.ServerHostInfo
import com.heytap.nearx.taphttp.core.HeyCenter

/**
 * ServerHost container
 *
 */
class ServerHostContainer {

    /**
     * Backend domain
     */
    val presetHost: String by lazy {
        // The lambda runs on first access, after the constructor has set environment; the property
        // is declared above environment, so an eager initializer would read it before it is set.
        HostConfig.defaults.presetHost(environment)
    }

    val environment: AppEnvironment
    private val callbacks: HostCallbacks

    private constructor(environment: AppEnvironment, callbacks: HostCallbacks) {
        this.environment = environment
        this.callbacks = callbacks
    }

    /**
     * Each callback may stay null: getServerHosts then returns an empty list, and resolveHost
     * falls back to orDefault.
     */
    internal class HostCallbacks {

        var lastHost: (() -> String?)? = null
        var hostListCall: ((String?) -> List<ServerHostInfo>)? = null
        var backupHost: (() -> String?)? = null

    }

    companion object {
        /**
         * With an empty host list, execute goes straight to the domain fallback; presetHost is
         * called here without the environment.
         */
        fun create(environment: AppEnvironment): ServerHostContainer {
            return HostContainerBuilder(environment).apply {
                withHostListCall {
                    emptyList()
                }
                withBackupHost {
                    HostConfig.defaults.backupHost(environment)
                }
                withLastHost {
                    HostConfig.defaults.presetHost()
                }

            }.build()
        }

        fun create(environment: AppEnvironment, serverHostManager: ServerHostManager) =
            HostContainerBuilder(environment).apply {
                // The argument is the container's presetHost, passed in by getServerHosts; a null
                // list from the manager becomes empty.
                withHostListCall {
                    val serverList = serverHostManager.getServerHostList(it)
                    return@withHostListCall serverList ?: emptyList()
                }
                withBackupHost {
                    HostConfig.defaults.presetHost(environment)
                }
                withLastHost {
                    HostConfig.defaults.presetHost(environment)
                }
            }.build()
    }

    internal class HostContainerBuilder(private val environment: AppEnvironment) {

        /**
         * build hands over this same object, so calling a with method after build changes the
         * container already built.
         */
        private val callbacks: HostCallbacks = HostCallbacks()

        fun withLastHost(lastHost: () -> String?): HostContainerBuilder {
            callbacks.lastHost = lastHost
            return this
        }

        fun withHostListCall(hostListCall: (String?) -> List<ServerHostInfo>): HostContainerBuilder {
            callbacks.hostListCall = hostListCall
            return this
        }

        fun withBackupHost(backupHost: () -> String?): HostContainerBuilder {
            callbacks.backupHost = backupHost
            return this
        }

        fun build(): ServerHostContainer {
            return ServerHostContainer(environment, callbacks)
        }
    }

    /**
     * Generate a specific scheme, host, IP/domain pair
     */
    fun buildHostPair(hostInfo: ServerHostInfo?): Pair<String, String>? {
        var ret: Pair<String, String>? = null
        val host = hostInfo?.host
        // A null entry or an empty host yields null, which execute skips.
        if (host?.length.orDefault() > 0) {
            // Key information: scheme://ip/domain
            ret = if (hostInfo!!.host.isIp()) {
                val hostAddress = HeyCenter.getService(DnsParser::class.java)
                    ?.parse(hostInfo.presetHost)
                val port = hostAddress?.port() ?: 0
                if (port > 0) {
                    // A parsed port above zero overwrites the entry's own port, so the entry is
                    // changed in place.
                    hostInfo.port = port
                }
                if (hostInfo.port == 0) {
                    hostInfo.port = if (DEFAULT_HTTPS_SCHEME == hostInfo.scheme) {
                        443
                    } else {
                        80
                    }
                }
                Pair(
                    hostInfo.scheme + "://" + hostInfo.host + ":" + hostInfo.port,
                    hostAddress?.address().orDefault()
                )
            } else {
                // Domain entries keep their default port and get an empty Host value, so
                // requestDns sends no Host override.
                Pair(hostInfo.scheme + "://" + hostInfo.host, "")
            }
        }
        return ret
    }

    fun resolveHost(): String {
        // environment.useLastHost() decides whether the last-host or the backup-host callback
        // names the fallback domain.
        return (if (environment.useLastHost()) callbacks.lastHost?.invoke() else callbacks.backupHost?.invoke()).orDefault()
    }

    /**
     * Return all backend addresses
     */
    fun getServerHosts(): List<ServerHostInfo> {
        callbacks.hostListCall?.let { hostListCall ->
            return hostListCall.invoke(presetHost) ?: mutableListOf()
        }
        return mutableListOf()
    }
}

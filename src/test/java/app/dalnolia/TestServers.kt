/*
 * Holds one config server and one HTTP-DNS server for the whole test run, each started on first
 * access. Starting one also rewrites global settings so the code under test reaches it.
 */
package app.dalnolia

import app.dalnolia.api.AreaCode
import app.dalnolia.server.ConfigServer
import app.httpdns.server.HostConfig
import app.httpdns.server.HttpDnsServer

/** The server stand-ins that every test shares; the settings point at them. */
object TestServers {
    /**
     * Lazy, so the CN and SEA area URLs change only once a test touches config, and they stay
     * changed for the rest of the run.
     */
    val config: ConfigServer by lazy {
        ConfigServer().also {
            AreaCode.CN.url = it.url()
            AreaCode.SEA.url = it.url()
        }
    }

    /** The HTTP-DNS server, reached as dns.localhost (the test hosts file) on its port. */
    val dns: HttpDnsServer by lazy {
        HttpDnsServer().also {
            HostConfig.defaults.releaseHost = "http://dns.localhost:${it.port()}"
            HostConfig.defaults.testHost = "http://dns.localhost:${it.port()}"
        }
    }
}

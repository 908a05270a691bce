package app.dalnolia

import app.dalnolia.api.AreaCode
import app.dalnolia.server.ConfigServer

/** The config server stand-in that every test shares; the area hosts point at it. */
object TestServers {
    val config: ConfigServer by lazy {
        ConfigServer().also {
            AreaCode.CN.url = it.url()
            AreaCode.SEA.url = it.url()
        }
    }
}

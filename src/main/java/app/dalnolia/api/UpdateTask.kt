package app.dalnolia.api

import app.dalnolia.ConfigFactory

/** The update side of a factory: where checkUpdate asks, and its set-up. */
interface UpdateTask {
    fun url(): String

    fun initialize(cloudConfig: ConfigFactory)
}

/** The config server's address for the factory's country. */
interface HostProvider {
    val host: String

    fun initialize(cloudConfig: ConfigFactory)
}

/** Sends checkUpdate's POST; the answer's body, or null when there is none. */
fun interface RequestClient {
    fun post(url: String, headers: Map<String, String>, body: ByteArray): ByteArray?
}

object NetworkType {
    const val NONE = "NONE"
    const val WIFI = "WIFI"
    const val MOBILE = "MOBILE"

    /** The type that means no connection. */
    fun get() = NONE
}

/** The config servers by area. Settings: a run points them at its own servers. */
enum class AreaCode(var url: String) {
    CN(System.getProperty("cloudconfig.host.cn", "http://localhost:8080")),
    SEA(System.getProperty("cloudconfig.host.sea", "http://localhost:8080"));

    fun host() = url
}

/** Decides whether one event is kept for statistics, at a ratio in percent. */
fun interface StatSampler {
    fun sample(ratio: Int): Boolean
}

/** What the host app tells the config server about itself. */
interface ContextProvider {
    fun packageName(): String

    fun userAgent(): String?
}

/*
 * Describes HTTP-DNS lookups and their answers. LookupRequest collects a path, query parameters,
 * headers, a mapper from LookupResult and a validator. LookupResult.parse turns an HTTP response
 * into addresses of one family. HostConfig holds the client header and the server domains per
 * environment, and ServerHostManager picks the server hosts for a preset domain by string
 * equality.
 */
package app.httpdns.server

import app.common.Logger
import app.httpdns.AppEnvironment
import app.network.http.HttpResponse
import com.heytap.httpdns.serverHost.ServerHostInfo
import org.json.JSONObject

/** One question for the HTTP-DNS server, with how its answer is turned into R and judged. */
class LookupRequest<R>(private val path: String, private val recordType: String = "A") {
    /**
     * Insertion-ordered, so parameters keep the order they were added in; param with a repeated
     * name replaces the earlier value.
     */
    private val queryParams = LinkedHashMap<String, String>()
    private val headers = LinkedHashMap<String, String>()
    /**
     * Both stay null until onResult or validator is called.
     */
    private var onResult: ((LookupResult?) -> R?)? = null
    private var validator: ((R?) -> Boolean)? = null

    fun path() = path

    fun recordType() = recordType

    fun queryParams(): Map<String, String> = queryParams

    fun headers(): Map<String, String> = headers

    fun onResult() = onResult

    fun validator() = validator

    fun param(name: String, value: String) = apply { queryParams[name] = value }

    fun header(name: String, value: String) = apply { headers[name] = value }

    fun onResult(block: (LookupResult?) -> R?) = apply { onResult = block }

    fun validator(block: (R?) -> Boolean) = apply { validator = block }
}

/** The server's answer: the addresses of the record type asked for, and their time to live. */
class LookupResult(val success: Boolean, val ips: List<String>?, val message: String, val ttl: Long = 0) {
    override fun toString() = "LookupResult(success=$success, ips=$ips, ttl=$ttl, message=$message)"

    companion object {
        /**
         * The server answers 200 with {"host", "type", "ttl", "ips": [...]}, or an error status with
         * {"error": ...}. Addresses of another family than recordType (A: IPv4, AAAA: IPv6) are dropped.
         */
        fun parse(tag: String, url: String, response: HttpResponse?, recordType: String, env: AppEnvironment, logger: Logger?): LookupResult {
            // Every failure returns success false with null ips and a message; the ttl is then 0.
            if (response == null) return LookupResult(false, null, "no response from $url")
            // An empty body is read as {}, so a bare error status still yields a result, while a
            // body that is not JSON makes JSONObject throw.
            val json = JSONObject(response.bodyText().ifEmpty { "{}" })
            if (!response.isSuccessful() || json.has("error")) {
                // optString yields "" when there is no "error" key, so a 503 with an empty body
                // gives "503 ".
                return LookupResult(false, null, "${response.code} ${json.optString("error")}")
            }
            val array = json.optJSONArray("ips")
            val ips = (0 until (array?.length() ?: 0)).map { array!!.getString(it) }
                .filter { it.contains(':') == (recordType == "AAAA") }
            logger?.log(tag, "lookup $url in $env answered $ips")
            // Success needs at least one address left after filtering, and a missing ttl becomes
            // 60.
            return LookupResult(ips.isNotEmpty(), ips, if (ips.isEmpty()) "no $recordType record" else "ok", json.optLong("ttl", 60))
        }
    }
}

/** The header every lookup carries, and the server addresses. The addresses are settings. */
object HostConfig {
    class Header(private val name: String, private val value: String) {
        fun name() = name

        fun value() = value
    }

    class Defaults {
        /**
         * Read from system properties when HostConfig is first used, with the shown fallbacks.
         * These vars can be overwritten later.
         */
        var releaseHost: String = System.getProperty("httpdns.host", "https://dns.localhost")
        var testHost: String = System.getProperty("httpdns.host.test", "http://dns.localhost:8090")
        var backupHost: String = System.getProperty("httpdns.host.backup", "https://dns-backup.localhost")

        /** The server's domain for the environment; without one, the release domain. */
        fun presetHost(env: AppEnvironment? = null) = if (env == null || env.useLastHost()) releaseHost else testHost

        /**
         * Release uses backupHost, while TEST and DEV reuse testHost, the same host presetHost
         * gives them.
         */
        fun backupHost(env: AppEnvironment) = if (env.useLastHost()) backupHost else testHost
    }

    val header = Header("X-HttpDns-Client", "android")
    val defaults = Defaults()
}

/** The server hosts (IPs or domains) known for each preset domain. */
class ServerHostManager(private val hosts: List<ServerHostInfo>) {
    /** The hosts of that preset domain (all of them for null), or null when there are none. */
    fun getServerHostList(presetHost: String?): List<ServerHostInfo>? =
        hosts.filter { presetHost == null || it.presetHost == presetHost }.ifEmpty { null }
}

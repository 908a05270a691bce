/*
 * Pairs an API environment with a region. Only RELEASE makes useLastHost true, which steers
 * HostConfig to the release and backup hosts.
 */
package app.httpdns

import app.dns.ApiEnv

/** Where the HTTP-DNS client runs: its API environment and region. */
class AppEnvironment(val apiEnv: ApiEnv, val region: String) {
    /** Release clients fall back to the last (preset) host; test ones to the backup host. */
    fun useLastHost() = apiEnv == ApiEnv.RELEASE

    override fun toString() = "AppEnvironment($apiEnv, $region)"
}

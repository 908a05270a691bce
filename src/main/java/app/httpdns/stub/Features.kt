/*
 * Marker types that carry the IPv6 and app-trace configs a centre follows. toString gives only the
 * class's simple name, such as "Ipv6TraceFeature".
 */
package app.httpdns.stub

import com.heytap.nearx.okhttp.extension.AppTraceConfig
import com.heytap.nearx.okhttp.extension.IPv6Config

/** The cloud-config features of a centre: which of IPv6 and app trace it follows. */
open class DefaultFeature {
    override fun toString(): String = javaClass.simpleName
}

class AppTraceFeature(val appTraceConfig: AppTraceConfig) : DefaultFeature()

class Ipv6Feature(val ipv6Config: IPv6Config) : DefaultFeature()

class Ipv6TraceFeature(val ipv6Config: IPv6Config, val appTraceConfig: AppTraceConfig) : DefaultFeature()

package app.ipv6.service

import com.heytap.nearx.taphttp.core.HeyCenter

/** A centre's IPv6 service; also the config service the IPv6 features declare. */
class Ipv6Service(val center: HeyCenter)

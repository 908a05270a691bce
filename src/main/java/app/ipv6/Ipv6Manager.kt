/*
 * Singleton that gives each centre at most one Ipv6Service. register skips a centre that already
 * has one, so repeated calls keep the first service.
 */
package app.ipv6

import app.ipv6.service.Ipv6Service
import com.heytap.nearx.taphttp.core.HeyCenter

/** Gives the centres that use the IPv6 switcher their IPv6 service. */
class Ipv6Manager private constructor() {
    fun register(center: HeyCenter) {
        if (center.getComponent(Ipv6Service::class.java) == null) {
            center.regComponent(Ipv6Service::class.java, Ipv6Service(center))
        }
    }

    companion object {
        private val instance = Ipv6Manager()

        fun getInstance() = instance
    }
}

package app.common

import com.heytap.nearx.okhttp.extension.UnexpectedCallback
import com.heytap.nearx.taphttp.core.HeyCenter
import java.util.Collections
import java.util.WeakHashMap

/** Who this client is to the servers. */
interface IdService {
    val clientId: String
}

object UnexpectedCallbackHelper {
    fun setCallback(center: HeyCenter, callback: UnexpectedCallback) {
        center.regComponent(UnexpectedCallback::class.java, callback)
    }
}

/** The user agent of each centre's requests. */
object UserAgentHelper {
    private val agents = Collections.synchronizedMap(WeakHashMap<HeyCenter, String>())

    fun setUserAgent(center: HeyCenter, userAgent: String) {
        agents[center] = userAgent
    }

    fun getUserAgent(center: HeyCenter): String? = agents[center]
}

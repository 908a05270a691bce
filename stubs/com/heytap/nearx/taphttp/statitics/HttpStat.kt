// Stand-in for the network SDK's HTTP statistics (outside code, not served): it keeps the events
// it is given, as "event url", while enabled.
package com.heytap.nearx.taphttp.statitics

import android.content.SharedPreferences
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.taphttp.core.HeyCenter
import java.util.concurrent.CopyOnWriteArrayList

class HttpStatConfig(var enable: Boolean = false, var sampleRatio: Int = 100)

class HttpStatHelper(val center: HeyCenter, val config: HttpStatConfig, val prefs: SharedPreferences) {
    val events = CopyOnWriteArrayList<String>()

    fun record(event: String, call: Call) {
        if (config.enable) events.add("$event ${call.request.url}")
    }
}

/*
 * Forwards call start, end and failure to the wrapped listener first, then records the event name
 * and call with the stat helper. Any other event falls to the base EventListener and is not
 * forwarded.
 */
package app.httpdns.stub

import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import java.io.IOException
import java.util.concurrent.Executor

/** Passes each event to the delegate, and to the stat helper (on the dispatcher when there is one). */
class HttpStatEventListener(
    private val delegate: EventListener,
    private val dispatcher: Executor?,
    private val httpStatHelper: HttpStatHelper?
) : EventListener() {

    private fun stat(event: String, call: Call) {
        val helper = httpStatHelper ?: return
        // execute returns Unit, so the elvis branch runs only when dispatcher is null. With a
        // dispatcher, recording happens later on its thread.
        dispatcher?.execute { helper.record(event, call) } ?: helper.record(event, call)
    }

    override fun callStart(call: Call) {
        delegate.callStart(call)
        stat("callStart", call)
    }

    override fun callEnd(call: Call) {
        delegate.callEnd(call)
        stat("callEnd", call)
    }

    override fun callFailed(call: Call, e: IOException) {
        delegate.callFailed(call, e)
        stat("callFailed", call)
    }
}

/*
 * Wraps an event listener factory so that the listener for each call is an HttpStatEventListener
 * around the delegate's listener. That listener is given the center's dispatcher and its
 * HttpStatHelper component.
 */
package app.httpdns.stub

import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

class HeyEventListenerFactory private constructor(val delegate: EventListener.Factory, val center: HeyCenter?) : EventListener.Factory {

    override fun create(call: Call): EventListener {
        val httpStatHelper = center?.getComponent(HttpStatHelper::class.java)
        return HttpStatEventListener(
            delegate.create(call),
            center?.dispatcher(),
            httpStatHelper
        )
    }

    companion object {
        @JvmStatic
        fun wrap(factory: EventListener.Factory, center: HeyCenter?): EventListener.Factory {
            // Wrapping an already wrapped factory reuses its delegate, so statistics listeners
            // never stack. With a null center the listener gets a null dispatcher and a null
            // helper.
            return when(factory){
                is HeyEventListenerFactory ->{
                    HeyEventListenerFactory(factory.delegate, center)
                }

                else ->{
                    HeyEventListenerFactory(factory, center)
                }
            }
        }
    }
}

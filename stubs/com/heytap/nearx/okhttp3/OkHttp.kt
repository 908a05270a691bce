// Stand-in for the network SDK's HTTP client types (outside code, not served): what the app's DNS
// and event hooks use of them.
package com.heytap.nearx.okhttp3

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL

fun interface Dns {
    fun lookup(hostname: String): List<InetAddress>

    companion object {
        /** The system resolver. */
        @JvmField
        val SYSTEM = Dns { InetAddress.getAllByName(it).toList() }
    }
}

class Request(val url: URL, val fromCache: Boolean = false)

class Address(private val url: URL) {
    fun url() = url
}

/** A connection's target: the request's address, the socket it used, and how that was found. */
class Route(private val address: Address, private val socketAddress: InetSocketAddress, val dnsType: Int) {
    fun address() = address

    fun socketAddress() = socketAddress
}

class Call(val request: Request)

abstract class EventListener {
    open fun callStart(call: Call) {}

    open fun callEnd(call: Call) {}

    open fun callFailed(call: Call, e: IOException) {}

    fun interface Factory {
        fun create(call: Call): EventListener
    }
}

interface Interceptor

class OkHttpClient {
    class Builder {
        private val interceptors = ArrayList<Interceptor>()

        fun interceptors(): MutableList<Interceptor> = interceptors

        fun addInterceptor(interceptor: Interceptor) = apply { interceptors.add(interceptor) }
    }
}

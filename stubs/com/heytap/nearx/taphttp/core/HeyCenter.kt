// Stand-in for the network SDK's centre (outside code, not served): its service and component
// registries, its logger and context, a dispatcher, its header hooks, and lookup: the lookup
// providers registered with it answer first, then the callback it is given.
package com.heytap.nearx.taphttp.core

import android.content.Context
import app.common.Logger
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Addresses of a host, and how they were found (a DnsType value). */
class IpInfo(val host: String, val dnsType: Int, val inetAddressList: List<InetAddress>?)

fun interface LookupCallback {
    fun lookup(): List<IpInfo>
}

/** Hears the headers of each response the client receives. */
fun interface ResponseHeaderInterceptor {
    fun onResponseHeaders(url: String, headers: Map<String, String>)
}

/** Adds headers to each request the client sends. */
fun interface RequestHeaderHandle {
    fun headers(url: String): Map<String, String>
}

class HeyCenter(val context: Context, val logger: Logger) {
    private val components = ConcurrentHashMap<Class<*>, Any>()
    private val lookupProviders = CopyOnWriteArrayList<(String, Int) -> List<IpInfo>?>()
    private val dispatcher: Executor = Executors.newSingleThreadExecutor(daemon("hey-dispatcher"))

    fun <T : Any> regComponent(type: Class<T>, component: T) {
        components[type] = component
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getComponent(type: Class<T>): T? = components[type] as T?

    fun dispatcher() = dispatcher

    val responseHeaderInterceptors = CopyOnWriteArrayList<ResponseHeaderInterceptor>()
    val requestHeaderHandles = CopyOnWriteArrayList<RequestHeaderHandle>()

    fun addResponseHeaderInterceptors(interceptor: ResponseHeaderInterceptor) {
        responseHeaderInterceptors.add(interceptor)
    }

    fun addRequestHeaderHandle(handle: RequestHeaderHandle) {
        requestHeaderHandles.add(handle)
    }

    /** A provider answers (host, port) with addresses, or null / empty to pass. */
    fun addLookupProvider(provider: (String, Int) -> List<IpInfo>?) {
        lookupProviders.add(provider)
    }

    fun lookup(host: String, port: Int, fromCache: Boolean, url: String, callback: LookupCallback): List<IpInfo> {
        for (provider in lookupProviders) {
            provider(host, port)?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        return callback.lookup()
    }

    companion object {
        private val services = ConcurrentHashMap<Class<*>, Any>()
        private val ioPool = Executors.newCachedThreadPool(daemon("hey-io"))

        private fun daemon(name: String) = java.util.concurrent.ThreadFactory { Thread(it, name).apply { isDaemon = true } }

        @JvmStatic
        fun <T : Any> addService(type: Class<T>, service: T) {
            services[type] = service
        }

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T> getService(type: Class<T>): T? = services[type] as T?

        @JvmStatic
        fun getIOExcPool(): ExecutorService = ioPool
    }
}

package app.dalnolia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import app.cloud.config.Environment
import app.common.LogLevel
import app.common.Logger
import app.dalnolia.api.BytesSource
import app.dalnolia.api.ContextProvider
import app.dalnolia.api.Converter
import app.dalnolia.api.EntityProvider
import app.dalnolia.api.RequestClient
import app.dalnolia.api.StatSampler
import app.dalnolia.api.UpdateTask
import app.dalnolia.data.ConfigData
import app.dalnolia.method.ConfigState
import app.dalnolia.method.QueryParams
import app.dalnolia.params.ParameterHandler
import app.dalnolia.thread.TaskScheduler
import app.dalnolia.utils.MethodErrors
import cloudconfig.method.ConfigMethod
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The cloud-config client: it stores each config's rows by config id, and answers the methods of
 * annotated interfaces (create) from them.
 */
class ConfigFactory(val context: Context, val logger: Logger = Logger(LogLevel.LEVEL_INFO)) {

    var productId = ""
    var countryCode: String? = null
    var networkEnabled = true
    var debuggable = false
    var updateTask: UpdateTask? = null
    var requestClient: RequestClient? = null
    var requestParams: RequestParams? = null
    var contextProvider: ContextProvider? = null
    var sampler: StatSampler? = null
    var sampleRatio = 0

    /** The features chosen for this factory, each with the config services it declares. */
    val features = LinkedHashMap<Any, List<Class<*>>>()
    val listenerRegistry = ConfigListenerRegistry()

    private val traces = ConcurrentHashMap<String, ConfigTrace>()
    private val store = ConcurrentHashMap<String, List<CoreEntity>>()
    private val services = ConcurrentHashMap<Class<*>, Pair<String, Int>>()
    private val methods = ConcurrentHashMap<Method, ConfigMethod>()
    private val providers = ConcurrentHashMap<String, EntityProvider<*>>()
    private val converterFactories = CopyOnWriteArrayList(listOf(EntityFactory.create()))
    private val providerFactories = CopyOnWriteArrayList(listOf(ProviderFactory.create()))

    @Volatile
    private var initialized = false

    @Volatile
    private var firstLoad = true

    fun logger() = logger

    fun isInitialized() = initialized

    /** True until the factory has stored data of its own. */
    fun isFirstLoad() = firstLoad

    /**
     * Sets up the update task (which may load the hardcode config), then tells the listeners of
     * each connectivity change. The factory is then initialized.
     */
    @Suppress("DEPRECATION")
    fun initialize(): ConfigFactory {
        updateTask?.initialize(this)
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                listenerRegistry.onNetworkChanged(NetworkHelper.type(context))
            }
        }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        initialized = true
        return this
    }

    fun getTrace(configCode: String): ConfigTrace = traces.getOrPut(configCode) { ConfigTrace(configCode) }

    fun getConfigTrace(configId: String) = getTrace(configId)

    fun entities(configId: String): List<CoreEntity> = store[configId] ?: emptyList()

    /** Converter factories answer newest first; provider factories in list order. */
    fun registerProvider(factory: (Class<*>, Type) -> Converter<*, Any>?) {
        converterFactories.add(factory)
    }

    fun insertProvider(index: Int, factory: (ConfigFactory, String, Int) -> EntityProvider<*>?) {
        providerFactories.add(index, factory)
    }

    fun provider(configCode: String, configType: Int): EntityProvider<*> = providers.getOrPut(configCode) {
        providerFactories.firstNotNullOf { it(this, configCode, configType) }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> converter(dataClass: Class<T>, entityType: Type): Converter<T, Any>? =
        converterFactories.asReversed().firstNotNullOfOrNull { it(dataClass, entityType) } as Converter<T, Any>?

    /** Parameter annotations beyond the four that ConfigMethod knows: none, so they are ignored. */
    fun parseAnnotation(method: Method, p: Int, type: Type, annotations: Array<Annotation>, annotation: Annotation): ParameterHandler<*>? = null

    /** The config id and type declared for the class through create, else ("", 0). */
    fun <T> getConfig(service: Class<*>): Pair<String, Int> = services[service] ?: Pair("", 0)

    fun setHardcodeSource(source: BytesSource) {
        storeConfigs(source.read(), ConfigState.LOADED)
    }

    /**
     * Stores configs in ConfigLoader's JSON form and moves their traces to [state]. A config is
     * kept only when it is new or of another version. Returns the configs stored.
     */
    fun storeConfigs(json: ByteArray, state: Int): List<ConfigData> = ConfigLoader.parse(json).mapNotNull { (data, rows) ->
        val trace = getTrace(data.configId)
        if (store.containsKey(data.configId) && trace.version == data.version) return@mapNotNull null
        store[data.configId] = rows
        if (trace.configType == 0) trace.configType = data.configType
        firstLoad = false
        trace.moveTo(state, data.version)
        data
    }

    /**
     * Asks the config server at the update task's url for newer versions of the stored configs,
     * stores them as updated and tells the listeners. A failed ask moves the configs that have no
     * data yet to failed. Returns whether the server answered. One update runs at a time.
     */
    @Synchronized
    fun checkUpdate(): Boolean {
        val url = updateTask?.url().orEmpty()
        val client = requestClient
        if (!networkEnabled || url.isEmpty() || client == null) return false
        val known = JSONArray()
        traces.values.forEach { known.put(JSONObject().put("id", it.configId).put("version", it.version)) }
        val body = JSONObject().put("productId", productId).put("configs", known)
        requestParams?.let { body.put("channelId", it.channelId).put("secretNumber", it.secretNumber).put("region", it.region) }
        contextProvider?.let { body.put("packageName", it.packageName()) }
        val headers = mapOf("Content-Type" to "application/json", "User-Agent" to contextProvider?.userAgent().orEmpty())
        val answer = try {
            client.post(url, headers, body.toString().toByteArray())
        } catch (e: Exception) {
            logger.warn("ConfigFactory", "checkUpdate failed: $e")
            null
        }
        if (answer == null) {
            traces.values.filter { it.currentState() == ConfigState.INIT }.forEach { it.moveTo(ConfigState.FAILED) }
            return false
        }
        val changed = storeConfigs(answer, ConfigState.UPDATED)
        if (sampler?.sample(sampleRatio) == true) logger.info("ConfigFactory", "stat: checkUpdate from $url stored $changed")
        if (changed.isNotEmpty()) {
            listenerRegistry.onConfigListChanged(changed)
            changed.forEach { listenerRegistry.onConfigChanged(it.configType, it.configId, it.version, url) }
        }
        return true
    }

    /**
     * A proxy of the annotated interface: each call is parsed once by ConfigMethod, its arguments
     * fill a QueryParams, and the config's observable answers it (subscribed ones wait for data).
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> create(service: Class<T>, configId: String = "", configType: Int = 0, subscribe: Boolean = false): T {
        if (configId.isNotBlank()) services[service] = Pair(configId, configType)
        val observables = ConcurrentHashMap<String, CloudObservable<Any>>()
        return Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, args ->
            if (method.declaringClass == Any::class.java) {
                return@newProxyInstance method.invoke(this, *(args ?: emptyArray()))
            }
            val configMethod = methods.getOrPut(method) { ConfigMethod.create(this, method) }
            val returnType = method.genericReturnType
            val rawType = MethodErrors.getRawType(returnType)
            val entityType = if (rawType == List::class.java && returnType is ParameterizedType) {
                MethodErrors.getParameterUpperBound(0, returnType)
            } else {
                returnType
            }
            val params = QueryParams(configMethod.name, rawType, entityType)
            configMethod.handlers?.forEachIndexed { i, handler -> handler?.apply(params, args?.get(i)) }
            observables.getOrPut(configMethod.name) {
                CloudObservable.create(this, configMethod.name, subscribe)
            }.query<Any>(params, ResultAdapter.DEFAULT)
        } as T
    }

    /** Builds a factory for a product; the built factory asks for updates at once, off the main thread. */
    class RequestBuilder {
        private var productId = ""
        private var updateTask: UpdateTask? = null
        private var environment = Environment.RELEASE
        private var logLevel = LogLevel.LEVEL_INFO
        private var requestClient: RequestClient? = null
        private var requestParams: RequestParams? = null
        private var contextProvider: ContextProvider? = null
        private var sampler: StatSampler? = null
        private var sampleRatio = 0
        private val features = LinkedHashMap<Any, List<Class<*>>>()

        fun productId(productId: String) = apply { this.productId = productId }

        fun paramInterceptor(task: UpdateTask) = apply { updateTask = task }

        fun environment(environment: Environment) = apply { this.environment = environment }

        fun logLevel(logLevel: LogLevel) = apply { this.logLevel = logLevel }

        fun requestHandler(client: RequestClient) = apply { requestClient = client }

        fun ids(params: RequestParams) = apply { requestParams = params }

        fun sampleRatio(sampler: StatSampler, ratio: Int) = apply {
            this.sampler = sampler
            sampleRatio = ratio
        }

        fun contextHelper(provider: ContextProvider) = apply { contextProvider = provider }

        fun addFeatures(feature: Any, vararg services: Class<*>) = apply { features[feature] = services.toList() }

        fun build(context: Context): ConfigFactory = ConfigFactory(context, Logger(logLevel)).also { factory ->
            factory.productId = productId
            factory.debuggable = environment == Environment.TEST
            factory.updateTask = updateTask
            factory.requestClient = requestClient
            factory.requestParams = requestParams
            factory.contextProvider = contextProvider
            factory.sampler = sampler
            factory.sampleRatio = sampleRatio
            factory.features.putAll(features)
            factory.initialize()
            TaskScheduler.execute { factory.checkUpdate() }
        }
    }
}

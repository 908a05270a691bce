package app.dalnolia

import android.content.Context
import app.common.LogLevel
import app.common.Logger
import app.dalnolia.api.BytesSource
import app.dalnolia.api.Converter
import app.dalnolia.api.EntityProvider
import app.dalnolia.data.ConfigData
import app.dalnolia.method.ConfigState
import app.dalnolia.method.QueryParams
import app.dalnolia.params.ParameterHandler
import app.dalnolia.utils.MethodErrors
import cloudconfig.method.ConfigMethod
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import org.json.JSONArray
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

    /** Marks the factory initialized once its local data is in. */
    fun initialize(): ConfigFactory {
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
     * Stores configs given as a JSON array of {"id", "type", "version", "entities": [{field: value}]}
     * and moves their traces to [state]. A config is kept only when it is new or of another version.
     * Returns the configs stored.
     */
    fun storeConfigs(json: ByteArray, state: Int): List<ConfigData> {
        val configs = JSONArray(String(json, Charsets.UTF_8))
        val stored = ArrayList<ConfigData>()
        for (i in 0 until configs.length()) {
            val config = configs.getJSONObject(i)
            val data = ConfigData(config.getString("id"), config.optInt("type", 1), config.optInt("version", 0))
            val trace = getTrace(data.configId)
            if (store.containsKey(data.configId) && trace.version == data.version) continue
            val rows = config.optJSONArray("entities") ?: JSONArray()
            store[data.configId] = (0 until rows.length()).map { r ->
                val row = rows.getJSONObject(r)
                CoreEntity(row.keys().asSequence().associateWith { row.get(it).toString() })
            }
            if (trace.configType == 0) trace.configType = data.configType
            firstLoad = false
            trace.moveTo(state, data.version)
            stored.add(data)
        }
        return stored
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
}

/*
 * Runs one query for a config code against the entity provider the factory returns for index 0,
 * converts the raw results, and hands them to a ResultAdapter to shape the return value.
 * createAdapter gets a converter from the factory and lets a ParamsConverter rewrite the query's
 * maps in place. queryEntities picks a branch by provider kind and logs the outcome. On any
 * exception it passes an empty list to the adapter. The companion create returns a
 * SubscribedObservable when updates are subscribed, otherwise a plain instance.
 */
package app.dalnolia

import app.dalnolia.api.Converter
import app.dalnolia.api.EntityProvider
import app.dalnolia.api.ParamsConverter
import app.dalnolia.method.QueryParams
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import java.util.concurrent.atomic.AtomicBoolean

internal open class CloudObservable<T> internal constructor(val cloudConfig: ConfigFactory, val configCode: String) {

    /**
     * Observable对象名称
     */
    val name = "Observable[$configCode]"

    /**
     * Set after the first merge, so later calls with non-empty maps reuse the already rewritten
     * maps instead of converting them again.
     */
    private val initialized = AtomicBoolean()

    @Suppress("UNCHECKED_CAST")
    internal val entityProvider = cloudConfig.provider(configCode, 0) as EntityProvider<Any>

    ////////////////////////////////////////////////////////////////////////
    //
    // Query Methods
    //
    ////////////////////////////////////////////////////////////////////////

    internal fun <T> createAdapter(params: QueryParams, dataClass: Class<T>): Converter<T, Any>? {
        val converter = cloudConfig.converter(dataClass, params.entityType())
        // With both maps null or empty, the converter is returned without touching the flag, so a
        // later call with entries can still merge.
        if (!params.queryMap().isNullOrEmpty() || !params.extraMap().isNullOrEmpty()) {
            if (!initialized.get()) {
                mergeParams(converter, params.queryMap())
                mergeParams(converter, params.extraMap())
                initialized.set(true)
            }
        }
        return converter
    }

    internal open fun <R : Any> query(queryParams: QueryParams, adapter: ResultAdapter): R? {
        return queryEntities(queryParams, adapter)
    }

    /**
     * Replaces the map's entries with the ParamsConverter output, mutating the QueryParams maps
     * themselves; a plain converter or an empty map leaves them as they were.
     */
    private fun mergeParams(converter: Any?, params: MutableMap<String, String>?) {
        if (!params.isNullOrEmpty() && converter is ParamsConverter) {
            converter.convert(params).apply {
                params.clear()
                params.putAll(this)
            }
        }
    }

    internal fun <R : Any> queryEntities(queryParams: QueryParams, adapter: ResultAdapter): R? {
        return try {
            val entities = when (val provider = entityProvider) {
                is CoreEntityProvider -> {
                    val entityConverter = createAdapter(queryParams, CoreEntity::class.java)
                    provider.query(queryParams).toList().map {
                        @Suppress("UNCHECKED_CAST")
                        entityConverter?.convert(it) ?: it
                    }
                }
                is ListProvider -> {
                    provider.query(queryParams)
                }
                is EntityListProvider -> {
                    provider.query(queryParams)
                }
                else -> {
                    emptyList()
                }
            }
            cloudConfig.logger().debug("Query[$configCode]", "\n$queryParams, \nEntityProvider：${entityProvider.javaClass.simpleName}, \nQueryResult：$entities")
            adapter.adapt<T, R>(queryParams, entities as List<T>)
        } catch (e: Exception) {
            cloudConfig.logger().error("Query[$configCode]", "query entities failed , reason is $e")
            // The adapter still runs on failure, so a default value from the query can replace the
            // missing data.
            adapter.adapt<R, R>(queryParams, emptyList())
        }
    }

    companion object {

        internal fun <T> create(cloudConfig: ConfigFactory, configCode: String, subscribeUpdate: Boolean): CloudObservable<T> {
            return if (subscribeUpdate) {
                SubscribedObservable(cloudConfig, configCode)
            } else {
                CloudObservable(cloudConfig, configCode)
            }
        }
    }
}

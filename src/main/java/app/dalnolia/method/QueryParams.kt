package app.dalnolia.method

import java.lang.reflect.Type

/**
 * One call of a config method: the fields to match (queryMap), the fields to match in part
 * (extraMap), the @Default value, and the types it returns.
 */
class QueryParams(val configCode: String, private val returnType: Class<*>, private val entityType: Type) {
    private val queryMap = mutableMapOf<String, String>()
    private var extraMap: MutableMap<String, String>? = null
    var defaultValue: Any? = null

    fun entityType() = entityType

    fun returnType() = returnType

    fun queryMap() = queryMap

    fun extraMap() = extraMap

    fun extraMapOrNew() = extraMap ?: mutableMapOf<String, String>().also { extraMap = it }

    fun defaultValue() = defaultValue

    override fun toString() =
        "QueryParams[$configCode] returnType=${returnType.simpleName}, entityType=$entityType, " +
                "queryMap=$queryMap, extraMap=$extraMap, default=$defaultValue"
}

/** A config's states: INIT before any data, LOADED from local data, UPDATED from the server. */
object ConfigState {
    const val FAILED = -1
    const val INIT = 0
    const val LOADED = 1
    const val UPDATED = 2

    /** Updated data counts as loaded too. */
    fun isLoaded(state: Int) = state >= LOADED

    fun isUpdated(state: Int) = state == UPDATED

    fun isFailed(state: Int) = state == FAILED
}

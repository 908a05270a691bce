/*
 * Each handler writes one method argument, chosen by index, into a QueryParams. DefaultHandler
 * sets its default value and QueryNameHandler sets one named field. The two map handlers copy
 * every entry, into queryMap() or extraMapOrNew() respectively.
 */
package app.dalnolia.params

import app.dalnolia.method.QueryParams
import java.lang.reflect.Method

/** Puts one argument of a config method into the QueryParams being built. */
abstract class ParameterHandler<T>(val method: Method, val index: Int) {

    /**
     * Called with the argument at index. A null value leaves params unchanged in every handler
     * except DefaultHandler, which stores the null.
     */
    abstract fun apply(params: QueryParams, value: T?)

    class DefaultHandler(method: Method, index: Int) : ParameterHandler<Any>(method, index) {
        override fun apply(params: QueryParams, value: Any?) {
            params.defaultValue = value
        }
    }

    class QueryNameHandler(method: Method, index: Int, private val fieldName: String) : ParameterHandler<Any>(method, index) {
        override fun apply(params: QueryParams, value: Any?) {
            value?.let { params.queryMap()[fieldName] = it.toString() }
        }
    }

    /** Each entry must match exactly. */
    class QueryMapHandler(method: Method, index: Int) : ParameterHandler<Map<String, Any?>>(method, index) {
        override fun apply(params: QueryParams, value: Map<String, Any?>?) {
            // Null entry values are skipped and the rest are stored as toString(), so {"a": 1,
            // "b": null} adds only "a" -> "1".
            value?.forEach { (key, v) -> v?.let { params.queryMap()[key] = it.toString() } }
        }
    }

    /** Each entry matches a field that contains it. */
    class QueryLikeHandler(method: Method, index: Int) : ParameterHandler<Map<String, Any?>>(method, index) {
        override fun apply(params: QueryParams, value: Map<String, Any?>?) {
            value?.forEach { (key, v) -> v?.let { params.extraMapOrNew()[key] = it.toString() } }
        }
    }
}

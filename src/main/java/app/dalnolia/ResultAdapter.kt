/*
 * Turns the list a query produced into the value handed back to the caller. DEFAULT fills an empty
 * result from the query's default value, then unwraps the first element unless the declared return
 * type is List.
 */
package app.dalnolia

import app.dalnolia.method.QueryParams

interface ResultAdapter {

    fun <ResultT, ReturnT> adapt(queryParams: QueryParams, result: List<ResultT>?): ReturnT?

    companion object Holder {

        /**
         * The default callback adapter
         */
        val DEFAULT: ResultAdapter = object : ResultAdapter {
            override fun <ResultT, ReturnT> adapt(queryParams: QueryParams, result: List<ResultT>?): ReturnT? {
                var resultList = result
                var returnObject: Any? = resultList
                if (resultList.isNullOrEmpty()) {
                    // A non-list default becomes a one-element list, e.g. default "x" gives ["x"];
                    // a List default is used as given.
                    resultList = queryParams.defaultValue().toList() as List<ResultT>?
                    returnObject = resultList
                }
                // For a non-List return type, e.g. [a, b] returns a and an empty list returns
                // null.
                if (List::class.java != queryParams.returnType()) {
                    returnObject = if (resultList.isNullOrEmpty()) {
                        null
                    } else {
                        resultList?.get(0)
                    }
                }
                return returnObject as ReturnT
            }

            fun Any?.toList() =
                    this?.let { it as? List<Any?> ?: listOf(it) }
        }
    }
}

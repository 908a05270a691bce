package app.dalnolia.api

/** Turns a stored value into the type a config method returns. */
interface Converter<F, T> {
    fun convert(value: F): T?
}

/** A converter that may also rewrite a query's field maps before they are matched. */
interface ParamsConverter {
    fun convert(params: Map<String, String>): Map<String, String>
}

/** Answers the queries of one config. */
interface EntityProvider<out T> {
    fun query(params: app.dalnolia.method.QueryParams): List<T>
}

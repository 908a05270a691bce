package app.common.url

import java.net.URLEncoder

/** Adds query parameters to a URL. */
class UrlBuilder private constructor(private val url: String) {
    private val params = ArrayList<Pair<String, String>>()

    fun addParam(name: String, value: String) = apply { params.add(name to value) }

    fun build(): String {
        if (params.isEmpty()) return url
        val query = params.joinToString("&") { (name, value) -> enc(name) + "=" + enc(value) }
        return url + (if (url.contains('?')) "&" else "?") + query
    }

    private fun enc(text: String) = URLEncoder.encode(text, "UTF-8")

    companion object {
        fun parse(url: String) = UrlBuilder(url)
    }
}

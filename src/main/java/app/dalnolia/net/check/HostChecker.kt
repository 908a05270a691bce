/*
 * Singleton whose isAvailable treats any non-blank host string as available, with no further
 * check.
 */
package app.dalnolia.net.check

class HostChecker private constructor() {
    /** A cached host is usable when there is one. */
    fun isAvailable(host: String) = host.isNotBlank()

    companion object {
        private val instance = HostChecker()

        fun getInstance() = instance
    }
}

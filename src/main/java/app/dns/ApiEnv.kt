/*
 * Names the API environments; isTestEnv counts both TEST and DEV as test. DnsResult carries a
 * connection's success, code and message.
 */
package app.dns

enum class ApiEnv {
    RELEASE, TEST, DEV
}

object ApiEnvUtil {
    fun isTestEnv(apiEnv: ApiEnv) = apiEnv != ApiEnv.RELEASE
}

/** The outcome of a connection made with a looked-up address. */
class DnsResult(private val success: Boolean, private val code: Int, private val message: String?) {
    fun success() = success

    fun code() = code

    fun message() = message
}

package app.cloud.config

/** The cloud-config servers a client talks to: the test ones or the release ones. */
enum class Environment {
    TEST, RELEASE
}

package app.dalnolia.api

/** Config data in the factory's JSON form (see ConfigFactory.storeConfigs). */
fun interface BytesSource {
    fun read(): ByteArray
}

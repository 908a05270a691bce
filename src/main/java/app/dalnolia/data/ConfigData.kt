package app.dalnolia.data

/** One config as stored: its id, type and version. */
data class ConfigData(val configId: String, val configType: Int, val version: Int)

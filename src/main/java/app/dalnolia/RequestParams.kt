package app.dalnolia

/** Who asks for updates: sent with each checkUpdate. */
data class RequestParams(val channelId: String, val secretNumber: String, val region: String)

package app.dalnolia

/** The config and CN server addresses. Settings: a run points them at its own servers. */
object AreaEnv {
    var configBase: String = System.getProperty("cloudconfig.url", "https://config.localhost")
    var cnBase: String = System.getProperty("cloudconfig.url.cn", "https://cn.config.localhost")

    fun configUrl(path: String) = configBase + path

    fun cnUrl() = cnBase
}

/** A config server for an area; also the entity of the config keyed by the config host. */
class AreaHostEntity(var areaCode: String = "", var host: String = "")

/** The config keyed by the config host: its entities give each country's config server. */
interface ConfigItem {
    fun query(@com.heytap.nearx.cloudconfig.anotation.QueryName(fieldName = "areaCode") countryCode: String?): AreaHostEntity?
}

package app.dalnolia

import app.dalnolia.data.ConfigData
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import org.json.JSONArray

/**
 * Reads configs in their JSON form, an array of
 * {"id", "type" (default 1), "version" (default 0), "entities": [{field: value}]}.
 * The hardcode resources ship beside it.
 */
object ConfigLoader {
    fun parse(json: ByteArray): List<Pair<ConfigData, List<CoreEntity>>> {
        val configs = JSONArray(String(json, Charsets.UTF_8))
        return (0 until configs.length()).map { i ->
            val config = configs.getJSONObject(i)
            val rows = config.optJSONArray("entities") ?: JSONArray()
            ConfigData(config.getString("id"), config.optInt("type", 1), config.optInt("version", 0)) to
                    (0 until rows.length()).map { r ->
                        val row = rows.getJSONObject(r)
                        CoreEntity(row.keys().asSequence().associateWith { row.get(it).toString() })
                    }
        }
    }
}

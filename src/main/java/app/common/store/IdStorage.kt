package app.common.store

import android.content.Context
import app.common.IdService
import app.common.Logger
import java.util.UUID

/** The given id, else one made once and kept in the app's preferences. */
class IdStorage(context: Context, logger: Logger, id: String) : IdService {
    override val clientId: String = id.ifEmpty {
        val prefs = context.getSharedPreferences("hey_ids", Context.MODE_PRIVATE)
        prefs.getString("client_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("client_id", it).apply()
            logger.debug("IdStorage", "new client id $it")
        }
    }
}

/** The names of an app id's preferences and DNS database, so that several clients keep apart. */
class PrefsNameHelper(private val context: Context, private val logger: Logger, private val appId: String) {
    private val suffix = if (appId.isEmpty()) "" else "_$appId"

    fun prefsName() = "hey_network$suffix"

    fun dbName() = "hey_dns$suffix.db"
}

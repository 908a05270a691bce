/*
 * Keeps HTTP-DNS addresses in one SQLite table, one row per address. Every query and write is
 * filtered by the instance's tag, so instances with different tags can share one database file.
 * save replaces a host's rows and delete drops one address. query returns unexpired addresses in
 * rowid order, the order save inserted them, and leaves expired rows in place.
 */
package app.dns

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.common.Logger

/** The HTTP-DNS answers, per tag and host, each address with its expiry time. */
class DnsDatabase private constructor(context: Context, private val logger: Logger, dbName: String, private val tag: String) :
    SQLiteOpenHelper(context, dbName, null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE dns (tag TEXT NOT NULL, host TEXT NOT NULL, ip TEXT NOT NULL, expire INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Replaces the host's addresses. */
    fun save(host: String, ips: List<String>, ttlSeconds: Long) {
        // Expiry is in epoch milliseconds: a TTL of 60 gives now plus 60000.
        val expire = System.currentTimeMillis() + ttlSeconds * 1000
        writableDatabase.apply {
            // The delete and the inserts commit together or not at all, and an empty list just
            // clears the host.
            beginTransaction()
            try {
                delete("dns", "tag = ? AND host = ?", arrayOf(tag, host))
                ips.forEach { ip ->
                    insert("dns", null, ContentValues().apply {
                        put("tag", tag); put("host", host); put("ip", ip); put("expire", expire)
                    })
                }
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
        logger.debug("DnsDatabase", "saved $host -> $ips")
    }

    /** The host's addresses that have not expired. */
    fun query(host: String): List<String> = readableDatabase.query(
        "dns", arrayOf("ip"), "tag = ? AND host = ? AND expire > ?",
        arrayOf(tag, host, System.currentTimeMillis().toString()), null, null, "rowid"
    ).use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList() }

    fun delete(host: String, ip: String) {
        writableDatabase.delete("dns", "tag = ? AND host = ? AND ip = ?", arrayOf(tag, host, ip))
    }

    companion object {
        fun create(context: Context, logger: Logger, dbName: String, tag: String) = DnsDatabase(context, logger, dbName, tag)
    }
}

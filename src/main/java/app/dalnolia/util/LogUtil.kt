/*
 * Forwards debug messages unchanged to Android's Log.d under the given tag.
 */
package app.dalnolia.util

import android.util.Log

object LogUtil {
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }
}

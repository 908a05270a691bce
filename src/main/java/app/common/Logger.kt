package app.common

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

enum class LogLevel {
    LEVEL_VERBOSE, LEVEL_DEBUG, LEVEL_INFO, LEVEL_WARNING, LEVEL_ERROR, LEVEL_NONE
}

/**
 * Writes messages at or above its level to the Android log and hands every such message to its
 * hooks.
 */
class Logger(private val logLevel: LogLevel = LogLevel.LEVEL_INFO) {

    fun interface Hook {
        fun log(level: LogLevel, tag: String, message: String)
    }

    private val hooks = CopyOnWriteArrayList<Hook>()

    fun addHook(hook: Hook) {
        hooks.addIfAbsent(hook)
    }

    fun log(tag: String, message: String) = debug(tag, message)

    fun d(tag: String, message: String) = debug(tag, message)

    fun debug(tag: String, message: String) = write(LogLevel.LEVEL_DEBUG, tag, message)

    fun info(tag: String, message: String) = write(LogLevel.LEVEL_INFO, tag, message)

    fun warn(tag: String, message: String) = write(LogLevel.LEVEL_WARNING, tag, message)

    fun error(tag: String, message: String) = write(LogLevel.LEVEL_ERROR, tag, message)

    private fun write(level: LogLevel, tag: String, message: String) {
        if (level < logLevel) return
        Log.println(Log.DEBUG + level.ordinal - 1, tag, message)
        hooks.forEach { it.log(level, tag, message) }
    }
}

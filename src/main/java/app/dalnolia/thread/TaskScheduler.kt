/*
 * A single daemon thread runs submitted tasks in submission order, so a slow task delays every
 * later one.
 */
package app.dalnolia.thread

import java.util.concurrent.Executors

/** Runs the client's background work, one task at a time, off the main thread. */
object TaskScheduler {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "config-task").apply { isDaemon = true } }

    fun execute(task: Runnable) {
        executor.execute(task)
    }
}

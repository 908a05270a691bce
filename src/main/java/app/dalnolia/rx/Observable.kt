/*
 * A minimal push source for one-shot waits. blockingGet registers a subscriber, calls the
 * ObservableOnSubscribe, and blocks until a value arrives through onNext or the timeout ends.
 * onNext fans a value out to the current subscribers on the scheduler chosen by observeOn, which
 * runs inline by default. Subscribers live in a copy-on-write list, so onNext may run while
 * blockingGet adds or removes one.
 */
package app.dalnolia.rx

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

fun interface ObservableOnSubscribe<T> {
    /** Called when a subscriber arrives; it may emit at once through the observable's onNext. */
    fun subscribe(subscriber: (T) -> Unit)
}

interface Subscriber {
    fun onError(e: Throwable)
}

object Schedulers {
    /**
     * Daemon threads named "config-io" do not keep the process alive, and the cached pool reuses
     * idle threads.
     */
    val IO: Executor = Executors.newCachedThreadPool { Thread(it, "config-io").apply { isDaemon = true } }
}

/**
 * A small push source: onNext hands a value to every current subscriber, on the scheduler set by
 * observeOn. blockingGet waits for the first value, maps it, and then disposes.
 */
class Observable<T> private constructor(
    private val onSubscription: ObservableOnSubscribe<T>,
    private val onDisposed: () -> Unit
) {
    private val subscribers = CopyOnWriteArrayList<(T) -> Unit>()
    @Volatile
    private var scheduler: Executor = Executor { it.run() }

    @Volatile
    var error: Throwable? = null
        private set

    fun observeOn(scheduler: Executor): Observable<T> {
        this.scheduler = scheduler
        return this
    }

    fun onNext(value: T) {
        subscribers.forEach { subscriber -> scheduler.execute { subscriber(value) } }
    }

    fun onError(e: Throwable) {
        error = e
    }

    fun <R> blockingGet(timeoutMillis: Long = 10_000, mapper: (T) -> R?): R? {
        val latch = CountDownLatch(1)
        var result: R? = null
        // The latch check lets only the first value be mapped; later values that arrive before
        // removal are ignored.
        val subscriber: (T) -> Unit = { value ->
            if (latch.count > 0) {
                result = mapper(value)
                latch.countDown()
            }
        }
        // Added before subscribe is called, so a value emitted through onNext from inside
        // subscribe is already delivered.
        subscribers.add(subscriber)
        try {
            onSubscription.subscribe(subscriber)
            // On timeout the result stays null. When a value came, the latch's countDown makes the
            // mapper's write visible here.
            latch.await(timeoutMillis, TimeUnit.MILLISECONDS)
        } finally {
            subscribers.remove(subscriber)
            // Runs even when subscribe throws, so the subscriber is always removed and onDisposed
            // always runs once per blockingGet.
            onDisposed()
        }
        return result
    }

    companion object {
        fun <T> create(onSubscription: ObservableOnSubscribe<T>, onDisposed: () -> Unit): Observable<T> =
            Observable(onSubscription, onDisposed)
    }
}

/*
 * Extends CloudObservable so a query waits until its config code has usable data, driven by state
 * changes from the config's trace. query registers this object as a state listener and blocks on
 * the subject on the IO scheduler, running queryEntities once the config code is emitted.
 * Subscribing checks the current state and fires at once if data is already available. Later state
 * changes go through onStateChanged. Disposing the subject unregisters the listener.
 */
package app.dalnolia

import app.dalnolia.method.ConfigState
import app.dalnolia.method.QueryParams
import app.dalnolia.rx.Observable
import app.dalnolia.rx.ObservableOnSubscribe
import app.dalnolia.rx.Schedulers
import app.dalnolia.rx.Subscriber
import java.util.concurrent.atomic.AtomicBoolean

internal class SubscribedObservable<T> internal constructor(private val config: ConfigFactory, configCode: String) : CloudObservable<T>(config, configCode), Subscriber, (Int) -> Unit {

    // Check whether the subscribe event has already fired
    private val fired = AtomicBoolean()

    private val state = config.getTrace(configCode)

    private val subject = Observable.create<String>(onSubscription = object : ObservableOnSubscribe<String> {
        override fun subscribe(subscriber: (String) -> Unit) {
            val currentState = state.currentState()
            // After init, loaded or failed local state fires; before init, only updated or failed
            // state fires, and any other state waits for a later change.
            if (config.isInitialized()) {
                if (ConfigState.isLoaded(currentState) || ConfigState.isFailed(currentState)) {
                    fireEvent("onConfigSubscribed, fireEvent user localResult ${state.describe()}")
                }
            } else {
                if (ConfigState.isUpdated(currentState) || ConfigState.isFailed(currentState)) {
                    fireEvent("onConfigSubscribed, fireEvent with netResult $currentState")
                } else {
                    config.logger().info(name, "onConfigSubscribed, wait for Init ...")
                }
            }
        }
    }, onDisposed = {
        state.unregister(this)
        config.logger().info(name, "onDisposed, unregister current observable ... ")
    })

    /**
     * Listener entry point: this object is registered as an (Int) -> Unit with the trace and
     * receives each new state here.
     */
    override fun invoke(newState: Int) {
        onStateChanged(newState)
    }

    override fun <R : Any> query(queryParams: QueryParams, adapter: ResultAdapter): R? {
        // Registering before blocking lets state changes that arrive during the wait reach
        // onStateChanged.
        state.register(this)
        return subject.observeOn(Schedulers.IO).blockingGet {
            // A null result is reported as an error on the subject and null is returned to the
            // caller.
            queryEntities<R>(queryParams, adapter) ?: run {
                onError(IllegalStateException("未匹配到符合条件的数据"))
                null
            }
        }
    }

    private fun onStateChanged(newState: Int) {
        // Updates and changed states fire every time. The first-load and failure branches below
        // apply only after init and only while nothing has fired yet.
        if (ConfigState.isUpdated(newState) || state.isChanged(newState)) {
            fireEvent("onConfigChanged, fireEvent with state: ${state.describe()}...")
        } else if (config.isInitialized() && !fired.get()) {
            // A loaded state fires here only when the factory reports it is not the first load.
            if (ConfigState.isLoaded(newState) && !config.isFirstLoad()) {
                fireEvent("onConfigLoaded, fireEvent for first time, state: ${state.describe()}")
            } else if (ConfigState.isFailed(newState)) {
                fireEvent("onConfigFailed, fireEvent for first time, state: ${state.describe(true)}")
            } else {
                config.logger().info(name, "onConfigStateChanged,  need not fireEvent, state: ${state.describe()}")
            }
        } else {
            config.logger().info(name, "onConfigStateChanged,  needn't fireEvent, state: ${state.describe()}")
        }
    }

    /**
     * Emits the config code to the subject and marks that an event has fired, which closes the
     * first-time branches of onStateChanged.
     */
    private fun fireEvent(message: String) {
        subject.onNext(configCode)
        fired.set(true)
        config.logger().info(name, message)
    }

    override fun onError(e: Throwable) {
        subject.onError(e)
    }
}

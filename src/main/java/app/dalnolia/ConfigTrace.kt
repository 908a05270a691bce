package app.dalnolia

import app.dalnolia.method.ConfigState
import java.util.concurrent.CopyOnWriteArrayList

/** The state of one config, with the callbacks that want to hear when it moves. */
class ConfigTrace(val configId: String) {
    var configType = 0

    @Volatile
    var version = -1
        private set

    @Volatile
    private var state = ConfigState.INIT

    @Volatile
    private var versionChanged = false

    private val observers = CopyOnWriteArrayList<(Int) -> Unit>()

    fun currentState() = state

    /** True when newState is a loaded state whose data replaced an earlier version. */
    fun isChanged(newState: Int) = ConfigState.isLoaded(newState) && versionChanged

    fun register(observer: (Int) -> Unit) {
        observers.addIfAbsent(observer)
    }

    fun unregister(observer: (Int) -> Unit) {
        observers.remove(observer)
    }

    fun observerCount() = observers.size

    fun moveTo(newState: Int, newVersion: Int = version) {
        versionChanged = version >= 0 && newVersion != version
        version = newVersion
        state = newState
        observers.forEach { it(newState) }
    }

    fun describe(detailed: Boolean = false) =
        "ConfigTrace[$configId] state=$state version=$version" + if (detailed) " type=$configType observers=${observers.size}" else ""
}

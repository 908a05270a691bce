package app.dalnolia

import app.dalnolia.data.ConfigData
import java.util.concurrent.CopyOnWriteArrayList

open class ConfigListener {
    open fun onConfigListChanged(configIdList: List<ConfigData>) {}

    open fun onConfigChanged(configType: Int, configId: String, version: Int, path: String) {}

    open fun onNetworkChanged(networkType: String) {}
}

/** Hands every event to the listeners registered with it. */
class ConfigListenerRegistry : ConfigListener() {
    private val listeners = CopyOnWriteArrayList<ConfigListener>()

    fun register(listener: ConfigListener) {
        listeners.addIfAbsent(listener)
    }

    override fun onConfigListChanged(configIdList: List<ConfigData>) = listeners.forEach { it.onConfigListChanged(configIdList) }

    override fun onConfigChanged(configType: Int, configId: String, version: Int, path: String) =
        listeners.forEach { it.onConfigChanged(configType, configId, version, path) }

    override fun onNetworkChanged(networkType: String) = listeners.forEach { it.onNetworkChanged(networkType) }
}

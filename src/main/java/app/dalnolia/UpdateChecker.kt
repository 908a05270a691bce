/*
 * Supplies the update-check endpoint built from a host resolved by DynamicAreaHost. On initialize
 * it adds the entity and provider factories to the config before setting up the host helper.
 */
package app.dalnolia

import app.dalnolia.api.UpdateTask

class UpdateChecker : UpdateTask {

    private val regionHelper = DynamicAreaHost()

    override fun url(): String {
        val baseUrl = regionHelper.host
        // An empty string is returned when no host is resolved; otherwise the path is appended to
        // the host.
        return if (baseUrl.isNullOrEmpty()) {
            ""
        } else {
            "${baseUrl}/v2/checkUpdate"
        }
    }

    override fun initialize(cloudConfig: ConfigFactory) {
        cloudConfig.registerProvider(EntityFactory.create())
        cloudConfig.insertProvider(0, ProviderFactory.create())
        regionHelper.initialize(cloudConfig)
    }

    companion object {

        // brand name, kept as bytes
        private val BRAND = byteArrayOf(0x6f, 0x70, 0x70, 0x6f)

        /**
         * 服务区域的系统属性
         */
        val regionProp = "persist.sys.${String(BRAND)}.region"

        val regionMarkProp = "ro.${String(BRAND)}.regionmark"
    }
}

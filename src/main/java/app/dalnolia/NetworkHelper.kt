package app.dalnolia

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemProperties
import app.common.Logger
import app.dalnolia.api.NetworkType
import java.util.Locale

object NetworkHelper {
    @Suppress("DEPRECATION")
    fun type(context: Context): String {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val info = manager?.activeNetworkInfo
        return when {
            info == null || !info.isConnected -> NetworkType.NONE
            info.type == ConnectivityManager.TYPE_WIFI -> NetworkType.WIFI
            else -> NetworkType.MOBILE
        }
    }
}

object CountryResolver {
    /** The region the system declares (UpdateChecker.regionProp, then regionMarkProp), else the locale's country. */
    fun resolve(context: Context, logger: Logger): String {
        val region = listOf(UpdateChecker.regionProp, UpdateChecker.regionMarkProp)
            .map { SystemProperties.get(it, "") }.firstOrNull { it.isNotBlank() }
            ?: Locale.getDefault().country
        logger.debug("CountryResolver", "country of ${context.packageName} is $region")
        return region.uppercase()
    }
}

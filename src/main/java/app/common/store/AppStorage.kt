package app.common.store

import android.content.Context
import app.common.KeyValueService
import app.common.Logger

class AppStorage(private val context: Context, private val logger: Logger) : KeyValueService {
    override fun packageName(): String = context.packageName
}

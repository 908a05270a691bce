// Stand-in for the network SDK's app-trace types (outside code, not served).
package com.heytap.nearx.okhttp.trace

import app.common.Logger
import app.trace.TraceHelper
import com.heytap.nearx.okhttp3.Interceptor

/** The client interceptor that traces each call through the TraceHelper. */
class AppTraceInterceptor(val logger: Logger, val traceHelper: TraceHelper) : Interceptor

/** The trace settings a cloud config may declare. */
class TraceService

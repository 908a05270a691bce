/*
 * Wraps NetworkGate for retries and counts failures in a process-wide static counter.
 */
package com.obnorex.merge.http;

import com.obnorex.merge.http.base.BaseRequest;
import com.obnorex.merge.util.LogInfo;

/** The gate of RetryTask: sends like NetworkGate and counts the failed sends. */
public class NetworkRetryGate {
    public static int failedSends;
    public final boolean retrying;

    public NetworkRetryGate(boolean retrying) {
        this.retrying = retrying;
    }

    public boolean send(BaseRequest request) {
        // Constructed only to set NetworkGate's static retrying flag before the static send.
        new NetworkGate(retrying);
        return NetworkGate.send(request);
    }

    /**
     * send does not call this, so callers report failures here. The class lock keeps concurrent
     * increments from being lost.
     */
    public static synchronized void onSendFailed() {
        failedSends++;
        LogInfo.debug("send failed " + failedSends + " time(s)");
    }
}

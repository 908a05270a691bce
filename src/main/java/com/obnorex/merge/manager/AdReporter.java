/*
 * Singleton log of ad events as text lines. Lines are appended in call order to the public reports
 * list and echoed to the debug log, and nothing in this class removes entries.
 */
package com.obnorex.merge.manager;

import com.obnorex.merge.util.LogInfo;

import java.util.ArrayList;
import java.util.List;

/** Keeps the download and install events of the advertised APKs. */
public final class AdReporter {
    private static final AdReporter instance = new AdReporter();
    public final List<String> reports = new ArrayList<>();

    public static AdReporter getInstance() {
        return instance;
    }

    public synchronized void reportDownloadFinished(int slot) {
        report("downloadFinished slot=" + slot);
    }

    public synchronized void reportInstallStarted(int slot) {
        report("installStarted slot=" + slot);
    }

    /**
     * Package-private so AdOperateManager can add its own lines. It is synchronized like the
     * public methods, whose calls re-enter it on the same lock.
     */
    synchronized void report(String event) {
        reports.add(event);
        LogInfo.debug(event);
    }
}

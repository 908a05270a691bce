/*
 * Singleton that turns an APK-ready event into a text line, such as "apkReady ad=3 slot=1", and
 * hands it to AdReporter.
 */
package com.obnorex.merge.manager;

/** Operations on an advertised APK, reported through AdReporter. */
public final class AdOperateManager {
    private static final AdOperateManager instance = new AdOperateManager();

    public static AdOperateManager getInstance() {
        return instance;
    }

    public void reportApkReady(int adId, int slot) {
        AdReporter.getInstance().report("apkReady ad=" + adId + " slot=" + slot);
    }
}

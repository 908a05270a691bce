/*
 * Holds process-wide settings and device details in public static fields that other code reads and
 * writes directly, with no locking.
 */
package com.obnorex.merge.util;

import android.app.Activity;

public final class SdkInfo {
    /** The backend's address, a setting: requests are POSTed here. */
    public static String serverUrl = "http://127.0.0.1:8080/api";

    /**
     * These start empty and stay empty until some caller assigns them.
     */
    public static String appId = "";
    public static String channel = "";
    public static String imei = "";
    public static String imsi = "";
    public static String androidId = "";
    public static String packageName = "";
    public static String version = "";
    public static String userId = "";

    /**
     * Null until MainActivity.onCreate assigns it, and getActivity returns it as it is.
     */
    public static Activity activity;

    public static Activity getActivity() {
        return activity;
    }
}

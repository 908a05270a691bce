/*
 * Writes debug messages to the Android log under one fixed tag, so they can all be filtered
 * together.
 */
package com.obnorex.merge.util;

import android.util.Log;

public final class LogInfo {
    public static void debug(String msg) {
        Log.d("merge", msg);
    }
}

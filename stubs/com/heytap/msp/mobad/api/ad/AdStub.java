// Stand-in for the ad SDK (outside code, not served): shared by its ad classes. Every answer comes
// through the real callbacks, posted on the main looper; a caller can make the next load fail or
// answer no ad.
package com.heytap.msp.mobad.api.ad;

import android.os.Handler;
import android.os.Looper;

public final class AdStub {
    /** Set by a caller: the next load of any ad fails with code -1. */
    public static boolean failNextLoad = false;
    /** Set by a caller: the next native ad load succeeds with an empty list. */
    public static boolean emptyNextLoad = false;
    /** Set by a caller: the next banner has no ad view. */
    public static boolean noViewNext = false;

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Takes the failure switch now and answers the load on the main looper: true when it failed. */
    static void answerLoad(java.util.function.Consumer<Boolean> answer) {
        boolean fail = failNextLoad;
        failNextLoad = false;
        post(() -> answer.accept(fail));
    }
}

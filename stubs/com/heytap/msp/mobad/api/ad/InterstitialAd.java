// Stand-in for the ad SDK's interstitial (outside code, not served): one placeholder ad per load,
// shown and then closed through the real callbacks.
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;

import com.heytap.msp.mobad.api.listener.IBaseAdListener;
import com.heytap.msp.mobad.api.listener.IInterstitialAdListener;

public class InterstitialAd {
    public final String posId;
    IBaseAdListener listener;
    boolean loaded;

    public InterstitialAd(Activity activity, String posId) {
        this.posId = posId;
    }

    public void setAdListener(IInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        AdStub.answerLoad(fail -> {
            if (listener == null) {
                return;
            }
            loaded = !fail;
            if (fail) {
                listener.onAdFailed(-1, "no fill");
            } else {
                listener.onAdReady();
            }
        });
    }

    public void showAd() {
        AdStub.post(() -> {
            if (listener == null || !loaded) {
                return;
            }
            loaded = false;
            play();
        });
    }

    /**
     * Show and close come at once here; a real interstitial reports the close only when the user
     * dismisses it.
     */
    void play() {
        listener.onAdShow();
        listener.onAdClose();
    }

    public void destroyAd() {
        listener = null;
    }
}

// Stand-in for the ad SDK's interstitial video (outside code, not served): one placeholder video
// per load, played to the end and closed through the real callbacks.
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;

import com.heytap.msp.mobad.api.listener.IInterstitialVideoAdListener;

public class InterstitialVideoAd extends InterstitialAd {

    public InterstitialVideoAd(Activity activity, String posId, IInterstitialVideoAdListener listener) {
        super(activity, posId);
        this.listener = listener;
    }

    @Override
    void play() {
        listener.onAdShow();
        ((IInterstitialVideoAdListener) listener).onVideoPlayComplete();
        listener.onAdClose();
    }
}

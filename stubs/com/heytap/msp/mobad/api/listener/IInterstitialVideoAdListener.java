// Stand-in for the ad SDK's listener type (outside code, not served).
package com.heytap.msp.mobad.api.listener;

public interface IInterstitialVideoAdListener extends IBaseAdListener {
    void onVideoPlayComplete();
}

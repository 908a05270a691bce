// Stand-in for the ad SDK's listener types (outside code, not served): the callbacks the app overrides.
package com.heytap.msp.mobad.api.listener;

public interface IBaseAdListener {
    void onAdShow();

    void onAdFailed(int code, String msg);

    void onAdFailed(String msg);

    void onAdClick();

    void onAdClose();

    void onAdReady();
}

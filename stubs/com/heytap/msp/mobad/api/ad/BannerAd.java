// Stand-in for the ad SDK's banner (outside code, not served): a placeholder view that is shown on
// each load and reports clicks through the real callbacks.
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.heytap.msp.mobad.api.listener.IBannerAdListener;

public class BannerAd {
    public final String posId;
    private final TextView adView;
    private final boolean withView;
    private IBannerAdListener listener;

    public BannerAd(Activity activity, String posId) {
        this.posId = posId;
        withView = !AdStub.noViewNext;
        AdStub.noViewNext = false;
        adView = new TextView(activity);
        adView.setText("AD");
        adView.setGravity(Gravity.CENTER);
        adView.setTextColor(Color.WHITE);
        adView.setBackgroundColor(Color.rgb(0x1E, 0x5A, 0xA8));
        adView.setMinHeight(120);
        adView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdClick();
            }
        });
    }

    public View getAdView() {
        return withView ? adView : null;
    }

    public void setAdListener(IBannerAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        AdStub.answerLoad(fail -> {
            if (listener == null) {
                return;
            }
            if (fail) {
                listener.onAdFailed(-1, "no fill");
            } else {
                listener.onAdReady();
                listener.onAdShow();
            }
        });
    }

    public void destroyAd() {
        listener = null;
    }
}

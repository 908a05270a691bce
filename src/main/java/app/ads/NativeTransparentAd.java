package app.ads;

import android.view.View;

import demo.JSBridge;

/**
 * Native overlay shown beside the transparent interstitial; closed when that interstitial shows.
 */
public class NativeTransparentAd extends NativeAdBase {
	public static NativeTransparentAd instance = new NativeTransparentAd();

	public void closeAd() {
		if (adView != null) {
			View view = adView;
			JSBridge.m_Handler.post(() -> view.setVisibility(View.GONE));
		}
		if (adData != null) {
			adData.release();
			adData = null;
		}
		if (nativeAd != null) {
			nativeAd.destroyAd();
			nativeAd = null;
		}
	}
}

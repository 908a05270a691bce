/*
 * Singleton that loads and shows one interstitial ad and tracks readiness in adReady. adReady is
 * set by onAdReady and cleared when the ad is shown. Failures, clicks, closes and show attempts
 * made while not ready all call scheduleLoad. scheduleLoad retries one second later, reusing the
 * existing ad or creating one. Show and failure outcomes are reported to script through the
 * createInsertAd callback as "true" or "false", and show and click events are also forwarded as
 * script events.
 */
package app.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;

import com.heytap.msp.mobad.api.ad.InterstitialAd;
import com.heytap.msp.mobad.api.listener.IInterstitialAdListener;

import demo.ADMgr;
import demo.JSBridge;
import demo.MainActivity;

import layaair.game.browser.ConchJNI;
import layaair.game.browser.ExportJavaFunction;

public class InterstitialAdManager2 {
	@SuppressLint("StaticFieldLeak")
	public static final InterstitialAdManager2 instance = new InterstitialAdManager2();
	public InterstitialAd interstitialAd;
	public boolean adReady = false;

	public final IInterstitialAdListener adListener = new IInterstitialAdListener() {

		@Override
		public void onAdReady() {
			Log.d("InterstitialActivity", "onAdReady");
			adReady = true;

		}

		@Override
		public void onAdFailed(int code, String msg) {
			Log.d("InterstitialActivity", "插屏广告展示失败-onAdFailed" + "-----code=" + code + "---错误信息=" + msg);

			// The failure is reported as false to the waiting script callback before the retry is
			// queued.
			ExportJavaFunction.CallBackToJS(ADMgr.class , "createInsertAd", Boolean.toString(false));

			scheduleLoad();
		}

		@Deprecated
		@Override
		public void onAdFailed(String msg) {
		}

		@Override
		public void onAdShow() {
			Log.d("InterstitialActivity", "插屏广告展示成功-onAdShow");
			ConchJNI.RunJS("EventMgr.instance.event('ON_ANY_AD_SHOW')");
			MainActivity.interstitialReady = false;

			ExportJavaFunction.CallBackToJS(ADMgr.class , "createInsertAd", Boolean.toString(true));
		}

		@Override
		public void onAdClick() {
			ConchJNI.RunJS("EventMgr.instance.event('ON_ANY_AD_CLICK')");
			scheduleLoad();
			Log.d("InterstitialActivity", "插屏广告点击-onAdClick");
		}

		@Override
		public void onAdClose() {
			// The main activity's window state is restored once the ad closes.
			WindowHelper.restoreWindow(JSBridge.mMainActivity.getWindow());
			Log.d("InterstitialActivity", "插屏广告关闭-onAdClose");
			scheduleLoad();
		}

	};

	public boolean isAdReady() {
		return adReady;
	}

	public void loadAd() {
		// Each call builds a new ad object and assigns it over the previous reference.
		interstitialAd = new InterstitialAd((Activity) ADMgr.context, "INTERSTITIAL_POS_ID");
		interstitialAd.setAdListener(adListener);
		interstitialAd.loadAd();
	}

	public void showAd() {

		if (interstitialAd == null) {
			return;
		}

		// adReady is cleared before showing, so a second showAd before the next onAdReady falls
		// through to scheduleLoad.
		if (adReady) {
			adReady = false;
			interstitialAd.showAd();
			// Once this ad is shown, the native interstitial is closed.
			NativeInterstitialAd.instance.closeAd();
		} else {
			scheduleLoad();
		}
	}

	// Reloads the existing ad after a short delay, or creates one if none exists
	public final void scheduleLoad() {
		// Each call queues its own delayed run on ADMgr.m_Handler, and nothing here cancels
		// earlier ones.
		ADMgr.m_Handler.postDelayed(() -> {
			if (interstitialAd != null) {
				interstitialAd.loadAd();
			} else {
				loadAd();
			}
		}, 1000);
	}

	public void destroyAd() {
		if (interstitialAd != null) {
			interstitialAd.destroyAd();
			// After this, the next scheduleLoad creates a fresh ad through loadAd.
			interstitialAd = null;
		}
	}
}

/*
 * Shows a banner ad pinned to the bottom of ADMgr.bannerContainer, with requests spaced at least
 * minInterval milliseconds apart. Each accepted request destroys the previous banner before
 * building a new one and attaching its view. View changes are posted to JSBridge.m_Handler instead
 * of being made inline. Listener callbacks forward show and click events to the script layer
 * through ConchJNI.RunJS, and they coordinate with NativeBannerAd and MainActivity.
 */
package app.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.heytap.msp.mobad.api.ad.BannerAd;
import com.heytap.msp.mobad.api.listener.IBannerAdListener;

import demo.ADMgr;
import demo.JSBridge;
import demo.MainActivity;

import layaair.game.browser.ConchJNI;

public class BannerAdManager {

	public static long lastRequestTime = 0;
	public static long minInterval = 5000;
	@SuppressLint("StaticFieldLeak")
	public static BannerAd bannerAd;
	@SuppressLint("StaticFieldLeak")
	public static View bannerView;

	public static void showBanner() {
		// Only INVISIBLE stops the request here; any other visibility lets it proceed.
		if (ADMgr.bannerContainer.getVisibility() == View.INVISIBLE) {
			return;
		}

		// 检查时间间隔
		if (System.currentTimeMillis() - lastRequestTime < minInterval) {
			Log.d("BannerActivity", "Banner请求间隔小于" + minInterval);
			return;
		}

		// The timestamp is stamped before the ad is created, so a request that later fails still
		// counts toward the interval.
		lastRequestTime = System.currentTimeMillis();

		// 销毁旧Banner
		destroyBanner();

		// ADMgr.context must be an Activity, or this cast throws.
		bannerAd = new BannerAd((Activity) ADMgr.context, "BANNER_POS_ID");
		bannerView = bannerAd.getAdView();

		if (bannerView != null) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// Both posts go to the same handler, so the view is added before the visibility post
			// below runs.
			JSBridge.m_Handler.post(() -> {
				ADMgr.bannerContainer.addView(bannerView, lp);
			});
		}

		// 设置监听器
		bannerAd.setAdListener(new IBannerAdListener() {
			@Override
			public void onAdShow() {
				NativeBannerAd.instance.hideBanner();
				NativeBannerAd.instance.release();
				Log.d("BannerActivity", "Banner广告展示-onAdShow");
				ConchJNI.RunJS("EventMgr.instance.event('ON_ANY_AD_SHOW')");

			}

			@Override
			public void onAdReady() {
				Log.d("BannerActivity", "Banner广告准备完毕-onAdReady");
			}

			@Override
			public void onAdFailed(int code, String msg) {
				Log.d("BannerActivity", "Banner广告失败-onAdFailed" + "==code=" + code + ",Msg=" + msg);
			}

			@Override
			public void onAdFailed(String msg) {
				Log.d("BannerActivity", "Banner广告失败-onAdFailed" + msg);

			}

			@Override
			public void onAdClick() {
				Log.d("BannerActivity", "Banner广告点击-onAdClick");
				MainActivity.interstitialReady = false;
				NativeBannerAd.instance.loadBanner();
				ConchJNI.RunJS("EventMgr.instance.event('ON_ANY_AD_CLICK')");
			}

			@Override
			public void onAdClose() {
				Log.d("BannerActivity", "Banner广告关闭-onAdClose");
			}
		});
		JSBridge.m_Handler.post(() -> {
			if (bannerView != null) {
				bannerView.setVisibility(View.VISIBLE);
			}
		});
		// The listener is set before loading, so the load's callbacks reach it.
		bannerAd.loadAd();
	}

	public static void destroyBanner() {
		if (bannerAd != null) {
			bannerAd.destroyAd();
			bannerAd = null;
			// The old view is captured in a local because showBanner reassigns bannerView before
			// the posted removal runs.
			View oldView = bannerView;
			JSBridge.m_Handler.post(() -> ADMgr.bannerContainer.removeView(oldView));
		}
	}
}

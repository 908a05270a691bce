/*
 * Starts the app. After the base activity's onCreate, it hands itself and a main-looper handler to
 * the static bridge classes, lays a full-size banner container over the root layout, shows the
 * splash and starts the first ad loads.
 */
package demo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import app.ads.InterstitialAdManager;
import app.ads.InterstitialAdManager2;
import app.ads.InterstitialVideoManager;
import app.ads.LaunchActivity;
import app.ads.NativeIconAd;

import com.obnorex.merge.util.SdkInfo;

/**
 * Launcher activity: shows main_view with the splash over it, and joins the bridge, the ad
 * containers and the ad managers' first loads.
 */
public class MainActivity extends LaunchActivity {

	public static boolean interstitialReady = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JSBridge.mMainActivity = this;
		// One handler serves both JSBridge and ADMgr, so all their posted work runs in a single
		// queue on the main thread.
		JSBridge.m_Handler = new Handler(Looper.getMainLooper());
		ADMgr.m_Handler = JSBridge.m_Handler;
		ADMgr.context = this;
		SdkInfo.activity = this;
		ADMgr.vg = getRootLayout();
		ADMgr.bannerContainer = new RelativeLayout(this);
		// The container is added after the root's existing children, so it draws above them.
		ADMgr.vg.addView(ADMgr.bannerContainer, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		showSplash();
		NativeIconAd.instance.initContainer();
		// Both interstitial managers start loading here, so ADMgr.createInsertAd may later find
		// one of them ready.
		InterstitialAdManager.instance.loadAd();
		InterstitialAdManager2.instance.loadAd();
		InterstitialVideoManager.loadVideoAd();
	}
}

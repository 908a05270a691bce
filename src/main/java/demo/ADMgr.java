/*
 * Static entry points for showing ads. They rely on shared fields that MainActivity.onCreate
 * fills: the main-thread handler, the context, the root layout and a full-size banner container.
 * Methods that touch views post their work through m_Handler, so callers may be on any thread, but
 * only after onCreate has run, because until then the handler and the container are null.
 * Interstitial, video, banner and icon work is handed to the app.ads managers.
 */
package demo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.ads.BannerAdManager;
import app.ads.InterstitialAdManager;
import app.ads.InterstitialAdManager2;
import app.ads.InterstitialVideoManager;
import app.ads.NativeBannerAd;
import app.ads.NativeIconAd;

import java.io.InputStream;
import java.net.URL;

/**
 * The ads' shared state, and the static methods the game's JS calls.
 */
public class ADMgr {
	public static Context context;
	/**
	 * The main-looper handler shared with JSBridge; posting to it is how work from other threads
	 * reaches the views.
	 */
	public static Handler m_Handler;
	public static ViewGroup vg;
	public static RelativeLayout bannerContainer;
	public static boolean shouldShowIcon = true;

	/** Interstitial: the ready one, else the transparent one (which reloads when not ready). */
	public static void createInsertAd() {
		// The second manager wins whenever it has an ad ready; otherwise the call always goes to
		// the first manager.
		if (InterstitialAdManager2.instance.isAdReady()) {
			InterstitialAdManager2.instance.showAd();
		} else {
			InterstitialAdManager.instance.show();
		}
	}

	/** Interstitial video. */
	public static void createNativeInsertAd() {
		InterstitialVideoManager.showVideo();
	}

	/** Native banner, which falls back to the plain banner when it fails to load. */
	public static void showBanner() {
		m_Handler.post(() -> {
			bannerContainer.setVisibility(View.VISIBLE);
			NativeBannerAd.instance.loadBanner();
		});
	}

	public static void hideBanner() {
		m_Handler.post(() -> {
			// INVISIBLE keeps the container's layout space, unlike GONE. Both the native banner
			// and the plain banner are cleared, since either one may be showing.
			bannerContainer.setVisibility(View.INVISIBLE);
			NativeBannerAd.instance.hideBanner();
			BannerAdManager.destroyBanner();
		});
	}

	public static void loadIcon(double vertical, double horizontal, double scale, double mode) {
		NativeIconAd.instance.loadIcon(vertical, horizontal, scale, mode);
	}

	public static void hideIcon() {
		NativeIconAd.instance.hideIcon();
	}

	public static void disableIcon() {
		NativeIconAd.instance.disableIcon();
	}

	/** Loads the picture at url off the main thread, then sets it on the main thread. */
	public static void showImage(String url, ImageView view) {
		// Each call gets a new thread, because opening the URL blocks and Android refuses network
		// access on the main thread.
		new Thread(() -> {
			try (InputStream in = new URL(url).openStream()) {
				// decodeStream returns null for data it cannot decode, and that null is then set
				// on the view, which clears it.
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				m_Handler.post(() -> view.setImageBitmap(bitmap));
			} catch (Exception e) {
				// On any failure nothing is set on the view; only a debug line is logged.
				Log.d("ADMgr", "showImage failed: " + url + " " + e);
			}
		}).start();
	}
}

/*
 * Keeps one interstitial video ad in static state: loadVideoAd builds it with videoListener,
 * requests it and starts a Timer that retries loading, while the listener sets videoReady on
 * onAdReady and clears it on onAdShow. showVideo plays the ad only while videoReady is true, and
 * otherwise reports onAdFailed to the game through the createNativeInsertAd callback. loadVideoAd
 * must run before showVideo can play anything, since videoAd stays null until then.
 */
package app.ads;

import android.util.Log;

import com.heytap.msp.mobad.api.ad.InterstitialVideoAd;
import com.heytap.msp.mobad.api.listener.IInterstitialVideoAdListener;

import demo.ADMgr;
import demo.JSBridge;
import demo.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

import layaair.game.browser.ConchJNI;
import layaair.game.browser.ExportJavaFunction;

public class InterstitialVideoManager {

    public static InterstitialVideoAd videoAd;
    public static final IInterstitialVideoAdListener videoListener = new IInterstitialVideoAdListener() {

        @Override
        public void onAdFailed(String errMsg) {
            Log.d("IVideoActivity", "onAdFailed:errMsg=" + (errMsg == null ? "" : errMsg));
        }

        @Override
        public void onAdReady() {
            setVideoReady(true);
            Log.d("IVideoActivity", "onAdReady");
        }

        @Override
        public void onAdShow() {
            ConchJNI.RunJS("EventMgr.instance.event('ON_ANY_AD_SHOW')");
            Log.d("IVideoActivity", "onAdShow");
            setVideoReady(false);
        }

        @Override
        public void onAdClick() {
            ConchJNI.RunJS("EventMgr.instance.event('ON_ANY_AD_CLICK')");
            Log.d("IVideoActivity", "onAdClick");
        }

        @Override
        public void onVideoPlayComplete() {
            Log.d("IVideoActivity", "onVideoPlayComplete");
        }

        @Override
        public void onAdFailed(int code, String msg) {
            Log.d("IVideoActivity", "onAdFailed code:" + code + ", msg:" + msg);
        }

        @Override
        public void onAdClose() {
            Log.d("IVideoActivity", "onAdClose");
            // Closing only clears the shared flag; requesting the next ad is left to the timer.
            MainActivity.interstitialReady = false;
        }
    };
    public static boolean videoReady;

    public static boolean isVideoReady() {
        return videoReady;
    }

    public static InterstitialVideoAd getVideoAd() {
        return videoAd;
    }

    public static void loadVideoAd() {
        videoAd = new InterstitialVideoAd(JSBridge.mMainActivity, "AD_POS_ID_2", videoListener);
        videoAd.loadAd();
        Timer timer = new Timer();
        // The first run is immediate, then one every 30000 ms on the timer's own thread; each
        // loadVideoAd call starts another Timer.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Any exception is caught so the timer keeps running, since an uncaught one would
                // end the Timer thread and stop all retries.
                try {
                    // Skipped while an ad is ready, so loaded material is not requested again.
                    if (isVideoReady()) {
                        Log.w("IVideoActivity", "视频已经加载过了");
                        return;
                    }
                    getVideoAd().loadAd();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 30000);

    }

    public static void showVideo() {
        if (!videoReady) {
            ExportJavaFunction.CallBackToJS(ADMgr.class, "createNativeInsertAd", "onAdFailed");
            return;
        }
        MainActivity.interstitialReady = false;
        videoAd.showAd();
    }

    /**
     * Returns the value it stored.
     */
    public static boolean setVideoReady(boolean ready) {
        videoReady = ready;
        return ready;
    }
}

/*
 * Manages one interstitial ad: loadAd builds it with adListener and requests material, onAdReady
 * sets adReady, and show displays the ad only while that flag is set, clearing it first and
 * closing the transparent native ad. Calling show before any loadAd returns at once because
 * mInterstitialAd is still null. Clicks, closes and failures all call scheduleLoad, which one
 * second later reloads the existing ad or builds a new one. The listener passes click and show
 * events to the game's JavaScript and reports a failure back through the createInsertAd callback
 * with false.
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

public class InterstitialAdManager {
    @SuppressLint("StaticFieldLeak")
    public static final InterstitialAdManager instance = new InterstitialAdManager();
    public InterstitialAd mInterstitialAd;
    /**
     * Set only by onAdReady and cleared before showAd, so each completed load allows one display.
     */
    public boolean adReady = false;

    /**
     * 操作参考
     * InterstitialAdManager.instance.loadAd();
     * InterstitialAdManager.instance.show();
     */
    public void show() {
        if (null == mInterstitialAd) {
            return;
        }
        if (adReady) {
            adReady = false;
            mInterstitialAd.showAd();
            NativeTransparentAd.instance.closeAd();
        } else {
            // Not ready yet, so a reload is queued and a later show call can succeed.
            scheduleLoad();
        }
    }

    public final void scheduleLoad() {
        ADMgr.m_Handler.postDelayed(() -> {
            if (null != mInterstitialAd) {
                mInterstitialAd.loadAd();
            } else {
                loadAd();
            }
        }, 1000);
    }

    public void loadAd() {
        // Requires ADMgr.context to be an Activity, or the cast throws.
        mInterstitialAd = new InterstitialAd((Activity) ADMgr.context, "AD_POS_ID_1");
        mInterstitialAd.setAdListener(adListener);
        mInterstitialAd.loadAd();
    }

    public final IInterstitialAdListener adListener = new IInterstitialAdListener() {
        // 广告点击回调
        @Override
        public void onAdClick() {
            ConchJNI.RunJS("EventMgr.instance.event('ON_ANY_AD_CLICK')");
            scheduleLoad();
            Log.d("InterstitialTmMgr", "透明广告点击-onAdClick");
        }

        // 广告关闭回调
        @Override
        public void onAdClose() {
            DisplayUtil.hideSystemUI(JSBridge.mMainActivity.getWindow());
            Log.d("InterstitialTmMgr", "透明广告关闭-onAdClose");
            scheduleLoad();
        }

        // 广告展示失败回调
        @Override
        @Deprecated
        public void onAdFailed(String msg) {

        }

        // 广告展示失败回调
        @Override
        public void onAdFailed(int code, String msg) {
            Log.d("InterstitialTmMgr", "透明广告展示失败-onAdFailed-----code=" + code + "---错误信息=" + msg);
            ExportJavaFunction.CallBackToJS(ADMgr.class, "createInsertAd", Boolean.toString(false));
            scheduleLoad();
        }

        // 广告展示成功回调
        @Override
        public void onAdShow() {
            Log.d("InterstitialTmMgr", "透明广告展示成功-onAdShow");
            ConchJNI.RunJS("EventMgr.instance.event('ON_ANY_AD_SHOW')");
            // Clears the flag shared with MainActivity, which the video and native ad classes also
            // clear.
            MainActivity.interstitialReady = false;
        }

        // 广告物料准备完成通知
        @Override
        public void onAdReady() {
            Log.d("InterstitialTmMgr", "onAdReady");
            adReady = true;
        }
    };
}

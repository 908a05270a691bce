/*
 * Shows a native banner at the bottom of ADMgr.bannerContainer. loadBanner allows one request per
 * loadInterval, releases the previous ad, inflates a fresh banner view that is added hidden, and
 * requests one ad. On success the first item becomes adData and showBanner fills the view, binds
 * it and signals the game; on failure the standard banner from BannerAdManager is shown instead. A
 * click hides the banner and starts another load, while the close button only hides it.
 */
package app.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.heytap.msp.mobad.api.ad.NativeAdvanceAd;
import com.heytap.msp.mobad.api.listener.INativeAdvanceInteractListener;
import com.heytap.msp.mobad.api.listener.INativeAdvanceLoadListener;
import com.heytap.msp.mobad.api.params.INativeAdFile;
import com.heytap.msp.mobad.api.params.INativeAdvanceData;
import com.heytap.msp.mobad.api.params.NativeAdvanceContainer;
import com.qmhd.kbdmm2.nearme.gamecenter.R;

import demo.ADMgr;
import demo.JSBridge;
import demo.MainActivity;

import java.util.ArrayList;
import java.util.List;

import layaair.game.browser.ConchJNI;

public class NativeBannerAd extends NativeAdBase {

    @SuppressLint("StaticFieldLeak")
    public static NativeBannerAd instance = new NativeBannerAd();

    public void hideBanner() {
        if (adView != null) {
            // Hides the view but keeps the ad data, so showBanner can reveal it again.
            JSBridge.m_Handler.post(() -> adView.setVisibility(View.INVISIBLE));
        }
    }

    public void release() {
        // Frees the data and destroys the ad request, nulling both so a second call does nothing.
        if (null != adData) {
            adData.release();
            adData = null;
        }
        if (nativeAd != null) {
            nativeAd.destroyAd();
            nativeAd = null;
        }
    }

    @SuppressLint("InflateParams")
    public void loadBanner() {
        // With lastLoadTime at 10000 and the default 5000 ms interval, a call at 13000 returns
        // (3000 < 5000) while one at 15000 proceeds.
        if ((System.currentTimeMillis() - lastLoadTime) < loadInterval) {
            Log.d("Native_banner", "原生广告请求间隔小于" + loadInterval);
            return;
        }
        // The time is stamped before the request, so a failed load still blocks retries for the
        // whole interval.
        lastLoadTime = System.currentTimeMillis();
        // The previous data and ad are released before a new request replaces them.
        release();
        Activity act = (Activity) (ADMgr.context);
        nativeAd = new NativeAdvanceAd(act, "AD_POS_ID_3", new INativeAdvanceLoadListener() {
            @Override
            public void onAdSuccess(List<INativeAdvanceData> list) {
                // Only the first item is used; an empty or null list leaves adData null and
                // showBanner then does nothing.
                adData = null != list && list.size() > 0 ? list.get(0) : null;
                Log.d("Native_banner", "原生banner广告加载成功-onAdSuccess" + (null != adData ? adData.getTitle() : ""));
                showBanner();
            }

            @Override
            public void onAdFailed(int code, String msg) {
                Log.d("Native_banner", "原生banner广告加载失败-onAdSuccess" + code + " " + msg);
                // Falls back to the standard banner when the native request fails.
                BannerAdManager.showBanner();
            }
        });

        LayoutInflater inflater = (LayoutInflater) act
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the layout params below apply when it is added to the
        // container.
        adView = inflater.inflate(R.layout.native_banner, null);
        holder = new ViewHolder(adView);
        holder.select(R.id.close_btn);
        holder.setOnClickListener((View v) -> hideBanner());
        // Fixed size of 370 by 57 dp converted to pixels, centred at the bottom of the container.
        int adWidth = DisplayUtil.dip2px(act, 370);
        int adHeight = DisplayUtil.dip2px(act, 57);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(adWidth, adHeight);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // On JSBridge's handler, any previous banner view is removed and the new one added hidden
        // until showBanner reveals it.
        JSBridge.m_Handler.post(() -> {
            try {
                ADMgr.bannerContainer.removeAllViews();
                ADMgr.bannerContainer.addView(adView, layoutParams);
                adView.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        nativeAd.loadAd();
    }

    public void showBanner() {
        if (null != adData && adData.isAdValid()) {
            // Nothing is shown while the banner container itself is not visible, so the new view
            // stays hidden.
            if (ADMgr.bannerContainer.getVisibility() != View.VISIBLE) {
                return;
            }
            // Hides the standard banner so only the native one shows.
            if (BannerAdManager.bannerView != null) {
                JSBridge.m_Handler.post(() -> BannerAdManager.bannerView.setVisibility(View.INVISIBLE));
            }
            if (adView == null) {
                return;
            }
            JSBridge.m_Handler.post(() -> adView.setVisibility(View.VISIBLE));
            Log.d("Native_banner", adData.getTitle() + "---" + adData.getIconFiles());

            // Picks the first icon file when its URL is non-empty, else the first image file; with
            // no icon files, the first image file.
            if (adData.getIconFiles() != null && adData.getIconFiles().size() > 0) {
                INativeAdFile iNativeAdFile = adData.getIconFiles().get(0);
                Log.d("Native_banner", iNativeAdFile.getUrl() + "---");
                if (!iNativeAdFile.getUrl().equals("")) {
                    ADMgr.showImage(iNativeAdFile.getUrl(), adView.findViewById(R.id.icon_iv));
                } else if (adData.getImgFiles() != null && adData.getImgFiles().size() > 0) {
                    iNativeAdFile = adData.getImgFiles().get(0);
                    ADMgr.showImage(iNativeAdFile.getUrl(), adView.findViewById(R.id.icon_iv));
                }
            } else if (adData.getImgFiles() != null && adData.getImgFiles().size() > 0) {
                INativeAdFile iNativeAdFile = adData.getImgFiles().get(0);
                Log.d("Native_banner", iNativeAdFile.getUrl());
                Log.d("Native_banner", iNativeAdFile.getUrl() + "---");
                ADMgr.showImage(iNativeAdFile.getUrl(), adView.findViewById(R.id.icon_iv));
            }

            holder.select(R.id.title_tv);
            holder.setText(adData.getTitle() != null ? adData.getTitle() : "");

            holder.select(R.id.desc_tv);
            holder.setText(adData.getDesc() != null ? adData.getDesc() : "");

            // A click hides the banner and calls loadBanner, which returns early if the last load
            // was less than loadInterval ago, leaving the banner hidden until a later load.
            adData.setInteractListener(new INativeAdvanceInteractListener() {
                @Override
                public void onShow() {
                    Log.d("Native_banner", "原生广告展示");
                }

                @Override
                public void onClick() {
                    Log.d("Native_banner", "原生广告点击");
                    ConchJNI.RunJS("EventMgr.instance.event('ON_ANY_AD_CLICK')");
                    MainActivity.interstitialReady = false;
                    hideBanner();
                    loadBanner();
                }

                @Override
                public void onError(int ret, String msg) {
                    Log.d("Native_banner", "原生广告出错，ret:" + ret + ",msg:" + msg);
                }
            });

            // Only the background and the action button are registered as click areas; the close
            // button keeps its own listener.
            NativeAdvanceContainer nativeAdvanceContainer = adView.findViewById(R.id.native_ad_container);
            List<View> clickViews = new ArrayList<>();
            clickViews.add(adView.findViewById(R.id.banner_bg));
            clickViews.add(adView.findViewById(R.id.action_bn));
            adData.bindToView(ADMgr.context, nativeAdvanceContainer, clickViews);
            ConchJNI.RunJS("EventMgr.instance.event('ON_ANY_AD_SHOW')");
        }
    }
}

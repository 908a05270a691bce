/*
 * Shows a native icon ad as a small floating view inside its own full-screen container.
 * initContainer must run first, since container is assigned only there and loadIcon, showIcon and
 * disableIcon all use it. loadIcon stores the position and scale, releases the previous ad,
 * inflates and places a hidden icon view, then requests one ad; on success showIcon fills the view
 * according to mode, binds it and tells the game. ADMgr.shouldShowIcon gates showing: disableIcon
 * clears it and hides the container, and the close button hides the icon and frees its ad.
 */
package app.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class NativeIconAd extends NativeAdBase {

    @SuppressLint("StaticFieldLeak")
    public static NativeIconAd instance = new NativeIconAd();


    /**
     * Last position and scale passed to loadIcon, reused when a click reloads the icon.
     */
    public double verticalAlign = 0;
    public double horizontalAlign = 0;
    public double scale = 0;

    @Override
    public void initContainer() {
        container = new RelativeLayout(ADMgr.context);
        // Fills the parent so the icon's margins are measured from its top-left corner.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        JSBridge.m_Handler.post(() -> ADMgr.vg.addView(container, layoutParams));
    }

    /**
     * Hides the view and frees the ad data and request, so showIcon cannot show it again until a
     * new load.
     */
    public void hideIcon() {
        JSBridge.m_Handler.post(() -> adView.setVisibility(View.INVISIBLE));
        release();
    }

    public void release() {
        if (null != adData) {
            adData.release();
            adData = null;
        }
        if (nativeAd != null) {
            nativeAd.destroyAd();
            nativeAd = null;
        }
    }

    /**
     * Until ADMgr.shouldShowIcon is set again, showIcon returns early even after a successful
     * load.
     */
    public void disableIcon() {
        ADMgr.shouldShowIcon = false;
        JSBridge.m_Handler.post(() -> container.setVisibility(View.INVISIBLE));
    }

    @SuppressLint("InflateParams")
    public void loadIcon(double vertical, double horizontal, double scale, double mode) {
        this.verticalAlign = vertical;
        this.horizontalAlign = horizontal;
        this.scale = scale;
        release();
        // Unlike the banner, icon loads are not throttled by loadInterval.
        nativeAd = new NativeAdvanceAd(ADMgr.context, "AD_POS_ID_1", new INativeAdvanceLoadListener() {
            @Override
            public void onAdSuccess(List<INativeAdvanceData> list) {
                adData = null != list && list.size() > 0 ? list.get(0) : null;
                Log.d("Native_icon", "原生Icon广告加载成功-onAdSuccess" + (null != adData ? adData.getTitle() : ""));
                showIcon(mode);
            }

            @Override
            public void onAdFailed(int code, String msg) {
                // A failure is only logged; the icon view stays hidden.
                Log.d("Native_icon", "原生Icon广告加载失败-onAdSuccess" + code + " " + msg);
            }
        });


        Context context = ADMgr.context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        adView = inflater.inflate(R.layout.native_icon, null);
        holder = new ViewHolder(adView);
        holder.select(R.id.close_btn);
        holder.setOnClickListener((View v) -> hideIcon());
        // 68 by 75 dp before scaling, placed by margins from the top-left.
        int adWidth = DisplayUtil.dip2px(context, 68);
        int adHeight = DisplayUtil.dip2px(context, 75);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(adWidth, adHeight);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        View decorView = ((Activity) (context)).getWindow().getDecorView();
        // Read at call time; if the window is not yet laid out both are 0, so the vertical presets
        // give 0 and the horizontal presets give negative margins.
        int height = decorView.getHeight();
        int width = decorView.getWidth();
        // -2 and -1 select preset positions; any other value is used as a pixel offset
        switch ((int) vertical) {
            case -2:
                float ratio = 0.7407407407f;
                // With height 2000 this gives 2000 - (int)(1481.48) = 519 px from the top.
                layoutParams.topMargin = height - (int) (ratio * height);
                break;
            case -1:
                ratio = 0.6203703704f;
                // With height 2000 this gives 2000 - (int)(1240.74) = 760 px from the top.
                layoutParams.topMargin = height - (int) (ratio * height);
                break;
            default:
                layoutParams.topMargin = (int) vertical;
                break;
        }
        switch ((int) horizontal) {
            case -2:
                int padding = DisplayUtil.dip2px(context, 66);
                // Places the icon's left edge 66 dp from the right edge of the screen.
                layoutParams.leftMargin = width - padding;
                break;
            case -1:
                padding = DisplayUtil.dip2px(context, 76);
                layoutParams.leftMargin = width - padding;
                break;
            default:
                layoutParams.leftMargin = (int) horizontal;
                break;
        }

        JSBridge.m_Handler.post(() -> {
            container.removeAllViews();
            // Scale is applied around the view's pivot, so the margins set the unscaled position.
            adView.setScaleX((float) scale);
            adView.setScaleY((float) scale);
            container.addView(adView, layoutParams);
            adView.setVisibility(View.INVISIBLE);
        });

        nativeAd.loadAd();
    }

    /**
     * Returns without showing when icons are disabled, no valid ad data exists, or no view has
     * been inflated.
     */
    public void showIcon(double mode) {
        if (!ADMgr.shouldShowIcon) {
            return;
        }
        if (null == adData || !adData.isAdValid()) {
            return;
        }
        Log.d("Native_icon", "原生Icon广告展示-onAdSuccess11");
        if (null == adView) {
            return;
        }
        JSBridge.m_Handler.post(() -> {
            adView.setVisibility(View.VISIBLE);
            container.setVisibility(View.VISIBLE);
        });
        Log.d("Native_icon", adData.getTitle() + "---" + adData.getIconFiles());


        holder.select(R.id.title_tv);
        holder.setText(adData.getTitle());
        // Mode 1 prefers the first icon file, using the first image file if its URL is empty or no
        // icons exist; any other mode prefers the first image file and falls back to a non-empty
        // icon URL.
        if (mode == 1) {
            if (adData.getIconFiles() != null && adData.getIconFiles().size() > 0) {
                INativeAdFile iNativeAdFile = adData.getIconFiles().get(0);
                if (!iNativeAdFile.getUrl().equals("")) {
                    ADMgr.showImage(iNativeAdFile.getUrl(), adView.findViewById(R.id.icon_iv));
                } else if (adData.getImgFiles() != null && adData.getImgFiles().size() > 0) {
                    iNativeAdFile = adData.getImgFiles().get(0);
                    ADMgr.showImage(iNativeAdFile.getUrl(), adView.findViewById(R.id.icon_iv));
                }
            } else if (adData.getImgFiles() != null && adData.getImgFiles().size() > 0) {
                INativeAdFile iNativeAdFile = adData.getImgFiles().get(0);
                ADMgr.showImage(iNativeAdFile.getUrl(), adView.findViewById(R.id.icon_iv));
            }
        } else {
            if (adData.getImgFiles() != null && adData.getImgFiles().size() > 0) {
                INativeAdFile iNativeAdFile = adData.getImgFiles().get(0);
                ADMgr.showImage(iNativeAdFile.getUrl(), adView.findViewById(R.id.icon_iv));
            } else if (adData.getIconFiles() != null && adData.getIconFiles().size() > 0) {
                INativeAdFile iNativeAdFile = adData.getIconFiles().get(0);
                if (!iNativeAdFile.getUrl().equals("")) {
                    ADMgr.showImage(iNativeAdFile.getUrl(), adView.findViewById(R.id.icon_iv));
                }
            }
        }

        adData.setInteractListener(new INativeAdvanceInteractListener() {
            @Override
            public void onShow() {
                Log.d("Native_icon", "原生广告展示");
            }

            @Override
            public void onClick() {
                Log.d("Native_icon", "原生广告点击");
                ConchJNI.RunJS("EventMgr.instance.event('ON_ANY_AD_CLICK')");
                MainActivity.interstitialReady = false;
                // hideIcon frees the ad data; only mode 1 then reloads with the stored position
                // and scale, so other modes leave the icon hidden.
                hideIcon();
                if (mode == 1) {
                    loadIcon(verticalAlign, horizontalAlign, scale, mode);
                }
            }

            @Override
            public void onError(int ret, String msg) {
                Log.d("Native_icon", "原生广告出错，ret:" + ret + ",msg:" + msg);
            }
        });

        NativeAdvanceContainer nativeAdvanceContainer = adView.findViewById(R.id.native_ad_container);
        List<View> clickViews = new ArrayList<>();
        // Only the icon background is a click area; the close button has its own listener.
        clickViews.add(adView.findViewById(R.id.icon_bg));
        adData.bindToView(ADMgr.context, nativeAdvanceContainer, clickViews);
        // Tells the game an ad was shown as soon as it is bound.
        ConchJNI.RunJS("EventMgr.instance.event('ON_ANY_AD_SHOW')");
    }
}

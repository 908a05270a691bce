/*
 * Robolectric tests for app start-up and the ads that ADMgr controls: the splash, the banner, the
 * native banner and icon, two interstitial managers and the interstitial video. The managers keep
 * static state that outlives a test, so start() resets throttle timestamps, the cached banner, the
 * icon switch and the engine's received list before building MainActivity. The ad classes post
 * their callbacks to the main looper, so tests step it with idle or waitFor. AdStub switches make
 * the next load fail, come back empty or have no view. Results are read from views, layout params
 * and the calls sent back through ConchJNI.received.
 */
package demo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ads.BannerAdManager;
import app.ads.InterstitialAdManager;
import app.ads.InterstitialAdManager2;
import app.ads.InterstitialVideoManager;
import app.ads.LaunchActivity;
import app.ads.NativeBannerAd;
import app.ads.NativeIconAd;

import com.heytap.msp.mobad.api.ad.AdStub;
import com.heytap.msp.mobad.api.ad.NativeAdvanceAd;
import com.qmhd.kbdmm2.nearme.gamecenter.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import layaair.game.browser.ConchJNI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start and its ads, driven the way the game's JS drives them through ADMgr. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    MainActivity activity;

    @Before
    public void start() {
        ConchJNI.received.clear();
        // A zero timestamp means no earlier request, so the first showBanner in a test is not
        // throttled.
        BannerAdManager.lastRequestTime = 0;
        BannerAdManager.bannerAd = null;
        NativeBannerAd.instance.lastLoadTime = 0;
        // Undoes a disableIcon call left over from an earlier test.
        ADMgr.shouldShowIcon = true;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs whatever start-up posted to the main looper, so the splash and preloaded ads are in
        // place before a test begins.
        idle(0);
    }

    /**
     * idleFor moves the looper clock forward by millis and runs every task due by then. With 0 it
     * runs only tasks already due, which lets tests step timers exactly, for example 999 ms and
     * then 1 ms.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Used for picture loads, which finish on other threads. It allows 200 rounds at 10 ms, about
     * 2 s, and idles the looper each round so the posted results land.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Returns a file: URI. When exists is false the temp file is deleted, so the URI points at
     * nothing and exercises the path where no picture loads.
     */
    static String picture(String name, boolean exists) throws Exception {
        File file = File.createTempFile(name, ".png");
        if (exists) {
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", file);
        } else {
            file.delete();
        }
        return file.toURI().toString();
    }

    @Test
    public void startShowsSplashOverMainViewWithAdContainers() {
        assertTrue(activity.getRootLayout() instanceof RelativeLayout);
        assertSame(ADMgr.vg, ADMgr.bannerContainer.getParent());
        assertSame(ADMgr.vg, NativeIconAd.instance.container.getParent());
        assertTrue(LaunchActivity.splashDialog.isShowing());
        ADMgr.showBanner();
        ADMgr.loadIcon(-2, -1, 1, 1);
        ADMgr.createInsertAd();
        ADMgr.createNativeInsertAd();
        idle(0);
        System.out.println("[run] the engine received " + ConchJNI.received);
        // Printing the list before the assert shows what the engine got if the check fails.
        assertTrue(ConchJNI.received.contains("ADMgr.createInsertAd(true)"));
    }

    @Test
    public void splashLoopsSwallowsBackAndWaitsForDisplaySeconds() {
        var splash = LaunchActivity.splashDialog;
        JSBridge.hideSplash();
        // After 1 s the splash is still cycling, so message 0 is still queued on its handler.
        idle(1000);
        assertTrue(splash.handler.hasMessages(0));
        // True means the back key was consumed, so back cannot close the splash early.
        assertTrue(splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle(1800);
        assertTrue(splash.isShowing());
        // Looper time since hideSplash goes from 2800 ms, still showing, to 3100 ms, closed. The
        // splash must therefore close within that window and leave no message 0 behind.
        idle(300);
        assertFalse(splash.isShowing());
        assertFalse(splash.handler.hasMessages(0));
    }

    @Test
    public void bannerIsThrottledBlockedWhenInvisibleAndDestroyed() {
        BannerAdManager.showBanner();
        idle(0);
        var first = BannerAdManager.bannerAd;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) BannerAdManager.bannerView.getLayoutParams();
        assertSame(ADMgr.bannerContainer, BannerAdManager.bannerView.getParent());
        assertEquals(RelativeLayout.TRUE, lp.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertTrue(ConchJNI.received.contains("EventMgr.instance.event('ON_ANY_AD_SHOW')"));
        // Three seconds have passed without resetting lastRequestTime, and a second call still
        // keeps the same ad object, so the throttle window is longer than 3 s.
        idle(3000);
        BannerAdManager.showBanner();
        assertSame(first, BannerAdManager.bannerAd);
        BannerAdManager.destroyBanner();
        assertNull(BannerAdManager.bannerAd);
        BannerAdManager.lastRequestTime = 0;
        // The timestamp is reset so the throttle cannot be the reason nothing loads. The empty
        // bannerAd then shows that an invisible container alone blocks the request.
        ADMgr.bannerContainer.setVisibility(View.INVISIBLE);
        BannerAdManager.showBanner();
        assertNull(BannerAdManager.bannerAd);
    }

    @Test
    public void nativeBannerShowsClosesReloadsAndFallsBack() throws Exception {
        // With no icon URL and a valid image URL, the icon view is still expected to get a
        // drawable.
        NativeAdvanceAd.iconUrl = "";
        NativeAdvanceAd.imageUrl = picture("image", true);
        ADMgr.showBanner();
        idle(0);
        View view = NativeBannerAd.instance.adView;
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals("Ad AD_POS_ID_3", ((TextView) view.findViewById(R.id.title_tv)).getText().toString());
        assertEquals("Placeholder ad", ((TextView) view.findViewById(R.id.desc_tv)).getText().toString());
        waitFor(() -> ((ImageView) view.findViewById(R.id.icon_iv)).getDrawable() != null);
        view.findViewById(R.id.close_btn).performClick();
        idle(0);
        assertEquals(View.INVISIBLE, view.getVisibility());
        // Clearing the load time before the click lets the click trigger a fresh load, which is
        // why a different adView is expected.
        NativeBannerAd.instance.lastLoadTime = 0;
        view.findViewById(R.id.banner_bg).performClick();
        idle(0);
        assertNotSame(view, NativeBannerAd.instance.adView);
        assertTrue(ConchJNI.received.contains("EventMgr.instance.event('ON_ANY_AD_CLICK')"));
        NativeBannerAd.instance.lastLoadTime = 0;
        // The failure switch affects only the next load. A failed native banner is then expected
        // to fall back to a regular banner.
        AdStub.failNextLoad = true;
        ADMgr.showBanner();
        idle(0);
        assertNotNull(BannerAdManager.bannerAd);
    }

    @Test
    public void nativeIconIsPlacedPicturedClosedAndDisabled() throws Exception {
        View decor = activity.getWindow().getDecorView();
        NativeAdvanceAd.iconUrl = picture("icon", true);
        NativeAdvanceAd.imageUrl = picture("image", false);
        ADMgr.loadIcon(-2, -1, 1, 1);
        idle(0);
        View view = NativeIconAd.instance.adView;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // The test expects the top margin to be the window height minus the given fraction of it,
        // cast to int. For example, a 1000-pixel window gives 1000 - 740 = 260. The left margin is
        // the width minus 76 dp.
        assertEquals(decor.getHeight() - (int) (0.7407407407f * decor.getHeight()), lp.topMargin);
        assertEquals(decor.getWidth() - app.ads.DisplayUtil.dip2px(activity, 76), lp.leftMargin);
        assertEquals(View.VISIBLE, view.getVisibility());
        waitFor(() -> ((ImageView) view.findViewById(R.id.icon_iv)).getDrawable() != null);
        view.findViewById(R.id.close_btn).performClick();
        idle(0);
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertNull(NativeIconAd.instance.adData);

        ADMgr.loadIcon(12.9, 30, 1, 2);
        idle(0);
        View second = NativeIconAd.instance.adView;
        lp = (RelativeLayout.LayoutParams) second.getLayoutParams();
        // Positive arguments are expected to be used as pixel margins, with 12.9 cut down to 12.
        assertEquals(12, lp.topMargin);
        assertEquals(30, lp.leftMargin);
        // A real 300 ms wait lets any background picture load finish, so the missing drawable
        // reflects the outcome, not a load still running.
        Thread.sleep(300);
        idle(0);
        assertNull(((ImageView) second.findViewById(R.id.icon_iv)).getDrawable());

        ADMgr.disableIcon();
        // After disableIcon, a later load is expected to leave both the container and the ad view
        // invisible.
        ADMgr.loadIcon(0, 0, 1, 1);
        idle(0);
        assertEquals(View.INVISIBLE, NativeIconAd.instance.container.getVisibility());
        assertEquals(View.INVISIBLE, NativeIconAd.instance.adView.getVisibility());
    }

    @Test
    public void adsAnsweredWithoutAnAdShowNothing() {
        ADMgr.showBanner();
        idle(0);
        NativeBannerAd.instance.lastLoadTime = 0;
        AdStub.emptyNextLoad = true;
        ADMgr.showBanner();
        idle(0);
        assertEquals(View.INVISIBLE, NativeBannerAd.instance.adView.getVisibility());
        // Set again because the banner load above is expected to have used up the flag.
        AdStub.emptyNextLoad = true;
        ADMgr.loadIcon(0, 0, 1, 1);
        idle(0);
        assertEquals(View.INVISIBLE, NativeIconAd.instance.adView.getVisibility());
        AdStub.noViewNext = true;
        BannerAdManager.showBanner();
        idle(0);
        assertNull(BannerAdManager.bannerView);
    }

    @Test
    public void interstitialShowsOncePerReadyReloadsAndReportsFailure() {
        // Marking the second manager not ready makes createInsertAd use InterstitialAdManager,
        // which this test follows.
        InterstitialAdManager2.instance.adReady = false;
        var manager = InterstitialAdManager.instance;
        assertTrue(manager.adReady);
        ADMgr.createInsertAd();
        // Ready drops at once on show, before any looper work, which prevents a second show of the
        // same ad.
        assertFalse(manager.adReady);
        idle(0);
        assertTrue(ConchJNI.received.contains("EventMgr.instance.event('ON_ANY_AD_SHOW')"));
        manager.show();
        idle(999);
        assertFalse(manager.adReady);
        // Ready returns exactly 1000 ms after the show: still false at 999 ms, true at 1000 ms.
        idle(1);
        assertTrue(manager.adReady);
        AdStub.failNextLoad = true;
        manager.loadAd();
        idle(0);
        assertTrue(ConchJNI.received.contains("ADMgr.createInsertAd(false)"));
    }

    @Test
    public void interstitial2ReportsShowAndFailureAndIsDestroyed() {
        var manager = InterstitialAdManager2.instance;
        assertTrue(manager.isAdReady());
        ADMgr.createInsertAd();
        idle(0);
        assertTrue(ConchJNI.received.contains("ADMgr.createInsertAd(true)"));
        manager.showAd();
        idle(1000);
        // After a show and 1 s, the manager is expected to be ready again through a reload.
        assertTrue(manager.isAdReady());
        AdStub.failNextLoad = true;
        manager.loadAd();
        idle(0);
        assertTrue(ConchJNI.received.contains("ADMgr.createInsertAd(false)"));
        manager.destroyAd();
        assertNull(manager.interstitialAd);
    }

    @Test
    public void interstitialVideoShowsWhenReadyElseReportsFailure() {
        assertTrue(InterstitialVideoManager.isVideoReady());
        ADMgr.createNativeInsertAd();
        idle(0);
        assertFalse(InterstitialVideoManager.isVideoReady());
        assertTrue(ConchJNI.received.contains("EventMgr.instance.event('ON_ANY_AD_SHOW')"));
        // The first call used up the ready video, so an immediate second call is expected to
        // report onAdFailed to the engine.
        ADMgr.createNativeInsertAd();
        assertTrue(ConchJNI.received.contains("ADMgr.createNativeInsertAd(onAdFailed)"));
    }
}

package app.ads;

/**
 * Native overlay shown beside the interstitial; closed when that interstitial shows.
 */
public class NativeInterstitialAd extends NativeTransparentAd {
	public static NativeInterstitialAd instance = new NativeInterstitialAd();
}

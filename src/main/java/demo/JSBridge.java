/*
 * Holds the main activity and the main-thread handler that MainActivity sets, so calls from the
 * game's script can reach the main thread.
 */
package demo;

import android.app.Activity;
import android.os.Handler;

import app.ads.LaunchActivity;

/**
 * What the game's JS calls outside the ads.
 */
public class JSBridge {
	public static Handler m_Handler;
	public static Activity mMainActivity;

	/** The game has loaded: the splash goes once it has shown for its minimum time. */
	public static void hideSplash() {
		// Posted instead of run directly, because the dialog must be touched on the main thread;
		// splashDialog must exist by the time the post runs.
		m_Handler.post(() -> LaunchActivity.splashDialog.dismissWhenReady());
	}
}

package app.ads;

import android.view.Window;
import android.view.WindowManager;

public class WindowHelper {

	/** Full screen, screen kept on, system bars hidden. */
	public static void initWindow(Window window) {
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		DisplayUtil.hideSystemUI(window);
	}

	/** Brings the window back to initWindow's state after an ad has covered it. */
	public static void restoreWindow(Window window) {
		initWindow(window);
	}
}

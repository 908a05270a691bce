/*
 * Activity that applies the window setup and inflates main_view. showSplash keeps its SplashDialog
 * in a static field, so other code can reach it to dismiss it.
 */
package app.ads;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.qmhd.kbdmm2.nearme.gamecenter.R;

public class LaunchActivity extends Activity {

	public static SplashDialog splashDialog;

	public void showSplash() {
		splashDialog = new SplashDialog(this);
		splashDialog.showTimed();
	}

	public RelativeLayout getRootLayout() {
		FrameLayout layout = findViewById(android.R.id.content);
		// The cast assumes the layout's first child under the content frame is a RelativeLayout;
		// it throws otherwise.
		return (RelativeLayout) layout.getChildAt(0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowHelper.initWindow(getWindow());
		setContentView(R.layout.main_view);
	}
}

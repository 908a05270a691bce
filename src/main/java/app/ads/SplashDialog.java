/*
 * Splash dialog that swallows the back key and is driven by a main-looper Handler. Message 0 ticks
 * once a second to cycle the tip index. Message 1 stops the ticking and dismisses the dialog.
 * showTimed records startTime, which dismissWhenReady relies on, so it must run first.
 */
package app.ads;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.TextView;

import com.qmhd.kbdmm2.nearme.gamecenter.R;

public class SplashDialog extends Dialog {

	public Context context;
	public TextView tipsView;
	public long startTime;
	public long displaySeconds = 3; 
	public String[] tips = new String[] {  };
	public int tipIndex = 0;
	
	public Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				int tipsLength = tips.length;    
				// Pending ticks are removed before the resend below, so only one tick chain stays
				// alive.
				handler.removeMessages(0);
				// With the tips array empty as initialized, each tick only reschedules itself.
				if (tipsLength > 0) {
					// Example: with three tips, an index of 3 wraps to 0 before being incremented.
					if (tipIndex >= tipsLength)
					{
						tipIndex = 0;
					}
					tipsView.setText("");
					tipIndex++;
				}
				handler.sendEmptyMessageDelayed(0, 1000);
				break;
			case 1:
				// Both message types are cleared, so no tick outlives the dismissal.
				handler.removeMessages(0);
				handler.removeMessages(1);
				dismiss();
				break;
			}
		}
	};
	
	public SplashDialog(Context context) {
		super(context, R.style.Splash);
		WindowHelper.initWindow(getWindow());
		this.context = context;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		//disable KEYCODE_BACK
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes the back key, so the dialog cannot be cancelled that way.
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_dialog);
		tipsView = findViewById(R.id.tipsView);
	}
	
	public void showTimed() {
		show();
		startTime = System.currentTimeMillis();
		handler.sendEmptyMessage(0);
	}

	// Dismisses once the dialog has been visible for at least displaySeconds
	public void dismissWhenReady() {
		long offsetTime = System.currentTimeMillis() - startTime; 
		if (offsetTime >= displaySeconds * 1000) {
			handler.sendEmptyMessage(1);
		} else {
			// Example: with displaySeconds 3 and the dialog shown 1200 ms ago, dismissal is
			// delayed by 1800 ms.
			handler.sendEmptyMessageDelayed(1, displaySeconds * 1000 - offsetTime);
		}
	}
}

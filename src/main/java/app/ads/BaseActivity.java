/*
 * Base activity that applies WindowHelper's window setup, stores itself as context, and then calls
 * the subclass's init hook last.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class BaseActivity extends Activity {

	public Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowHelper.initWindow(getWindow());
		context = this;
		init();
	}
	
	public abstract void init();
}

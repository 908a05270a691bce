/*
 * Holds the state the native banner and icon ads share: the view container, ad request, loaded
 * data, inflated view, its holder and a load throttle.
 */
package app.ads;

import android.view.View;
import android.widget.RelativeLayout;

import com.heytap.msp.mobad.api.ad.NativeAdvanceAd;
import com.heytap.msp.mobad.api.params.INativeAdvanceData;

public class NativeAdBase {
    public RelativeLayout container;
    public NativeAdvanceAd nativeAd;
    public ViewHolder holder;
    public INativeAdvanceData adData = null;
    public long loadInterval = 5000;
    public long lastLoadTime = 0;
    public View adView = null;

    public void initContainer() {
    }
}

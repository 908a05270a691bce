// Stand-in for the ad SDK's ad file type (outside code, not served).
package com.heytap.msp.mobad.api.params;

public interface INativeAdFile {
    String getUrl();
}

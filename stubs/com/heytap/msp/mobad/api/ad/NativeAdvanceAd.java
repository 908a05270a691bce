// Stand-in for the ad SDK's native ad (outside code, not served): each load answers one placeholder
// ad whose bound views report clicks. Its pictures are at iconUrl / imageUrl, set by a caller.
package com.heytap.msp.mobad.api.ad;

import android.content.Context;
import android.view.View;

import com.heytap.msp.mobad.api.listener.INativeAdvanceInteractListener;
import com.heytap.msp.mobad.api.listener.INativeAdvanceLoadListener;
import com.heytap.msp.mobad.api.params.INativeAdFile;
import com.heytap.msp.mobad.api.params.INativeAdvanceData;
import com.heytap.msp.mobad.api.params.NativeAdvanceContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NativeAdvanceAd {
    public static String iconUrl = "";
    public static String imageUrl = "";

    public final String posId;
    private INativeAdvanceLoadListener listener;

    public NativeAdvanceAd(Context context, String posId, INativeAdvanceLoadListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAd() {
        boolean empty = AdStub.emptyNextLoad;
        AdStub.emptyNextLoad = false;
        AdStub.answerLoad(fail -> {
            if (listener == null) {
                return;
            }
            if (fail) {
                listener.onAdFailed(-1, "no fill");
            } else {
                listener.onAdSuccess(empty ? Collections.emptyList() : Collections.singletonList(new Data(posId)));
            }
        });
    }

    public void destroyAd() {
        listener = null;
    }

    static final class Data implements INativeAdvanceData {
        private final String posId;
        private final List<INativeAdFile> icons = new ArrayList<>();
        private final List<INativeAdFile> images = new ArrayList<>();
        private INativeAdvanceInteractListener interactListener;
        private boolean valid = true;

        Data(String posId) {
            this.posId = posId;
            String icon = iconUrl;
            String image = imageUrl;
            icons.add(() -> icon);
            images.add(() -> image);
        }

        public String getTitle() {
            return "Ad " + posId;
        }

        public String getDesc() {
            return "Placeholder ad";
        }

        public List<INativeAdFile> getIconFiles() {
            return icons;
        }

        public List<INativeAdFile> getImgFiles() {
            return images;
        }

        public boolean isAdValid() {
            return valid;
        }

        public void setInteractListener(INativeAdvanceInteractListener listener) {
            interactListener = listener;
        }

        public void bindToView(Context context, NativeAdvanceContainer container, List<View> clickViews) {
            for (View view : clickViews) {
                view.setOnClickListener(v -> {
                    if (valid && interactListener != null) {
                        interactListener.onClick();
                    }
                });
            }
            AdStub.post(() -> {
                if (valid && interactListener != null) {
                    interactListener.onShow();
                }
            });
        }

        public void release() {
            valid = false;
        }
    }
}

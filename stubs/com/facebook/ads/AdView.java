// Stand-in for Facebook Audience Network's AdView: no ad service here, so loadAd reports
// AdError.NETWORK_ERROR to the listener at once (on the calling thread) and the view stays empty.
package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
    private AdListener adListener;

    /**
     * placementId and adSize are ignored, while the SDK's view uses them to request and size its
     * banner.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        if (adListener != null) {
            adListener.onError(this, AdError.NETWORK_ERROR);
        }
    }

    public void destroy() {
        adListener = null;
        removeAllViews();
    }
}

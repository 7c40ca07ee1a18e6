// Stand-in for Facebook Audience Network's InterstitialAd: no ad service here, so loadAd loads
// nothing, isAdLoaded() is always false and show() shows nothing.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {

    /**
     * context and placementId are ignored.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public void loadAd() {
        // Offline: nothing is loaded.
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        return false;
    }

    public void destroy() {
    }
}

// Stand-in for the in-house ads library's Ads_init: no ad service here, so nothing ever loads,
// isLoaded() and isMoreAppsLoaded() are always false and showInterstitialAd shows nothing.
package com.inhouse.adslibrary;

import android.content.Context;

public class Ads_init {

    public Ads_init(Context context, String packageName, String devName) {
    }

    public void loadInterstitialAds() {
        // Offline: nothing is loaded.
    }

    public static boolean isLoaded() {
        return false;
    }

    public static void showInterstitialAd(Context context, String packageName, String devName) {
        // Nothing is loaded, so there is nothing to show.
    }

    public static boolean isMoreAppsLoaded() {
        return false;
    }
}

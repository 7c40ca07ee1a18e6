// Stand-in for Facebook Audience Network's Ad interface: the common type of AdView and
// InterstitialAd, passed to AdListener callbacks.
package com.facebook.ads;

public interface Ad {
}

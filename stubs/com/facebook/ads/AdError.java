// Stand-in for Facebook Audience Network's AdError: the error a load reports. Offline, the only
// one ever reported is NETWORK_ERROR.
package com.facebook.ads;

/**
 * Has no error code or message, unlike the SDK's AdError.
 */
public class AdError {
    public static final AdError NETWORK_ERROR = new AdError();

    private AdError() {
    }
}

// Stand-in for the StartApp SDK's StartAppAd: no ad service here, so loadAd loads nothing and
// isReady() is false. Only a test, through serveNextVideoForTest(), can have one load succeed;
// showAd() then plays that video to the end at once and tells the VideoListener.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppAd {
    public enum AdMode {
        REWARDED_VIDEO
    }

    private static boolean serveNextVideo;

    private VideoListener videoListener;
    private boolean ready;

    /**
     * The context is ignored.
     */
    public StartAppAd(Context context) {
    }

    public static void disableAutoInterstitial() {
        // No automatic interstitials are ever shown here.
    }

    public static void disableSplash() {
        // No splash ad is ever shown here.
    }

    /**
     * For tests only; the app never calls it. Makes the next loadAd call, on any StartAppAd,
     * succeed: the flag is used up by that one load, after which isReady() of that ad is true.
     */
    public static void serveNextVideoForTest() {
        serveNextVideo = true;
    }

    public void setVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public void loadAd(AdMode adMode) {
        if (serveNextVideo) {
            serveNextVideo = false;
            ready = true;
        }
    }

    public boolean isReady() {
        return ready;
    }

    /** Plays a ready video to the end: it is used up, then the listener hears it completed. */
    public boolean showAd() {
        if (!ready) {
            return false;
        }
        ready = false;
        if (videoListener != null) {
            // This is called before showAd returns, while the SDK calls it only after the video
            // has played on screen.
            videoListener.onVideoCompleted();
        }
        return true;
    }

    public void close() {
        // Nothing is ever on screen to close.
    }
}

// Stand-in for the crash-reporting SDK's Crashlytics class: no report service here, so messages
// and non-fatal exceptions are handed on to android.util.Log (tag "Crashlytics") and go nowhere else.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void log(String message) {
        // Goes only to logcat; real Crashlytics keeps it for crash reports.
        Log.i(TAG, String.valueOf(message));
    }

    public static void logException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "logException called with null");
            return;
        }
        Log.e(TAG, "Non-fatal exception", throwable);
    }
}

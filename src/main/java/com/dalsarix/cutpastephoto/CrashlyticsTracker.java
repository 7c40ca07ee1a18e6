/*
 * Sends a caught error and a log message to Crashlytics for crash reports.
 */
package com.dalsarix.cutpastephoto;

import com.crashlytics.android.Crashlytics;

public class CrashlyticsTracker {
    public static void report(Throwable ex, String message) {
        Crashlytics.log(message);
        Crashlytics.logException(ex);
    }
}

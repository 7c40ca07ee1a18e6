// Stand-in for OpenCV's Android loader: loads the desktop native library bundled in the
// org.openpnp:opencv jar instead of the Android one, and says whether that worked.
package org.opencv.android;

public class OpenCVLoader {
    private static Boolean loaded;

    private OpenCVLoader() {
    }

    public static synchronized boolean initDebug() {
        if (loaded == null) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = Boolean.TRUE;
            } catch (Throwable t) {
                loaded = Boolean.FALSE;
            }
        }
        return loaded;
    }
}

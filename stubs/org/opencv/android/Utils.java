// Stand-in for OpenCV's Android Utils: copies pixels between a Bitmap and a CV_8UC4 (RGBA) Mat in
// Java. Colours go through Bitmap.getPixels/setPixels, so they are unpremultiplied; the app only
// passes opaque or fully transparent pixels, where that is the same as Android's raw copy.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /** Makes mat a CV_8UC4 (RGBA) copy of bmp, of the bitmap's size. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int width = bmp.getWidth(), height = bmp.getHeight();
        int[] colors = new int[width * height];
        bmp.getPixels(colors, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[colors.length * 4];
        for (int i = 0; i < colors.length; i++) {
            rgba[i * 4] = (byte) (colors[i] >> 16);
            rgba[i * 4 + 1] = (byte) (colors[i] >> 8);
            rgba[i * 4 + 2] = (byte) colors[i];
            rgba[i * 4 + 3] = (byte) (colors[i] >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** Copies a CV_8UC4 (RGBA) mat into bmp, a mutable bitmap of the mat's size. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        // Only 4-channel mats are read, while OpenCV's matToBitmap also takes 1- and 3-channel
        // mats.
        int width = mat.cols(), height = mat.rows();
        byte[] rgba = new byte[width * height * 4];
        mat.get(0, 0, rgba);
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = (rgba[i * 4 + 3] & 0xFF) << 24 | (rgba[i * 4] & 0xFF) << 16
                    | (rgba[i * 4 + 1] & 0xFF) << 8 | (rgba[i * 4 + 2] & 0xFF);
        }
        // A larger bitmap has only its top-left corner filled, while OpenCV's matToBitmap rejects
        // any size mismatch.
        bmp.setPixels(colors, 0, width, 0, 0, width, height);
    }
}

/*
 * Reads an image file's EXIF orientation tag and turns it into the clockwise angle that ImageUtils
 * rotates decoded bitmaps by.
 */
package com.dalsarix.cutpastephoto;

import android.media.ExifInterface;

import java.io.IOException;

public class ExifUtils {

    /**
     * The clockwise turn, 0, 90, 180 or 270, that the file's EXIF orientation asks for. 0 when the
     * file has none or can't be read.
     */
    public static int getExifRotation(String path) {
        if (path == null) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing tag reads as ORIENTATION_NORMAL, and flipped or transposed orientations
            // also fall to default, so those images come back unturned.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            CrashlyticsTracker.report(e, "Exception");
            e.printStackTrace();
            return 0;
        }
    }
}

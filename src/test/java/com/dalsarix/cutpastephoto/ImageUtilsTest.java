/*
 * Checks ImageUtils.getResampleImageBitmap on a 400x300 JPEG tagged ROTATE_90: the result is
 * turned upright to portrait and scaled so its longer side equals the requested size, both when
 * shrinking and when enlarging.
 */
package com.dalsarix.cutpastephoto;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    @Test
    public void resampleTurnsByExifAndGivesTheLongerSideExactly() throws Exception {
        Uri uri = Uri.fromFile(TestSupport.writeJpeg("photo.jpg", 400, 300, ExifInterface.ORIENTATION_ROTATE_90));
        Bitmap small = ImageUtils.getResampleImageBitmap(uri, RuntimeEnvironment.getApplication(), 123);
        // Turned, the photo is 300x400; 300 × 123/400 = 92.25 gives width 92, and 300 × 500/400 =
        // 375.
        assertEquals(92, small.getWidth());
        assertEquals(123, small.getHeight());
        Bitmap large = ImageUtils.getResampleImageBitmap(uri, RuntimeEnvironment.getApplication(), 500);
        assertEquals(375, large.getWidth());
        assertEquals(500, large.getHeight());
    }
}

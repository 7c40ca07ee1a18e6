/*
 * Robolectric tests for CropActivity, opened on a file Uri with a generated JPEG or a non-image
 * file. Pressing done saves the crop asynchronously. The done helper then waits for
 * GrabCutActivity to start and decodes the crop from its fixed path under DCIM. The tests cover an
 * untouched crop, a dragged right edge, a photo with an EXIF rotation and a file that cannot be
 * decoded.
 */
package com.dalsarix.cutpastephoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dalsarix.crop.CropImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CropActivityTest {

    private CropActivity open(File file) {
        Intent intent = new Intent().setData(Uri.fromFile(file));
        return Robolectric.buildActivity(CropActivity.class, intent).setup().get();
    }

    private Bitmap done(final CropActivity activity) throws Exception {
        activity.findViewById(R.id.btn_done).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Saving is asynchronous. peek leaves the started intent queued for the read
                // below.
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GrabCutActivity.class.getName(), next.getComponent().getClassName());
        // The crop is always written to this one path, and the next screen gets it as its data
        // Uri.
        File crop = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Cut Paste Photo/.temp/croped_image.jpg");
        assertEquals(Uri.fromFile(crop), next.getData());
        return BitmapFactory.decodeFile(crop.getPath());
    }

    @Test
    public void doneWritesTheWholeImage() throws Exception {
        // With no touch the crop frame covers the whole 400x300 photo.
        Bitmap crop = done(open(TestSupport.writeJpeg("photo.jpg", 400, 300, 0)));
        assertEquals(400, crop.getWidth());
        assertEquals(300, crop.getHeight());
    }

    @Test
    public void dragRightEdgeToMiddleCropsLeftHalf() throws Exception {
        CropActivity activity = open(TestSupport.writeJpeg("photo.jpg", 400, 300, 0));
        CropImageView view = (CropImageView) activity.findViewById(R.id.cropimage);
        // The bitmap bounds are mapped into view coordinates, so the touch lands on the shown
        // image's right edge.
        RectF image = new RectF(0, 0, view.getDrawable().getIntrinsicWidth(), view.getDrawable().getIntrinsicHeight());
        view.getImageMatrix().mapRect(image);
        float y = image.centerY();
        long t = SystemClock.uptimeMillis();
        // The drag starts 1 pixel inside the right edge so that it grabs the frame's edge.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, image.right - 1, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, image.centerX(), y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, image.centerX(), y, 0));

        Bitmap crop = done(activity);
        // The edge lands on the image centre, so half of 400 is expected, with 1 pixel of
        // tolerance for mapping back.
        assertEquals(200, crop.getWidth(), 1);
        assertEquals(300, crop.getHeight());
        // The disc's centre column was the middle of the photo: it is now the crop's right edge.
        assertEquals(Color.rgb(40, 40, 40), crop.getPixel(10, 150), 0x0a0a0a);
        assertTrue(Color.red(crop.getPixel(crop.getWidth() - 5, 150)) > 200);
    }

    @Test
    public void exifRotatedPhotoIsCroppedInTheTurnedFrame() throws Exception {
        // A 90 degree EXIF rotation swaps the dimensions, so the 400x300 photo is cropped as
        // 300x400.
        Bitmap crop = done(open(TestSupport.writeJpeg("photo.jpg", 400, 300, ExifInterface.ORIENTATION_ROTATE_90)));
        assertEquals(300, crop.getWidth());
        assertEquals(400, crop.getHeight());
    }

    @Test
    public void fileThatIsNotAnImageShowsImportError() throws Exception {
        open(TestSupport.writeNotAnImage("notes.jpg"));
        // A file that cannot be decoded shows an alert carrying the import error message.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.import_error), shadowOf(dialog).getMessage());
    }
}

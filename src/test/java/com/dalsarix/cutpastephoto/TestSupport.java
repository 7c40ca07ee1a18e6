/*
 * Builds inputs and events for the screen tests. Files go to the external storage of the current
 * test, so a name used twice is overwritten. FileProvider's static cache of roots is emptied by
 * reflection. Touch events are built by hand with one or two fingers. waitFor lets main-looper
 * work and background threads progress until a condition holds.
 */
package com.dalsarix.cutpastephoto;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

/** Shared by the screen tests: a test image on external storage, and waiting for workers. */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * Writes a JPEG of a bright yellow disc (radius a quarter of the shorter side) on a plain dark
     * grey background; exifOrientation 0 writes no orientation.
     */
    static File writeJpeg(String name, int width, int height, int exifOrientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Fills the whole bitmap with grey before the disc goes on top.
        bitmap.eraseColor(Color.rgb(40, 40, 40));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(250, 220, 30));
        // For 400x300 this is radius 75 around (200, 150); for 300x500, radius 75 around (150,
        // 250).
        new Canvas(bitmap).drawCircle(width / 2f, height / 2f, Math.min(width, height) / 4f, paint);
        File file = new File(Environment.getExternalStorageDirectory(), name);
        FileOutputStream out = new FileOutputStream(file);
        // JPEG at quality 95 is lossy, so decoded pixels near the disc's edge need not equal the
        // drawn colours exactly.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        // Bitmap.compress writes no EXIF, so the orientation is added afterwards; saveAttributes
        // rewrites the file in place.
        if (exifOrientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
            exif.saveAttributes();
        }
        return file;
    }

    /** Writes a text file under the given image name, which no decoder reads as an image. */
    static File writeNotAnImage(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("not a picture");
        }
        return file;
    }

    /**
     * FileProvider caches its roots statically, from the external storage of the first test that
     * used it; each test has storage of its own, so the cache is emptied first.
     */
    static void clearFileProviderRoots() throws Exception {
        // Reads the private static field "sCache" of the support library's FileProvider; if the
        // field has another name, getDeclaredField throws NoSuchFieldException.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Two fingers at cx -/+ fromHalf on a horizontal line move apart to toHalf from the centre
     * and turn by degrees, then lift; the events go to view's dispatchTouchEvent.
     */
    static void pinch(View view, float cx, float cy, float fromHalf, float toHalf, double degrees) {
        double angle = Math.toRadians(degrees);
        // End offsets of each finger from the centre: at 30 degrees with toHalf 40, dx ≈ 34.6 and
        // dy = 20, so the fingers end 80 apart, twice the starting 40.
        float dx = (float) (toHalf * Math.cos(angle)), dy = (float) (toHalf * Math.sin(angle));
        // Puts pointer index 1 into the action's index bits, so POINTER_DOWN and POINTER_UP refer
        // to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        send(view, MotionEvent.ACTION_DOWN, cx - fromHalf, cy);
        send(view, MotionEvent.ACTION_POINTER_DOWN | second, cx - fromHalf, cy, cx + fromHalf, cy);
        // One MOVE jumps straight to the end positions, with no steps between.
        send(view, MotionEvent.ACTION_MOVE, cx - dx, cy - dy, cx + dx, cy + dy);
        send(view, MotionEvent.ACTION_POINTER_UP | second, cx - dx, cy - dy, cx + dx, cy + dy);
        // Only the first finger remains for the final UP, so it carries one pointer.
        send(view, MotionEvent.ACTION_UP, cx - dx, cy - dy);
    }

    /** One event with a finger at each (x, y) pair of xy. */
    private static void send(View view, int action, float... xy) {
        // Pairs of coordinates; an odd trailing value is dropped by the integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0 and 1 equal the pointer indices, as the index bits set in pinch
            // assume.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // After the coordinates come meta state 0, button state 0, x and y precision 1, device id
        // 0, edge flags 0, source 0 and flags 0.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Idles the main looper, letting workers run, until condition holds (or fails after 60 s). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // A wall-clock deadline, so time spent idling the looper counts too.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Sleeping lets worker threads progress between checks; a condition already true
            // returns after the first idle.
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }
}

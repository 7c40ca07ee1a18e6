/*
 * Runs GrabCutActivity under Robolectric on a JPEG from TestSupport, a yellow disc on dark grey,
 * so the disc is the shape and the grey is the background. Each test starts from openOnPhoto,
 * which waits until the anim_overlay view is GONE; every test uses that as the sign that
 * processing is over. Tests then tap buttons, dispatch strokes on overlay_img and check several
 * results: the mask in main_img, the undo and redo counters, started intents and dialogs. The
 * image and the cutout are read from the static fields GrabCutActivity.orgBit and resBit, so they
 * are read only after processing has ended.
 */
package com.dalsarix.cutpastephoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GrabCutActivityTest {

    /**
     * Replaced by tests that open a screen of their own, so the helpers below always act on the
     * latest screen.
     */
    private GrabCutActivity activity;

    @Before
    public void openOnPhoto() throws Exception {
        // OpenCV is loaded by the start screen, as in the app.
        Robolectric.setupActivity(MainActivity.class);
        // A 400x300 landscape photo with no EXIF orientation; its disc has radius min(400, 300)/4
        // = 75 around (200, 150).
        Uri uri = Uri.fromFile(TestSupport.writeJpeg("croped_image.jpg", 400, 300, 0));
        activity = Robolectric.buildActivity(GrabCutActivity.class, new Intent().setData(uri)).setup().get();
        // Setup starts processing that ends later; without this wait the first assertions could
        // read a mask that is not yet made.
        waitForProcessing();
    }

    /**
     * Polls through TestSupport.waitFor, which idles the main looper between checks so that
     * results posted by workers reach the views; it fails the test after 60 seconds.
     */
    private void waitForProcessing() throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.anim_overlay).getVisibility() == View.GONE;
            }
        });
    }

    private Bitmap mask() {
        // The cast assumes main_img shows a BitmapDrawable; anything else fails with a
        // ClassCastException rather than an assertion.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.main_img)).getDrawable()).getBitmap();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A horizontal stroke on the overlay, whose pixels are the image's. */
    private void stroke(float x1, float x2, float y) {
        View overlay = activity.findViewById(R.id.overlay_img);
        // All events share one time, as only their order and coordinates matter here.
        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
        // Moves every 4 pixels from x1 while x stays at most x2: for 10 to 60 that is 13 moves, at
        // 10, 14, ..., 58, and the UP then lands on 60.
        for (float x = x1; x <= x2; x += 4) {
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x2, y, 0));
    }

    @Test
    public void openingMasksTheBackgroundAroundTheShape() {
        Bitmap mask = mask();
        // Same width as orgBit, so mask pixel (x, y) stands for image pixel (x, y).
        assertEquals(GrabCutActivity.orgBit.getWidth(), mask.getWidth());
        // Corner (5, 5) lies in the grey background, which is expected opaque green; the centre
        // lies inside the disc and is expected fully transparent, so the photo shows through.
        assertEquals(Color.GREEN, mask.getPixel(5, 5));
        assertEquals(0, Color.alpha(mask.getPixel(mask.getWidth() / 2, mask.getHeight() / 2)));
    }

    @Test
    public void portraitPhotoGetsAnImageAreaOfItsSize_strokeMasksUnderTheFinger() throws Exception {
        // A 300x500 portrait: the disc has radius 75 around (150, 250).
        Uri uri = Uri.fromFile(TestSupport.writeJpeg("portrait.jpg", 300, 500, 0));
        activity = Robolectric.buildActivity(GrabCutActivity.class, new Intent().setData(uri)).setup().get();
        waitForProcessing();
        View area = activity.findViewById(R.id.main_rel);
        Bitmap image = GrabCutActivity.orgBit;
        // Compared as one "WxH" string so a failure shows both sizes at once.
        assertEquals(image.getWidth() + "x" + image.getHeight(), area.getWidth() + "x" + area.getHeight());

        // A Remove stroke across the disc, processed, shows green on screen under the finger.
        int cx = image.getWidth() / 2, cy = image.getHeight() / 2;
        click(R.id.btn_remove);
        stroke(cx - 20, cx + 20, cy);
        click(R.id.btn_process);
        waitForProcessing();
        View root = activity.getWindow().getDecorView();
        // Draws the whole window into a bitmap so the check sees what all layers show together,
        // not just the mask.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        int[] at = new int[2];
        // The overlay's position in the window turns image coordinates into screen ones; this
        // relies on the overlay showing image pixels one to one.
        activity.findViewById(R.id.overlay_img).getLocationInWindow(at);
        assertEquals(Color.GREEN, screen.getPixel(at[0] + cx, at[1] + cy));
        // 40 pixels above the centre is still inside the disc but off the stroke, so the removal
        // is expected not to spread there.
        assertTrue(screen.getPixel(at[0] + cx, at[1] + cy - 40) != Color.GREEN);
    }

    @Test
    public void removeStrokeThenProcessMasksItsPixels() throws Exception {
        // For the 400x300 photo this is (200, 150), the disc centre.
        int cx = mask().getWidth() / 2, cy = mask().getHeight() / 2;
        click(R.id.btn_remove);
        stroke(cx - 20, cx + 20, cy);
        click(R.id.btn_process);
        waitForProcessing();
        assertEquals(Color.GREEN, mask().getPixel(cx, cy));
    }

    @Test
    public void undoAndRedoCountAndRedrawStrokes() {
        // The stroke runs along y = 10 in the grey background, away from the disc.
        click(R.id.btn_keep);
        stroke(10, 60, 10);
        assertEquals("1", text(R.id.txt_undo));
        assertEquals("0", text(R.id.txt_redo));
        ImageView overlay = (ImageView) activity.findViewById(R.id.overlay_img);

        click(R.id.btn_undo);
        assertEquals("0", text(R.id.txt_undo));
        assertEquals("1", text(R.id.txt_redo));
        // After undo the stroke's pixel (30, 10) on the overlay is cleared to alpha 0; after redo
        // it is drawn again in white.
        assertEquals(0, Color.alpha(((BitmapDrawable) overlay.getDrawable()).getBitmap().getPixel(30, 10)));

        // Redo is tapped on txt_redo, the same view whose text holds the redo count.
        click(R.id.txt_redo);
        assertEquals("1", text(R.id.txt_undo));
        assertEquals("0", text(R.id.txt_redo));
        assertEquals(Color.WHITE, ((BitmapDrawable) overlay.getDrawable()).getBitmap().getPixel(30, 10));
    }

    @Test
    public void doneWaitsForProcessingThenHandsOnTheCutout() throws Exception {
        click(R.id.btn_keep);
        stroke(10, 60, 10);
        // Done with an unprocessed stroke only starts an animation on rel_process and starts no
        // other screen.
        click(R.id.btn_done);
        assertNotNull(activity.findViewById(R.id.rel_process).getAnimation());
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(R.id.btn_process);
        waitForProcessing();
        // After processing, done is tapped through txt_done, not btn_done.
        click(R.id.txt_done);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdvanceEditActivity.class.getName(), next.getComponent().getClassName());
        Bitmap cutout = GrabCutActivity.resBit;
        // With alpha present, a transparent corner and an opaque centre mean the grey background
        // is cut away and the disc kept.
        assertTrue(cutout.hasAlpha());
        assertEquals(0, Color.alpha(cutout.getPixel(cutout.getWidth() - 5, cutout.getHeight() - 5)));
        assertEquals(255, Color.alpha(cutout.getPixel(cutout.getWidth() / 2, cutout.getHeight() / 2)));
        // The keep stroke was processed: its pixels stay in the cutout.
        assertEquals(255, Color.alpha(cutout.getPixel(30, 10)));
    }

    @Test
    public void doneAfterUndoingOrReplacingAProcessedStrokeAsksForProcessing() throws Exception {
        click(R.id.btn_keep);
        stroke(10, 60, 10);
        click(R.id.btn_process);
        waitForProcessing();
        View process = activity.findViewById(R.id.rel_process);
        click(R.id.btn_undo);
        click(R.id.btn_done);
        assertNotNull(process.getAnimation());

        // A new stroke in place of the processed one.
        process.clearAnimation();
        // The animation from the first Done was cleared above, so the next assertNotNull can pass
        // only on a fresh one.
        click(R.id.btn_keep);
        // y = 30 differs from the undone stroke's y = 10, so this is a new stroke, not a redo.
        stroke(10, 60, 30);
        click(R.id.btn_done);
        assertNotNull(process.getAnimation());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void fileThatIsNotAnImageClosesTheScreenWithAnError() throws Exception {
        // A text file with a .jpg name, so the extension alone does not decide.
        File notes = TestSupport.writeNotAnImage("notes.jpg");
        activity = Robolectric.buildActivity(GrabCutActivity.class, new Intent().setData(Uri.fromFile(notes))).setup().get();
        // Opening it finishes the screen during setup and shows the import_error toast.
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.import_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void zoomModePinchScalesTheImage() {
        click(R.id.btn_zoom);
        View image = activity.findViewById(R.id.main_rel);
        // The fingers start 40 apart and end 80 apart while turning 30 degrees, so a scale of 2 is
        // expected and the turn is expected to be ignored, leaving rotation 0.
        TestSupport.pinch(image, 100, 100, 20, 40, 30);
        assertEquals(2.0f, image.getScaleX(), 0.01);
        assertEquals(0.0f, image.getRotation(), 0.01);
    }

    @Test
    public void backAsksBeforeLeaving() {
        // Back only opens a confirmation dialog; the screen stays.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button is the one that leaves; idling the main looper then runs any work
        // the click posted before isFinishing is read.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}

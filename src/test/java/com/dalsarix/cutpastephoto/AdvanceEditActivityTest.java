/*
 * Robolectric tests for AdvanceEditActivity, started from a fixed grab-cut result held in
 * GrabCutActivity's static fields. The result is a 200x200 red photo whose cutout is an opaque
 * square at 50..150 on a clear background. The edge smoothing bar is driven by setting its
 * progress and calling the listener's onStopTrackingTouch. Because processing is asynchronous, the
 * tests then wait until the main image holds a different bitmap object. Further tests cover a blur
 * too wide for a small cutout, the eraser round trip and the move on to AddBackgroundActivity.
 */
package com.dalsarix.cutpastephoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AdvanceEditActivityTest {

    private AdvanceEditActivity activity;

    /** The grab-cut result: a 200x200 photo whose cutout is the opaque square 50..150. */
    @Before
    public void openOnCutout() {
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 60, 60));
        // The activity reads these static fields when it is created, so they must be set before
        // setup.
        GrabCutActivity.orgBit = photo;
        Bitmap cutout = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(200, 60, 60));
        new Canvas(cutout).drawRect(50, 50, 150, 150, paint);
        GrabCutActivity.resBit = cutout;
        activity = Robolectric.setupActivity(AdvanceEditActivity.class);
    }

    private Bitmap shown() {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.main_img)).getDrawable()).getBitmap();
    }

    private void slide(int progress) throws Exception {
        final Bitmap before = shown();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        seekBar.setProgress(progress);
        // setProgress alone does not trigger onStopTrackingTouch, so the registered listener is
        // called directly.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown() != before;
            }
        });
    }

    @Test
    public void smoothingSoftensTheEdgeAndZeroRestoresIt() throws Exception {
        slide(10);
        // (50, 100) sits on the square's left edge, where smoothing should leave a partial alpha.
        int edge = Color.alpha(shown().getPixel(50, 100));
        assertTrue("edge alpha " + edge, edge > 0 && edge < 255);
        assertEquals(255, Color.alpha(shown().getPixel(100, 100)));
        // (10, 100) is 40 pixels outside the square and stays clear.
        assertEquals(0, Color.alpha(shown().getPixel(10, 100)));

        slide(0);
        // Progress 0 shows the original resBit object itself, not a reprocessed copy.
        assertSame(GrabCutActivity.resBit, shown());
    }

    @Test
    public void blurTooWideForTheCutoutKeepsItShown() throws Exception {
        // A blank 40x40 bitmap, smaller than the blur that progress 20 asks for.
        Bitmap small = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        GrabCutActivity.resBit = small;
        activity = Robolectric.setupActivity(AdvanceEditActivity.class);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        seekBar.setProgress(20);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // No new bitmap is expected here, so the wait is for the progress dialog to close instead.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertSame(small, shown());
        assertSame(small, AdvanceEditActivity.bitmap);
    }

    @Test
    public void eraserResultBecomesTheBase() throws Exception {
        activity.findViewById(R.id.color_lay).performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The eraser is built from the intent the editor started, so it gets the same extras.
        EraserActivity eraser = Robolectric.buildActivity(EraserActivity.class, started).setup().get();

        // A drag across the square's middle row, in the view's coordinates.
        ImageView view = (ImageView) eraser.findViewById(R.id.main_img);
        float[] from = {50, 100}, to = {150, 100};
        // The image matrix maps bitmap coordinates to view coordinates, so the drag follows the
        // square's row y = 100 from x 50 to 150.
        view.getImageMatrix().mapPoints(from);
        view.getImageMatrix().mapPoints(to);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, to[0], to[1], 0));
        eraser.findViewById(R.id.btn_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(eraser).getResultCode());
        assertTrue(eraser.isFinishing());

        ((SeekBar) activity.findViewById(R.id.seekbar)).setProgress(5);
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        Bitmap base = shown();
        assertNotSame(GrabCutActivity.resBit, base);
        // (100, 100) lies on the erased row and is now clear, while (100, 60) above it is still
        // opaque.
        assertEquals(0, Color.alpha(base.getPixel(100, 100)));
        assertEquals(255, Color.alpha(base.getPixel(100, 60)));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void doneOpensAddBackground() {
        activity.findViewById(R.id.txt_done).performClick();
        assertEquals(AddBackgroundActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

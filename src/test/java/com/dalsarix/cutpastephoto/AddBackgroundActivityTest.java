/*
 * Robolectric tests that drive AddBackgroundActivity through its views. Before each test a
 * synthetic 120x120 cutout is placed in AdvanceEditActivity.bitmap and the "addbg" preference is
 * cleared. The tests cover the stock tiles, gallery and camera imports, dragging, pinching,
 * flipping, the filter seek bars and saving. Cutout filters and saving finish asynchronously, so
 * the helpers poll until the cutout view holds a different bitmap object, or until a started
 * activity or a closed dialog appears. Pixel expectations come from the square's rgb(120, 80, 160)
 * and allow 8 either way per colour channel.
 */
package com.dalsarix.cutpastephoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AddBackgroundActivityTest {

    private Bitmap source;
    private ActivityController<AddBackgroundActivity> controller;
    private AddBackgroundActivity activity;
    /**
     * Refreshed by findViews, because recreating the activity replaces every view.
     */
    private ImageView cutout, main;

    /**
     * A 120x120 cutout, masked as GrabCut does from an opaque photo: a rgb(120,80,160) square
     * 30..90 with a red left strip, clear around it.
     */
    @Before
    public void open() throws Exception {
        Bitmap photo = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(20, 120, 40));
        Canvas canvas = new Canvas(photo);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(120, 80, 160));
        canvas.drawRect(30, 30, 90, 90, paint);
        paint.setColor(Color.rgb(200, 60, 40));
        // The red strip covers x 30..45 of the square, so the purple stays at x 45..90 and the
        // centre pixel (60, 60) is purple.
        canvas.drawRect(30, 30, 45, 90, paint);
        // As decoded from a JPEG.
        photo.setHasAlpha(false);
        Bitmap square = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        // The paint still holds the strip's red, which draws the whole 30..90 square opaque.
        new Canvas(square).drawRect(30, 30, 90, 90, paint);
        // GrabCut's mask: opaque over the background, clear over the square.
        source = ImageUtils.bitmapmasking(photo, ImageUtils.getInvertMask(square));
        // An immutable copy is handed to the activity, so `source` stays an untouched reference
        // for the sameAs checks.
        AdvanceEditActivity.bitmap = source.copy(Bitmap.Config.ARGB_8888, false);
        // commit writes synchronously, so the value is in place before the activity below is
        // created.
        RuntimeEnvironment.getApplication().getSharedPreferences("CutPastePhotoPrefs", Context.MODE_PRIVATE)
                .edit().putBoolean("addbg", false).commit();
        // setup runs the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(AddBackgroundActivity.class).setup();
        findViews();
    }

    private void findViews() throws Exception {
        activity = controller.get();
        cutout = (ImageView) activity.findViewById(R.id.cutout_img);
        main = (ImageView) activity.findViewById(R.id.main_img);
        // With a null argument this waits until the cutout view holds any bitmap, because the
        // first one arrives asynchronously.
        waitForNewCutout(null);
    }

    private static Bitmap bitmap(ImageView view) {
        // Returns null when nothing is set. Otherwise it assumes the drawable is a BitmapDrawable.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private void waitForNewCutout(final Bitmap old) throws Exception {
        // The check compares references, so a new bitmap object counts even when its pixels match
        // the old one.
        TestSupport.waitFor(() -> bitmap(cutout) != old);
    }

    private int colour(int drawable) {
        // A drawable's colour is taken from the single pixel (32, 32) of its decoded bitmap.
        return BitmapFactory.decodeResource(activity.getResources(), drawable).getPixel(32, 32);
    }

    private void tapTile(int position) {
        RecyclerView tiles = (RecyclerView) activity.findViewById(R.id.default_faces_recyclerview);
        // Off-screen tiles have no ViewHolder, so the tile is scrolled into view and the looper
        // idled to lay it out before looking it up.
        tiles.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        tiles.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private Bitmap slide(int id, int progress) throws Exception {
        SeekBar bar = (SeekBar) activity.findViewById(id);
        bar.setProgress(progress);
        Bitmap old = bitmap(cutout);
        // setProgress does not fire onStopTrackingTouch, so the activity's handler is called
        // directly. The old bitmap is captured first, so the wait only ends on the filtered
        // result.
        activity.onStopTrackingTouch(bar);
        waitForNewCutout(old);
        return bitmap(cutout);
    }

    private boolean touch(int action, float x, float y) {
        // Down time, event time and meta state are all 0. The return value tells whether any view
        // consumed the event.
        return activity.findViewById(R.id.main_rel).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void openingShowsCutoutOverAStockBackground() {
        assertTrue(bitmap(cutout).sameAs(source));
        boolean stock = false;
        // Stock backgrounds are found by name from b1 to b25. The opening background may be any of
        // them, so one match is enough.
        for (int i = 1; i <= 25; i++) {
            stock |= bitmap(main).getPixel(160, 160) == colour(activity.getResources().getIdentifier("b" + i, "drawable", activity.getPackageName()));
        }
        assertTrue(stock);
    }

    @Test
    public void tileSetsItsBackground() {
        // Clearing the view first means the assertion only passes if the tap sets a new image.
        main.setImageDrawable(null);
        // Position 6 is expected to show b5.
        tapTile(6);
        assertEquals(colour(R.drawable.b5), bitmap(main).getPixel(160, 160));
    }

    private void receive(Intent request, File file) {
        // Delivers the file as a successful result for the given request, just as a picker would.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void galleryPhotoBecomesBackground_nonImageShowsImportError() throws Exception {
        tapTile(1);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // A single assertion checks three strings at once: the chooser action, the wrapped pick
        // action and the image MIME type.
        assertEquals(Intent.ACTION_CHOOSER + Intent.ACTION_PICK + "image/*", chooser.getAction() + pick.getAction() + pick.getType());

        receive(chooser, TestSupport.writeJpeg("photo.jpg", 300, 400, 0));
        Bitmap photo = bitmap(main);
        // The image area takes the bitmap's size: the screen's bars leave room for it.
        shadowOf(Looper.getMainLooper()).idle();
        View area = activity.findViewById(R.id.main_rel);
        assertEquals(photo.getWidth() + "x" + photo.getHeight(), area.getWidth() + "x" + area.getHeight());
        // JPEG is lossy, so the centre colour is checked against thresholds rather than an exact
        // value.
        int yellow = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
        assertTrue(Color.red(yellow) > 200 && Color.green(yellow) > 180 && Color.blue(yellow) < 90);

        receive(chooser, TestSupport.writeNotAnImage("notes.jpg"));
        assertEquals(activity.getString(R.string.import_error), ShadowToast.getTextOfLatestToast());
        // Same object: the failed import leaves the shown background untouched.
        assertEquals(photo, bitmap(main));
    }

    @Test
    public void cameraPhotoArrivesAfterTheScreenIsRecreated() throws Exception {
        TestSupport.clearFileProviderRoots();
        tapTile(0);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Plays the camera's part by writing the photo before the screen is rebuilt.
        TestSupport.writeJpeg("tempimage.jpg", 300, 400, 0);
        // The result has to reach a new activity instance, so the view fields are looked up again.
        controller.recreate();
        findViews();
        // There is no result data, so the photo can only come from the file written above.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        int yellow = bitmap(main).getPixel(bitmap(main).getWidth() / 2, bitmap(main).getHeight() / 2);
        assertTrue(Color.red(yellow) > 200 && Color.green(yellow) > 180 && Color.blue(yellow) < 90);
    }

    @Test
    public void dragMovesCutout_touchOnClearCornerFallsThrough() {
        // (60, 60) lies inside the opaque 30..90 square, so the cutout claims the touch.
        float x = cutout.getLeft() + 60, y = cutout.getTop() + 60;
        assertTrue(touch(MotionEvent.ACTION_DOWN, x, y));
        assertEquals(View.VISIBLE, visibility(R.id.btn_flip));
        assertEquals(View.GONE, visibility(R.id.seekbar_layout));
        touch(MotionEvent.ACTION_MOVE, x + 30, y + 20);
        touch(MotionEvent.ACTION_UP, x + 30, y + 20);
        // The cutout moves by exactly the drag delta, (30, 20).
        assertEquals(30, cutout.getTranslationX(), 0.01);
        assertEquals(20, cutout.getTranslationY(), 0.01);
        assertEquals(View.VISIBLE, visibility(R.id.seekbar_layout));

        // A clear corner: the background takes the touch and hides the controls.
        assertFalse(touch(MotionEvent.ACTION_DOWN, cutout.getLeft() + 35, cutout.getTop() + 25));
        assertEquals(View.GONE, visibility(R.id.btn_flip));
        assertEquals(View.GONE, visibility(R.id.seekbar_layout));
    }

    @Test
    public void pinchScalesAndTurnsCutout() {
        View parent = activity.findViewById(R.id.main_rel);
        TestSupport.pinch(parent, cutout.getLeft() + 60, cutout.getTop() + 60, 20, 30, 90);
        assertEquals(1.5f, cutout.getScaleX(), 0.01);
        assertEquals(90.0f, cutout.getRotation(), 0.01);
    }

    @Test
    public void flipMirrorsCutoutAndAFilterPassKeepsIt() throws Exception {
        activity.findViewById(R.id.btn_flip).performClick();
        assertMirrored(bitmap(cutout));
        // Even at contrast's neutral 50 a filter pass must keep the mirrored image rather than
        // redraw from the unflipped source.
        assertMirrored(slide(R.id.coseek, 50));
    }

    private void assertMirrored(Bitmap flipped) {
        // Only every third row is checked to keep the test quick. Column x must match source
        // column 119 - x.
        for (int y = 0; y < 120; y += 3) {
            for (int x = 0; x < 120; x++) {
                assertEquals(source.getPixel(119 - x, y), flipped.getPixel(x, y));
            }
        }
    }

    @Test
    public void contrastSpreadsColoursAndNearCentreRestoresSource() throws Exception {
        Bitmap high = slide(R.id.coseek, 90);
        // (v - 127.5) * 1.8 + 127.5 on rgb(120, 80, 160)
        assertSimilar(Color.rgb(114, 42, 186), high.getPixel(60, 60));
        // (5, 5) lies outside the square and stays fully transparent (0), because contrast leaves
        // clear pixels alone.
        assertEquals(0, high.getPixel(5, 5));

        // 53 counts as the bar's centre: it snaps back to 50 and gives the untouched source.
        assertTrue(slide(R.id.coseek, 53).sameAs(source));
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.coseek)).getProgress());
    }

    @Test
    public void brightnessCentredAt25AndSaturationChangeCutout() throws Exception {
        int bright = slide(R.id.brseek, 40).getPixel(60, 60);
        // Brightness above the centre of 25 lifts red past 180 and green past 140, up from 120 and
        // 80.
        assertTrue(Color.red(bright) > 180 && Color.green(bright) > 140);
        // 24 likewise snaps to the centre of 25 and restores the source.
        assertTrue(slide(R.id.brseek, 24).sameAs(source));
        assertEquals(25, ((SeekBar) activity.findViewById(R.id.brseek)).getProgress());

        int grey = slide(R.id.saseek, 0).getPixel(60, 60);
        // Comparing the pixel with its channels rotated (r, g, b to g, b, r) passes within 8 only
        // when all three channels are nearly equal, that is, grey.
        assertSimilar(grey, Color.rgb(Color.green(grey), Color.blue(grey), Color.red(grey)));
    }

    @Test
    public void shadowAndHighlightChangeCutout() throws Exception {
        // Shadows lift the black point: rgb(120, 80, 160) * 0.5 + 127.5
        assertSimilar(Color.rgb(187, 167, 207), slide(R.id.shseek, 100).getPixel(60, 60));
        // Progress 47 is near enough the shadow bar's centre to give back the source.
        assertTrue(slide(R.id.shseek, 47).sameAs(source));
        // Highlights lower the white point: rgb * 0.5
        assertSimilar(Color.rgb(60, 40, 80), slide(R.id.whseek, 0).getPixel(60, 60));
    }

    @Test
    public void saveThatCannotWriteShowsAnErrorAndStays() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File dir = new File(dcim, "Cut Paste Photo"), plain = new File(dcim, "plain");
        dcim.mkdirs();
        // The plain file must be newly created, so the link below points under a regular file and
        // mkdirs has to fail.
        assertTrue(plain.createNewFile());
        // A link into a plain file: the photo's folder can't be made.
        Files.createSymbolicLink(dir.toPath(), new File(plain, "photos").toPath());
        saveExpectingError();
        // showedToast searches every toast shown, because the latest one is the general save error
        // checked in saveExpectingError.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.create_dir_err)));
        // A plain file in the folder's place: the photo can't be written.
        assertTrue(dir.delete() && dir.createNewFile());
        saveExpectingError();
    }

    private void saveExpectingError() throws Exception {
        activity.findViewById(R.id.btn_done).performClick();
        Dialog saving = ShadowDialog.getLatestDialog();
        // The save runs behind a dialog, so the toast is read only after the dialog closes.
        TestSupport.waitFor(() -> !saving.isShowing());
        assertEquals(activity.getString(R.string.error_while_saving), ShadowToast.getTextOfLatestToast());
        // A failed save must not open the share screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void doneSavesPhotoWithLogoAndOpensShare() throws Exception {
        activity.findViewById(R.id.btn_done).performClick();
        // peek leaves the intent queued, so the next call still returns it.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareImageActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("Background", share.getStringExtra("way"));
        File file = new File(share.getStringExtra("uri"));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Cut Paste Photo"), file.getParentFile());
        assertTrue(file.getName().matches("Photo_\\d+\\.jpg"));

        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        Bitmap plain = AddBackgroundActivity.withoutwatermark;
        int w = plain.getWidth(), h = plain.getHeight(), b = bitmap(main).getPixel(160, 160);
        // The saved file is a JPEG, so its centre only has to be close to the composite without
        // the logo.
        assertSimilar(plain.getPixel(w / 2, h / 2), saved.getPixel(w / 2, h / 2));
        // The background shows through the cutout's clear corner.
        assertEquals(b, plain.getPixel(cutout.getLeft() + 5, cutout.getTop() + 5));
        // The corner: background without the logo; under the logo strip's 60% black with it.
        int y = h - activity.findViewById(R.id.logo_ll).getHeight() / 2;
        assertEquals(b, plain.getPixel(w - 2, y));
        // Under 60% black, 40% of each channel is left: a background red of 200 becomes 80.
        assertSimilar(Color.rgb(Color.red(b) * 2 / 5, Color.green(b) * 2 / 5, Color.blue(b) * 2 / 5), saved.getPixel(w - 2, y));
    }

    private static void assertSimilar(int expected, int actual) {
        // Shifts 0, 8 and 16 compare blue, green and red. Alpha is not compared.
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(expected >> shift & 0xff, actual >> shift & 0xff, 8);
        }
    }
}

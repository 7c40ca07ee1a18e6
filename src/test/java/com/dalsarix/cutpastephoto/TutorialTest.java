/*
 * Checks the first-visit tutorial of five screens through check(). Each screen is opened twice,
 * and once no progress dialog or processing overlay shows, a shown dialog holding btn_next counts
 * as the tutorial. On the first visit Next is clicked steps times; the dialog must stay up until
 * the last click closes it, and the screen's key in the "CutPastePhotoPrefs" preferences must then
 * read false. The second visit must show no tutorial. makeInputs writes a photo for screens given
 * an intent, and puts one blank 100x100 bitmap in GrabCutActivity.orgBit, resBit and
 * AdvanceEditActivity.bitmap for screens opened with a null intent.
 */
package com.dalsarix.cutpastephoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Each screen's tutorial shows on the first visit, steps through to its end, then stays off. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private Intent photo;

    @Before
    public void makeInputs() throws Exception {
        photo = new Intent().setData(Uri.fromFile(TestSupport.writeJpeg("photo.jpg", 400, 300, 0)));
        Bitmap cutout = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        GrabCutActivity.orgBit = GrabCutActivity.resBit = AdvanceEditActivity.bitmap = cutout;
    }

    /** Opens the screen twice: the first visit's tutorial is stepped through, the second has none. */
    private void check(Class<? extends Activity> screen, Intent intent, String key, int steps) throws Exception {
        for (int visit = 0; visit < 2; visit++) {
            // Resetting keeps the second visit from taking the first visit's dialog as its latest.
            ShadowDialog.reset();
            final Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Ready once no progress dialog or processing overlay is up.
            TestSupport.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    Dialog latest = ShadowDialog.getLatestDialog();
                    // The overlay is null on screens without an anim_overlay view, and that counts
                    // as ready.
                    View overlay = activity.findViewById(R.id.anim_overlay);
                    return !(latest instanceof ProgressDialog && latest.isShowing())
                            && (overlay == null || overlay.getVisibility() == View.GONE);
                }
            });
            Dialog dialog = ShadowDialog.getLatestDialog();
            // btn_next tells the tutorial apart from any other dialog that may be showing.
            boolean shown = dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btn_next) != null;
            assertEquals(visit == 0, shown);
            if (!shown) {
                break;
            }
            TextView text = (TextView) dialog.findViewById(R.id.text);
            String first = text.getText().toString();
            for (int step = 1; step < steps; step++) {
                dialog.findViewById(R.id.btn_next).performClick();
                assertTrue(dialog.isShowing());
            }
            // With several steps, the text must differ from the first step's by the last one; with
            // one step there is nothing to compare.
            assertTrue(steps == 1 || !first.equals(text.getText().toString()));
            dialog.findViewById(R.id.btn_next).performClick();
            assertFalse(dialog.isShowing());
            // The default of true means a missing key fails, so the screen must have stored false.
            assertFalse(context.getSharedPreferences("CutPastePhotoPrefs", Context.MODE_PRIVATE).getBoolean(key, true));
        }
    }

    @Test
    public void crop() throws Exception {
        check(CropActivity.class, photo, "cropactivity", 2);
    }

    @Test
    public void grabCut() throws Exception {
        // OpenCV is loaded by the start screen, as in the app.
        Robolectric.setupActivity(MainActivity.class);
        check(GrabCutActivity.class, photo, "grabcut", 4);
    }

    @Test
    public void advanceEdit() throws Exception {
        // No intent, so only the static bitmaps from makeInputs are there for this screen.
        check(AdvanceEditActivity.class, null, "advanceedit", 2);
    }

    @Test
    public void eraser() throws Exception {
        check(EraserActivity.class, null, "eraser", 1);
        // The static isTutOpen must also read false once the one-step tutorial closes.
        assertFalse(EraserActivity.isTutOpen);
    }

    @Test
    public void addBackground() throws Exception {
        check(AddBackgroundActivity.class, null, "addbg", 2);
    }
}

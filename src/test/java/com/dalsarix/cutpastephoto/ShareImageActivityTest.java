/*
 * Drives ShareImageActivity with a real JPEG saved under DCIM/Cut Paste Photo, passed by file path
 * in the "uri" extra together with a "way" extra of "Background" or "Gallery". Tests open the
 * screen through open() and tap views through click helpers that idle the main looper. They then
 * check the shown image, view visibility, started intents, dialogs, the shared stream and the
 * photo file. AddBackgroundActivity.withoutwatermark is set to an all-blue bitmap the photo's
 * size, so a rewrite of the photo from it can be seen in any pixel. Feedback tests also rely on
 * preferences that outlive one screen within a test.
 */
package com.dalsarix.cutpastephoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.startapp.android.publish.adsCommon.StartAppAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ShareImageActivityTest {

    /**
     * A new file per test run, inside the folder made in savePhoto.
     */
    private File photo;

    @Before
    public void savePhoto() throws Exception {
        // As on a device, DCIM lies under external storage, the FileProvider's external-path root.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Must run before any share, so FileProvider rebuilds its roots from this test's storage.
        TestSupport.clearFileProviderRoots();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Cut Paste Photo");
        dir.mkdirs();
        photo = new File(dir, "Photo_" + System.currentTimeMillis() + ".jpg");
        // renameTo returns false rather than throwing, hence the assertion; source and target both
        // lie under the same external storage.
        assertTrue(TestSupport.writeJpeg("photo.jpg", 400, 300, 0).renameTo(photo));
        // Set before any open(), at the photo's 400x300 size.
        AddBackgroundActivity.withoutwatermark = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        AddBackgroundActivity.withoutwatermark.eraseColor(Color.BLUE);
    }

    private ShareImageActivity open(String way) {
        // The "uri" extra holds a plain path, not a Uri string.
        Intent intent = new Intent().putExtra("uri", photo.getPath()).putExtra("way", way);
        return Robolectric.buildActivity(ShareImageActivity.class, intent).setup().get();
    }

    /**
     * Idling after the click runs whatever the click posted to the main thread before the caller
     * asserts.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The video test expects this to become a BitmapDrawable once the photo is rewritten.
     */
    private static Drawable image(Activity activity) {
        return ((ImageView) activity.findViewById(R.id.main_img)).getDrawable();
    }

    @Test
    public void showsSavedPhotoAndHidesFailedBanner() {
        ShareImageActivity activity = open("Background");
        // An intrinsic size of 400x300 shows the photo is decoded at full size.
        assertEquals(400, image(activity).getIntrinsicWidth());
        assertEquals(300, image(activity).getIntrinsicHeight());
        assertEquals(View.GONE, activity.findViewById(R.id.bannerAdContainer).getVisibility());
    }

    @Test
    public void shareOffersPhotoThroughFileProvider() throws Exception {
        final ShareImageActivity activity = open("Background");
        // The chooser is started later, so the test polls until a started activity appears instead
        // of reading it right away.
        click(activity, R.id.btn_share);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is the chooser; the ACTION_SEND carrying the photo is its
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // A content uri under this authority means the file went out through FileProvider rather
        // than as a file uri.
        assertEquals("com.dalsarix.cutpastephoto.provider", stream.getAuthority());
        InputStream shared = activity.getContentResolver().openInputStream(stream);
        InputStream file = new FileInputStream(photo);
        int b;
        // Reading both streams in step, including the final -1, proves the shared content equals
        // the file byte for byte and has the same length.
        do {
            b = shared.read();
            assertEquals(file.read(), b);
        } while (b != -1);
        shared.close();
        file.close();
    }

    @Test
    public void ratingTapHighlightsOnlyThatChoice() {
        ShareImageActivity activity = open("Background");
        // Only lay_good is tapped, so the good choice, index 1 below, is the highlighted one.
        click(activity, R.id.lay_good);
        int[] images = {R.id.img_b, R.id.img_g, R.id.img_e};
        int[] drawables = {R.drawable.bad, R.drawable.good_2, R.drawable.excellent};
        int[] texts = {R.id.txt_b, R.id.txt_g, R.id.txt_e};
        int[] uses = {R.id.lay_UseBad, R.id.lay_UseGood, R.id.lay_UseExcellent};
        // Each choice keeps its own drawable, while only index 1 gets green1 text and a visible
        // Use layout; the others keep white text and a GONE Use layout.
        for (int i = 0; i < 3; i++) {
            Drawable background = activity.findViewById(images[i]).getBackground();
            assertEquals(drawables[i], shadowOf(background).getCreatedFromResId());
            int colour = activity.getResources().getColor(i == 1 ? R.color.green1 : R.color.colorWhite);
            assertEquals(colour, ((TextView) activity.findViewById(texts[i])).getCurrentTextColor());
            assertEquals(i == 1 ? View.VISIBLE : View.GONE, activity.findViewById(uses[i]).getVisibility());
        }
    }

    /** Taps a tab, returns from what it started; the panel is then hidden, on the next visit too. */
    private Intent feedbackTab(int tab) {
        ShareImageActivity activity = open("Background");
        // The panel must show at first, which needs preferences in which the choice below is not
        // yet stored.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_helpFeedback).getVisibility());
        click(activity, tab);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Returns RESULT_CANCELED with no data: the panel still hides, though nothing came back.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, activity.findViewById(R.id.lay_helpFeedback).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.moreAppAdrel).getVisibility());
        // A second screen in the same test sees the panel hidden and moreAppAdrel shown, so the
        // choice is stored beyond the first screen.
        ShareImageActivity next = open("Background");
        assertEquals(View.GONE, next.findViewById(R.id.lay_helpFeedback).getVisibility());
        assertEquals(View.VISIBLE, next.findViewById(R.id.moreAppAdrel).getVisibility());
        return started;
    }

    @Test
    public void badAndGoodTabsOpenFeedbackMail() {
        for (int tab : new int[] {R.id.lay_TabBad, R.id.lay_TabGood}) {
            // Clearing preferences before each tab lets the second pass meet the VISIBLE check in
            // feedbackTab, which the first tab's stored choice would fail.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
            Intent mail = feedbackTab(tab);
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto", mail.getData().getScheme());
        }
    }

    @Test
    public void excellentTabOpensStorePage() {
        Intent store = feedbackTab(R.id.lay_TabExcelent);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page carries the app's package name as its id.
        assertEquals("https://play.google.com/store/apps/details?id=com.dalsarix.cutpastephoto", store.getDataString());
    }

    @Test
    public void watchAdWithoutVideoShowsNoAdsDialog() {
        ShareImageActivity activity = open("Background");
        click(activity, R.id.btn_remowatermark);
        click(ShadowDialog.getLatestDialog(), R.id.watch_ad);
        Dialog noAds = ShadowDialog.getLatestDialog();
        assertTrue(noAds.isShowing());
        assertEquals(activity.getString(R.string.no_ads),
                ((TextView) noAds.findViewById(R.id.header_text)).getText().toString());
    }

    @Test
    public void watchedVideoRewritesPhotoWithoutWatermark() throws Exception {
        // This call on StartAppAd before opening is the only setup beyond the no-ads test;
        // afterwards watch_ad is expected to lead to the photo rewrite.
        StartAppAd.serveNextVideoForTest();
        final ShareImageActivity activity = open("Background");
        click(activity, R.id.btn_remowatermark);
        click(ShadowDialog.getLatestDialog(), R.id.watch_ad);
        // Polls until the shown bitmap's pixel (10, 10) is the blue of withoutwatermark.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Drawable shown = image(activity);
                return shown instanceof BitmapDrawable
                        && ((BitmapDrawable) shown).getBitmap().getPixel(10, 10) == Color.BLUE;
            }
        });
        // The file itself, decoded again, is blue at its centre (200, 150), so the photo on disk
        // was rewritten and not just the view.
        assertEquals(Color.BLUE, BitmapFactory.decodeFile(photo.getPath()).getPixel(200, 150));
    }

    @Test
    public void removeWatermarkHiddenOnlyForGallery() {
        // Only the "Gallery" way hides the button; "Background" shows it.
        assertEquals(View.GONE, open("Gallery").findViewById(R.id.btn_remowatermark).getVisibility());
        assertEquals(View.VISIBLE, open("Background").findViewById(R.id.btn_remowatermark).getVisibility());
    }

    @Test
    public void homeReturnsToMainActivity() {
        ShareImageActivity activity = open("Background");
        click(activity, R.id.btn_home);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP returns to an existing MainActivity instead of stacking a new one; this screen
        // finishes as well.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }
}

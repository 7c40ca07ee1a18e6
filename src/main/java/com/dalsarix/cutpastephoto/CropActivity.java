/*
 * Shows the image from the launching intent's data URI, resampled for the screen, in a free-ratio
 * crop view. On done, it maps the chosen rectangle back onto the full-size source, writes that
 * region as a JPEG and opens GrabCutActivity with it. Control runs from onCreate to saveNewBitmap,
 * then on a worker thread through initCropData, saveCropedBitmap and saveBitmap. The field data
 * carries the result between threads: saveBitmap sets it on success, and the progress dialog's
 * dismiss listener reads it to start the next screen or show an error toast. A two-page tutorial
 * opens automatically until its second page is confirmed.
 */
package com.dalsarix.cutpastephoto;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsarix.crop.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropActivity extends AppCompatActivity {

    /**
     * Name of the private preferences file whose "cropactivity" key stays true until the
     * tutorial's second page is confirmed, so the tutorial opens on each launch until then.
     */
    private static final String MyPREFERENCES = "CutPastePhotoPrefs";

    static Bitmap bitmap;
    /**
     * Screen-sized copy of the chosen image shown in the crop view; it stays null when decoding
     * fails, which selects the error dialog in onCreate.
     */
    Bitmap bm = null;
    CropImageView cropimage;
    Button done;
    /**
     * Intent for the next screen, assigned by saveBitmap on the worker thread only after the JPEG
     * is written; the dismiss listener in saveNewBitmap treats null as a failed save.
     */
    Intent data;

    SharedPreferences sharedpreferences;
    private boolean isTutOpen = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, hence this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_crop);

        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        isTutOpen = sharedpreferences.getBoolean("cropactivity", true);

        Intent intent = getIntent();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The area's height is the screen height minus 50 dp. The longer of the two screen sides
        // becomes the resample target below.
        int areaHeight = displaymetrics.heightPixels - ImageUtils.dpToPx(this, 50);
        int areaWidth = displaymetrics.widthPixels;
        try {
            // For example, on a 1080x1920 screen where 50 dp is 150 px, areaHeight is 1770 and
            // areaWidth 1080, so 1770 is passed as the target.
            bm = ImageUtils.getResampleImageBitmap(intent.getData(), this, areaWidth > areaHeight ? areaWidth : areaHeight);
        } catch (Exception | Error e) {
            CrashlyticsTracker.report(e, "Exception");
            e.printStackTrace();
            // finish() does not leave onCreate, so execution continues with bm still null and the
            // error dialog below is shown.
            finish();
        }
        if (bm == null) {
            int style;
            // Device-default dialog theme where the API level offers it, the older plain dialog
            // theme otherwise.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                style = android.R.style.Theme_DeviceDefault_Dialog;
            } else {
                style = android.R.style.Theme_Dialog;
            }
            final AlertDialog dialog = new AlertDialog.Builder(CropActivity.this, style).setTitle(getResources().getString(R.string.title_error)).setMessage(getResources().getString(R.string.import_error)).setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            CropActivity.this.finish();
                        }
                    }).create();
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
            dialog.show();
        } else {
            // Resizes when the bitmap overflows the area on either side or is smaller on both;
            // with a 1080x1770 area, 1200x900 and 900x800 are resized but 1080x800 is kept as is.
            if (bm.getWidth() > areaWidth || bm.getHeight() > areaHeight || (bm.getWidth() < areaWidth && bm.getHeight() < areaHeight)) {
                bm = ImageUtils.resizeBitmap(bm, areaWidth, areaHeight);
            }
            cropimage = (CropImageView) findViewById(R.id.cropimage);
            cropimage.setFixedAspectRatio(false);
            cropimage.setImageBitmap(bm);
        }


        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                saveNewBitmap();
            }
        });
        findViewById(R.id.txt_done).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveNewBitmap();
            }
        });
        findViewById(R.id.btn_tut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTutorialDialog();
            }
        });

        if (isTutOpen) {
            showTutorialDialog();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * Builds a non-cancelable two-page tutorial; the page counter is a one-element array because
     * the anonymous listener can only capture effectively final locals yet must change it.
     */
    private void showTutorialDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.setCancelable(false);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.tutorial_dialog);

        final ImageView image = (ImageView) dialog.findViewById(R.id.image);
        final TextView text = (TextView) dialog.findViewById(R.id.text);
        ImageView btnNext = (ImageView) dialog.findViewById(R.id.btn_next);
        final int[] step = {1};
        image.setImageResource(R.drawable.tut1);
        text.setText(getResources().getString(R.string.instruction1));
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (step[0] == 1) {
                    step[0] = 2;
                    image.setImageResource(R.drawable.tut2);
                    String str = getResources().getString(R.string.instruction2);
                    SpannableString ss = new SpannableString(str + "  ");
                    Drawable d = getResources().getDrawable(R.drawable.ic_done);
                    int dimention = ImageUtils.dpToPx(CropActivity.this, 20);
                    d.setBounds(0, 0, dimention, dimention);
                    ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
                    // Two spaces were appended and the span covers only the second, so for str
                    // "Tap" (length 3) the icon replaces index 4 of "Tap  " and one space
                    // separates text and icon.
                    ss.setSpan(span, str.length() + 1, str.length() + 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    text.setText(ss);
                    v.setBackgroundResource(R.drawable.tut_done);
                } else if (step[0] == 2) {
                    dialog.dismiss();
                    // commit writes the flag synchronously, so the tutorial won't reopen
                    // automatically on later launches.
                    final SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putBoolean("cropactivity", false);
                    editor.commit();
                    isTutOpen = false;
                }
            }
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int deviceWidth = displayMetrics.widthPixels;
        dialog.getWindow().getAttributes().width = deviceWidth;
        dialog.getWindow().getAttributes().height = (int) (displayMetrics.heightPixels * .75);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        dialog.show();
    }

    /**
     * Shows a non-cancelable progress dialog and runs the crop on a new thread; the thread
     * dismisses the dialog whether or not cropping worked, and the dismiss listener then reads
     * data to decide what happens.
     */
    public void saveNewBitmap() {
        final ProgressDialog ringProgressDialog = ProgressDialog.show(CropActivity.this, "", getString(R.string.processing_image), true);
        ringProgressDialog.setCancelable(false);
        // Cleared first, so a failed crop can't open the next screen with an earlier one.
        data = null;
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Starts at full scale; saveCropedBitmap lowers it on memory errors.
                    initCropData(1f);
                } catch (Exception e) {
                    CrashlyticsTracker.report(e, "Exception");
                    e.printStackTrace();
                }
                ringProgressDialog.dismiss();
            }
        });
        t.start();
        ringProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (data != null) {
                    startActivity(data);
                    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_while_saving), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Maps the crop rectangle reported by the crop view onto the source image by scaling each axis
     * with the ratio of the source's size, times scale, to the view's getWidthh and getHeightt
     * values, then passes the result on for decoding and saving.
     */
    public void initCropData(float scale) {
        final RectF cropData = cropimage.getActualCropRect();

        float viewImageWidth = cropimage.getWidthh();
        float viewImageHeight = cropimage.getHeightt();

        String ImagePath = ImageUtils.getRealPathFromURI(getIntent().getData(), this);
        Uri ImageURI = Uri.parse("file://" + ImagePath);
        // Dimensions come from the file as stored, so they ignore the EXIF rotation read next.
        BitmapFactory.Options dimensions = ImageUtils.getBitmapDims(ImageURI, this);

        int rotation = ExifUtils.getExifRotation(ImagePath);
        Log.i("texting", "Rotation " + rotation);

        Log.i("texting",  cropData.left + " " + cropData.top + " and " + cropData.right + " " + cropData.bottom);

        float imageWidth = dimensions.outWidth * scale;
        float imageHeight = dimensions.outHeight * scale;
        // For a 4000x3000 source, scale 1 and a 1000x750 view, wr and hr are both 4, so a crop
        // left of 100 becomes 400.
        float wr = imageWidth / viewImageWidth;
        float hr = imageHeight / viewImageHeight;


        int left = (int) (cropData.left * wr);
        int top = (int) (cropData.top * hr);
        int right = (int) (cropData.right * wr);
        int bottom = (int) (cropData.bottom * hr);
        if (rotation != 0) {
            // Image is stored sideways, so width and height are swapped
            if (rotation == 90 || rotation == 270) {
                // For example, a 4000x3000 file rotated 90 degrees yields a 3000x4000 image, and
                // with a 750x1000 view both ratios are again 4.
                imageWidth = dimensions.outHeight * scale;
                imageHeight = dimensions.outWidth * scale;


                wr = imageWidth / viewImageWidth;
                hr = imageHeight / viewImageHeight;


                left = (int) (cropData.left * wr);
                top = (int) (cropData.top * hr);
                right = (int) (cropData.right * wr);
                bottom = (int) (cropData.bottom * hr);
            }
        }


        Log.i("texting",  left + " " + top + " and " + right + " " + bottom);

        Log.i("texting",  "" + viewImageWidth + " " + viewImageHeight + " and " + imageWidth + " " + imageHeight);
        Rect rect = new Rect(left, top, right, bottom);

        // The longer side of the scaled, rotation-adjusted image, such as 4000 for 4000x3000 at
        // scale 1, is the target size requested when the source is decoded again for cutting.
        int sampleSize = (int) (imageWidth > imageHeight ? imageWidth : imageHeight);
        saveCropedBitmap(ImageURI, rect, rotation, scale, sampleSize);
    }

    /**
     * An IOException ends the attempt with data still null; an OutOfMemoryError repeats the whole
     * mapping at a scale 0.1 lower, so 1.0 becomes 0.9, the image 3600x2700 and the target 3600,
     * shrinking the rectangle with it.
     */
    public void saveCropedBitmap(Uri ImageURI, Rect rect, int rotation, float scale, int sampleSize) {
        try {
            Bitmap b = ImageUtils.getResampleImageBitmap(getIntent().getData(), this, sampleSize);
            // Width and height of the cut come from the rectangle's edges, so it must lie within
            // the decoded bitmap or createBitmap throws IllegalArgumentException, which reaches
            // the catch in saveNewBitmap.
            saveBitmap(Bitmap.createBitmap(b, rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top));
        } catch (IOException e) {
            CrashlyticsTracker.report(e, "Exception");
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            CrashlyticsTracker.report(e, "Exception");
            e.printStackTrace();
            initCropData(scale - 0.1f);
        }
    }


    /**
     * Writes the crop as a quality-100 JPEG to a fixed file under DCIM, replacing the previous
     * crop each time, then asks the media scanner to index it and, as the last step, builds the
     * intent for GrabCutActivity.
     */
    private void saveBitmap(Bitmap bitmap) {
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File file = new File(root, "Cut Paste Photo/.temp");
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.d("", "Can't create directory to save image.");
                // saveBitmap runs on a worker thread, and a toast needs the main thread's looper.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Can't create directory to save image.", Toast.LENGTH_LONG).show();
                    }
                });
                // Returning here leaves data null, so the dismiss listener also shows the save
                // error toast.
                return;
            }
        }
        String mImageName = "croped_image.jpg";

        String imagePath = file.getPath() + File.separator + mImageName;
        File imageFile = new File(imagePath);

        FileOutputStream fout = null;
        try {
            if (!imageFile.exists()) {
                imageFile.createNewFile();
            }

            fout = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
            fout.flush();
            bitmap.recycle();
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile)));
            // Set only after writing succeeded; any exception above skips it and leaves data null.
            data = new Intent(CropActivity.this, GrabCutActivity.class);
            data.setData(Uri.fromFile(imageFile));
        } catch (Exception e) {
            CrashlyticsTracker.report(e, "Exception");
            e.printStackTrace();
        } finally {
            try {
                if (fout != null)
                    fout.close();
            } catch (IOException e) {
                CrashlyticsTracker.report(e, "Exception");
            }
        }
    }

}

/*
 * Screen that places the cut-out image from the advanced edit step over a background, lets the
 * user move, rotate, scale, flip and tone it, and saves the composition with a logo. onCreate
 * reads the cutout on a worker thread, then, when the progress dialog is dismissed, shows it in a
 * multi-touch view and picks a random stock background. The thumbnail strip replaces the
 * background with a stock drawable, a camera shot or a gallery pick. Releasing a seek bar rebuilds
 * a four-filter GPU chain over the unfiltered cutout dstBit and shows the result as tempBit;
 * flipping mirrors both bitmaps. Saving renders main_rel to a bitmap, merges the logo, writes the
 * file to DCIM on a worker thread and then opens the share screen.
 */
package com.dalsarix.cutpastephoto;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.InterstitialAd;
import com.inhouse.adslibrary.Ads_init;
import com.dalsarix.cyberagent.android.gpuimage.GPUImage;
import com.dalsarix.cyberagent.android.gpuimage.GPUImageFilter;
import com.dalsarix.cyberagent.android.gpuimage.GPUImageFilterGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Acts as its own click listener, multi-touch callback and seek-bar listener; the background is
 * drawn in main_img, which is sized together with main_rel, and the cutout is drawn in cutout_img.
 */
public class AddBackgroundActivity extends AppCompatActivity implements View.OnClickListener, MultiTouchListener.TouchCallbackListener, SeekBar.OnSeekBarChangeListener
{
    private ImageView main_img, btn_flip, cutout_img;
    /**
     * Request codes tell onActivityResult which picker the result came from.
     */
    private static final int REQUEST_GALLERY = 764, REQUEST_CAMERA = 872;
    private RelativeLayout main_rel;
    private Uri selectedImageUri;
    /**
     * Target file handed to the camera app by onCameraButtonClick.
     */
    private File file = null;
    private Bitmap bitmap;
    /**
     * Drawing area in pixels: the full screen width, and the screen height less 105 dp, computed
     * once in onCreate; every background is fitted to it.
     */
    private int width, height;
    /**
     * Static, so it outlives this screen; holds the last saved composition as it was before the
     * logo was merged in.
     */
    public static Bitmap withoutwatermark;
    /**
     * isTutOpen mirrors the "addbg" preference; isflipped only selects the flip button's icon;
     * isReadyToSave gates the done action, which otherwise reopens the unlock dialog; isUnlocked
     * is passed to the thumbnail adapter.
     */
    private boolean isTutOpen = true, isflipped = false, isReadyToSave = true, isUnlocked = true;
    SharedPreferences sharedpreferences;
    private static final String MyPREFERENCES = "CutPastePhotoPrefs";
    private String filename;
    GPUImage gpuImage;
    /**
     * logo is captured from logo_ll at save time; tempBit is the cutout as currently shown, after
     * filters and flips.
     */
    private Bitmap logo, tempBit = null;
    private LinearLayout logo_ll, seekbar_layout;
    private RecyclerView default_faces_recyclerview;
    private RecyclerResAdapter default_faces_adapter;

    /**
     * Unfiltered cutout taken from AdvanceEditActivity.bitmap; each filter pass starts from it so
     * adjustments don't stack, and flips mirror it too so later filtering keeps the orientation.
     */
    public Bitmap dstBit = null;
    private GPUImageFilter mFilter;
    private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;
    /**
     * In order, these drive the contrast, brightness and saturation filters and the two values of
     * the highlight-shadow filter.
     */
    private SeekBar coseek, brseek, saseek, shseek, whseek;
    private int curSeekId = 0;
    InterstitialAd mInterstitialAd;

    /**
     * Thumbnail strip: index 0 opens the camera, index 1 the gallery, and indexes 2 to 26 are the
     * stock backgrounds b1 to b25, so position p shows b(p-1).
     */
    private int faceArr [] = {R.drawable.cam, R.drawable.gal, R.drawable.b1, R.drawable.b2, R.drawable.b3, R.drawable.b4, R.drawable.b5, R.drawable.b6, R.drawable.b7, R.drawable.b8, R.drawable.b9, R.drawable.b10, R.drawable.b11,R.drawable.b12,R.drawable.b13,R.drawable.b14,R.drawable.b15,R.drawable.b16,R.drawable.b17, R.drawable.b18, R.drawable.b19, R.drawable.b20, R.drawable.b21, R.drawable.b22, R.drawable.b23, R.drawable.b24, R.drawable.b25};


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_background);

        // Loading starts here; saveBitmap shows this ad only if it has finished loading by then.
        mInterstitialAd = new InterstitialAd(this, getResources().getString(R.string.interstitial_ad_unit_id));
        loadingInterstitialAd();

        sharedpreferences = getSharedPreferences(MyPREFERENCES, MODE_PRIVATE);
        // Defaults to true, so the tutorial opens on the first visit until its last step stores
        // false.
        isTutOpen = sharedpreferences.getBoolean("addbg",true);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        height = displaymetrics.heightPixels;
        width = displaymetrics.widthPixels;
        // Takes 105 dp off the screen height; what remains is the height that backgrounds are
        // fitted into.
        height = height - ImageUtils.dpToPx(this, 105);

        gpuImage = new GPUImage(this);

        initButtonsUI();

        // A press on the background hides the flip button and the tone sliders; returning false
        // leaves the event unconsumed.
        main_img.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btn_flip.setVisibility(View.GONE);
                    seekbar_layout.setVisibility(View.GONE);
                }
                return false;
            }
        });


        // Non-cancelable, so the user can't interact until the cutout is read; its dismissal
        // triggers the UI work in the listener below.
        final ProgressDialog ringProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.plzwait), true);
        ringProgressDialog.setCancelable(false);
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run() {
                try {

                    // Both fields start as the same bitmap; tempBit only diverges once a filter or
                    // a flip creates a new one.
                    tempBit = dstBit = AdvanceEditActivity.bitmap; //advance edit

                } catch (Exception e) {

                    CrashlyticsTracker.report(e, "Exception");
                    e.printStackTrace();
                }
                // Dismissing from the worker thread fires the dismiss listener, which updates the
                // views.
                ringProgressDialog.dismiss();
            }
        });
        thread.start();

        ringProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try
                {
                    // Without a cutout, nothing is shown, no touch handling is attached and no
                    // background is chosen.
                    if(dstBit != null)
                    {
                        cutout_img.setImageBitmap(dstBit);
                        // The view is sized to the bitmap's pixel size, so the multi-touch
                        // transforms start from an image at 1:1.
                        cutout_img.getLayoutParams().width = dstBit.getWidth();
                        cutout_img.getLayoutParams().height = dstBit.getHeight();

                        // The cutout can be dragged, rotated and scaled down to a tenth; its
                        // callbacks toggle the flip button and the sliders.
                        cutout_img.setOnTouchListener(new MultiTouchListener().enableRotation(true).setHandleTransparecy(true).setMinScale(0.1f).setOnTouchCallbackListener(AddBackgroundActivity.this));

                        if (isTutOpen)
                            showTutorialDialog();

                        // Picks b1 to b25 at random: Math.random()*25 lies in [0,25), the cast
                        // gives 0 to 24, and adding one gives 1 to 25; for example 0.73 gives
                        // 18+1, so "b19".
                        String imgName = "b" + String.valueOf((int)(Math.random() * 25) + 1);
                        // Looks the drawable up by name; a name with no match gives 0.
                        int imgID = getResources().getIdentifier(imgName, "drawable", getPackageName());
                        setBackgroundImage(imgID);
                    }

                }catch (NullPointerException e) {
                    CrashlyticsTracker.report(e, "Exception");
                    e.printStackTrace();
                } catch (Exception e) {
                    CrashlyticsTracker.report(e, "Exception");
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Two-page, non-cancelable tutorial; only its next/done button closes it, and closing it
     * stores that it was seen.
     */
    private void showTutorialDialog()
    {
        final Dialog alertDialog = new Dialog(AddBackgroundActivity.this);
        alertDialog.setCancelable(false);
        alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.tutorial_dialog);

        final ImageView image = (ImageView) alertDialog.findViewById(R.id.image);
        final TextView text = (TextView) alertDialog.findViewById(R.id.text);
        final ImageView btn_next = (ImageView) alertDialog.findViewById(R.id.btn_next);

        // One-element array, so the anonymous click listener can change the page counter.
        final int [] step = {1};

        image.setImageResource(R.drawable.tut12);
        text.setText(getResources().getString(R.string.instruction9));

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (step[0] == 1) {
                    step[0] = 2;
                    image.setImageResource(R.drawable.tut13);

                    String sb1 = getResources().getString(R.string.instruction10_1);
                    String sb2 = getResources().getString(R.string.instruction10_2);
                    // Three spaces separate the two texts; the flip icon replaces the middle one.
                    String sb = sb1 + "   " + sb2;
                    SpannableString spannableString = new SpannableString(sb);

                    Drawable d = getResources().getDrawable(R.drawable.flip1);
                    // The icon is sized to 20 dp square so it fits the text line.
                    d.setBounds(0, 0, ImageUtils.dpToPx(AddBackgroundActivity.this,20), ImageUtils.dpToPx(AddBackgroundActivity.this,20));
                    ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);

                    // The span covers the single character at sb1.length()+1: with a 12-character
                    // sb1 that is index 13, the middle of the three spaces.
                    spannableString.setSpan(span, sb1.length()+1, sb1.length()+2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    text.setText(spannableString);

                    btn_next.setBackgroundResource(R.drawable.tut_done);
                }
                else if (step[0] == 2) {
                    alertDialog.dismiss();

                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    // Stored as false so onCreate skips the automatic tutorial on later visits;
                    // the tutorial button still opens it.
                    editor.putBoolean("addbg", false);
                    editor.commit();

                    isTutOpen = false;
                }
            }
        });

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        // The dialog spans the full screen width and three quarters of the screen height.
        int height = (int) (displaymetrics.heightPixels*0.75);

        alertDialog.getWindow().getAttributes().width = width;
        alertDialog.getWindow().getAttributes().height = height;

        alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        alertDialog.show();
    }

    private void initButtonsUI()
    {
        logo_ll = (LinearLayout) findViewById(R.id.logo_ll);
        btn_flip = (ImageView) findViewById(R.id.btn_flip);
        main_img = (ImageView) findViewById(R.id.main_img);
        cutout_img = (ImageView) findViewById(R.id.cutout_img);

        main_rel = (RelativeLayout) findViewById(R.id.main_rel);
        seekbar_layout = (LinearLayout) findViewById(R.id.seekbar_layout);

        coseek = (SeekBar) findViewById(R.id.coseek);
        brseek = (SeekBar) findViewById(R.id.brseek);
        saseek = (SeekBar) findViewById(R.id.saseek);
        shseek = (SeekBar) findViewById(R.id.shseek);
        whseek = (SeekBar) findViewById(R.id.whseek);
        coseek.setOnSeekBarChangeListener(this);
        brseek.setOnSeekBarChangeListener(this);
        saseek.setOnSeekBarChangeListener(this);
        shseek.setOnSeekBarChangeListener(this);
        whseek.setOnSeekBarChangeListener(this);

        default_faces_recyclerview = (RecyclerView) findViewById(R.id.default_faces_recyclerview);
        default_faces_recyclerview.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(AddBackgroundActivity.this);
        // Lays the thumbnails out in one horizontal row.
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        default_faces_recyclerview.setLayoutManager(llm);
        default_faces_adapter = new RecyclerResAdapter(AddBackgroundActivity.this, faceArr,isUnlocked);
        default_faces_recyclerview.setAdapter(default_faces_adapter);

        default_faces_adapter.setListner(new RecyclerResAdapter.OnItemClickListener()
        {
            @Override
            public void onImageClick(int pos, int imgID)
            {
                // The position decides the action: 0 opens the camera, 1 the gallery, 2 to 6 are
                // the first five backgrounds and mark the result saveable, and 7 or above sets the
                // background and shows the unlock dialog while isUnlocked is false.
                if (pos == 0)
                {
                    onCameraButtonClick();
                }
                else if (pos == 1)
                {
                    onGalleryButtonClick();
                }
                else if (pos > 1 && pos < 7)
                {
                    setBackgroundImage(imgID);
                    isReadyToSave = true;
                }
                else
                {
                    setBackgroundImage(imgID);
                    if(!isUnlocked)
                        showUnlockedDialog();
                }

            }
        });


    }

    /**
     * Asks the user to rate the app; declining blocks saving, while accepting opens the store
     * page, marks the app unlocked and stores that choice.
     */
    private void showUnlockedDialog()
    {
        int   value=0;
        // Uses the device default dialog theme from API 14 on, and the older dialog theme below
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            value = android.R.style.Theme_DeviceDefault_Dialog;
        else
            value = android.R.style.Theme_Dialog;

        final Dialog alertDialog = new Dialog(AddBackgroundActivity.this,value);
        alertDialog.setContentView(R.layout.custom_dialog);
        alertDialog.setCancelable(true);
        alertDialog.setTitle(getResources().getString(R.string.rate_us));

        Button btnNo = (Button) alertDialog.findViewById(R.id.btn_no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // Marks the current result unsaveable, so the done button leads back to this
                // dialog.
                isReadyToSave = false;
            }
        });

        Button btnYes = (Button) alertDialog.findViewById(R.id.btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Store page of this app's own package.
                String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                alertDialog.cancel();

                isReadyToSave = true;
                // The unlocked state is stored under "isUnlocked" and passed to the adapter so its
                // thumbnails update.
                isUnlocked = true;
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean("isUnlocked", isUnlocked);
                editor.commit();

                default_faces_adapter.setUnlocked(true);
            }
        });
        alertDialog.show();
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        alertDialog.show();
    }

    /**
     * Launches a camera app that writes a full-size photo into a fixed file at the external
     * storage root, shared through a FileProvider URI.
     */
    private void onCameraButtonClick()
    {
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // Same fixed name each time, so each capture overwrites the previous one.
        file = new File(Environment.getExternalStorageDirectory(), "tempimage.jpg");
        try
        {
            // createNewFile returns false if the file already exists; in either case the camera
            // writes over it.
            file.createNewFile();
        } catch (IOException e) {

            CrashlyticsTracker.report(e, "Exception");
            e.printStackTrace();
        }

        if (file != null) {
            // The authority is the package name plus ".provider" and has to match the provider
            // declared for the app.
            Uri outputFileUri = FileProvider.getUriForFile(getApplicationContext(),
                    getApplicationContext().getPackageName() + ".provider", file);

            // let every camera app write to the shared file
            List<ResolveInfo> resInfoList = getPackageManager()
                    .queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, outputFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, outputFileUri);
            // The flags on the intent grant the same read and write access to whichever app
            // handles it.
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(cameraIntent, REQUEST_CAMERA);
        }
    }

    /**
     * Opens a chooser over apps that can pick an image; the result comes back under
     * REQUEST_GALLERY.
     */
    private void onGalleryButtonClick()
    {
        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(photoPickerIntent, getResources().getString(R.string.select_picture)), REQUEST_GALLERY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled or failed pick leaves the current background untouched.
        if (resultCode == RESULT_OK)
        {
            try {
                if (requestCode == REQUEST_GALLERY) {
                    // A gallery result carries the picked image's URI.
                    selectedImageUri = data.getData();
                }
                if(requestCode == REQUEST_CAMERA) {
                    // With EXTRA_OUTPUT set, the capture is read from the file passed to the
                    // camera, not from the result intent. Its fixed path is set again, as a screen
                    // recreated while the camera was open has lost the field.
                    file = new File(Environment.getExternalStorageDirectory(), "tempimage.jpg");
                    selectedImageUri = Uri.fromFile(file);
                }

                // Decodes the image, sampled against the larger screen side.
                bitmap = ImageUtils.getResampleImageBitmap(selectedImageUri, this, (width > height) ? width : height);

                // Resized when it overflows either side or is smaller on both: in a 1080 by 1800
                // area, 1200 by 900 overflows in width and 600 by 800 is smaller on both, but 900
                // by 1800 is left as it is.
                if((bitmap.getWidth() > width || bitmap.getHeight() > height) || (bitmap.getWidth() < width && bitmap.getHeight() < height) )
                    bitmap = ImageUtils.resizeBitmap(bitmap, width, height);

                // Decodes again, sampled against the screen width; a null result is turned into an
                // exception so the catch shows the import error.
                bitmap = ImageUtils.getResampleImageBitmap(selectedImageUri, this, width);

                if(bitmap == null)
                    throw new Exception();

                // Fits the photo to the drawing area; main_rel is then resized to the same size
                // and centred, so a later capture has the background's dimensions.
                bitmap = ImageUtils.resizeBitmap(bitmap, width, height);
                main_img.setImageBitmap(bitmap);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                main_rel.setLayoutParams(params);

                isReadyToSave = true;
            }
            catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
                CrashlyticsTracker.report(e, "Exception");
                Toast.makeText(AddBackgroundActivity.this, getResources().getString(R.string.import_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Plays the same slide-out animation used when leaving through the back button.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public void onClick(View view)
    {
        // Dispatches on the clicked view's id.
        switch (view.getId()) {
            case R.id.btn_back:
            case R.id.txt_back:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;

            case R.id.btn_tut:
                showTutorialDialog();
                break;

            case R.id.btn_flip:
                // isflipped only selects the icon; the bitmaps are mirrored on every press.
                if(isflipped)
                {
                    isflipped = false;
                    btn_flip.setBackgroundResource(R.drawable.flip1);
                }
                else
                {
                    isflipped = true;
                    btn_flip.setBackgroundResource(R.drawable.flip2);
                }

                try
                {
                    if(tempBit != null)
                    {
                        Matrix matrix = new Matrix();
                        // Scaling x by -1 mirrors left to right; the filtered and unfiltered
                        // bitmaps are both mirrored, so the next filter pass keeps the flip.
                        matrix.preScale(-1.0f, 1.0f);
                        tempBit = Bitmap.createBitmap(tempBit, 0, 0, tempBit.getWidth(), tempBit.getHeight(), matrix, true);
                        dstBit = Bitmap.createBitmap(dstBit, 0, 0, dstBit.getWidth(), dstBit.getHeight(), matrix, true);
                        cutout_img.setImageBitmap(tempBit);
                    }

                }catch (NullPointerException e)
                {
                    CrashlyticsTracker.report(e, "Exception");
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    CrashlyticsTracker.report(e, "Exception");
                    e.printStackTrace();
                }
                break;

            case R.id.btn_done:
            case R.id.txt_done:
                // Saving is blocked after the unlock dialog was declined, until a background at
                // positions 2 to 6, a photo import or accepting the rating makes it saveable
                // again.
                if(!isReadyToSave)
                {
                    showUnlockedDialog();
                    return;
                }

                // Captures main_rel, with everything it draws, at its laid-out size.
                bitmap = viewToBitmap(main_rel);
                if(bitmap == null)
                {
                    Toast.makeText(AddBackgroundActivity.this, getResources().getString(R.string.error_while_saving), Toast.LENGTH_SHORT).show();
                    return;
                }

                // logo_ll is made visible only long enough to copy its drawing cache into logo,
                // and is then hidden again.
                logo_ll.setVisibility(View.VISIBLE);
                logo_ll.setDrawingCacheEnabled(true);
                logo = Bitmap.createBitmap(logo_ll.getDrawingCache());
                logo_ll.setDrawingCacheEnabled(false);
                logo_ll.setVisibility(View.INVISIBLE);

                // Saves as JPEG.
                saveBitmap(false);
                break;
        }

    }

    /**
     * Decodes a drawable, fits it to the drawing area and sizes main_rel to match, centred in its
     * parent.
     */
    private void setBackgroundImage(int imgID)
    {
        try {
            Bitmap mBitmaptemp = BitmapFactory.decodeResource(getResources(), imgID);
            mBitmaptemp = ImageUtils.resizeBitmap(mBitmaptemp, width, height);

            // A null result from the resize leaves the current background as it is.
            if(mBitmaptemp == null)
                return;

            main_img.setImageBitmap(mBitmaptemp);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mBitmaptemp.getWidth(), mBitmaptemp.getHeight());
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            main_rel.setLayoutParams(params);
            // Clears any colour, so only the image shows behind the cutout.
            main_rel.setBackgroundColor(Color.TRANSPARENT);
        }catch (NullPointerException | OutOfMemoryError e)
        {
            e.printStackTrace();
            // On a null or out-of-memory failure this falls back to the first stock background,
            // unless that is the one that failed.
            if (imgID != R.drawable.b1)
                setBackgroundImage(R.drawable.b1);
        }
    }

    /**
     * On a worker thread, writes the captured bitmap with the logo merged in to DCIM/Cut Paste
     * Photo; when the progress dialog is dismissed, it either reports failure or opens the share
     * screen and shows an ad.
     */
    private void saveBitmap(final boolean isPNG)
    {
        final ProgressDialog ringProgressDialog = ProgressDialog.show(AddBackgroundActivity.this, "", getResources().getString(R.string.save_image_), true);
        ringProgressDialog.setCancelable(false);
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    // Stays null unless the photo is written, so a failure isn't reported as saved.
                    filename = null;

                    // Kept before the merge, so the image without the logo remains reachable after
                    // bitmap is replaced.
                    withoutwatermark = bitmap;
                    bitmap = ImageUtils.mergelogo(bitmap, logo);

                    File externalStorageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    // A child path with a leading slash still resolves inside DCIM, giving
                    // DCIM/Cut Paste Photo.
                    File file = new File(externalStorageDirectory,"/Cut Paste Photo");
                    String timestamp, mImageName;
                    FileOutputStream out = null;

                    if (!file.exists())
                    {
                        // mkdirs also creates missing parent folders; on failure the save ends
                        // with filename still null, so the dismiss listener shows the error toast
                        // as well.
                        if (!file.mkdirs())
                        {
                            Log.d("", "Can't create directory to save image.");
                            // A toast needs the main thread's looper.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.create_dir_err), Toast.LENGTH_LONG).show();
                                }
                            });
                            ringProgressDialog.dismiss();
                            return;
                        }
                    }

                    // The millisecond count gives each file its own name, such as Photo_ followed
                    // by those digits and .jpg.
                    timestamp = "Photo_" + System.currentTimeMillis();

                    if (isPNG)
                        mImageName = timestamp + ".png";
                    else
                        mImageName = timestamp + ".jpg";

                    filename = file.getPath() + File.separator + mImageName;

                    File imageFile = new File(filename);

                    try
                    {
                        if (!imageFile.exists())
                            imageFile.createNewFile();

                        out = new FileOutputStream(imageFile);

                        if (isPNG)
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        else
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);


                        out.flush();
                        // The field is cleared after recycling so nothing draws the freed pixels;
                        // the next save captures a new bitmap.
                        bitmap.recycle();
                        bitmap = null;

                        // Asks the media scanner to index the file so it appears in gallery apps.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile)));

                    } catch (Exception e)
                    {
                        CrashlyticsTracker.report(e, "Exception");
                        e.printStackTrace();
                        // A write failure clears filename, so the dismiss listener reports an
                        // error instead of success.
                        filename = null;
                    } finally
                    {
                        if (out != null)
                            out.close();
                    }

                    // Keeps the progress dialog up for one more second before it is dismissed.
                    Thread.sleep(1000);
                } catch (Exception e)
                {
                    CrashlyticsTracker.report(e, "Exception");
                }
                // Dismissal also runs after a caught outer exception, so the listener still fires.
                ringProgressDialog.dismiss();
            }
        });
        thread.start();

        ringProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (filename == null)
                {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_while_saving), Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(getApplicationContext(),getString(R.string.saved) +" "+filename, Toast.LENGTH_SHORT).show();

                // The share screen receives the file path under "uri" and the source screen under
                // "way".
                Intent it = new Intent(AddBackgroundActivity.this, ShareImageActivity.class);
                it.putExtra("uri",filename);
                it.putExtra("way","Background");
                startActivity(it);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

                // Shows the interstitial if it has loaded, otherwise the in-house ad if that has
                // loaded, and otherwise starts loading in-house ads for a later save.
                if(mInterstitialAd.isAdLoaded()){
                    mInterstitialAd.show();
                }else if(Ads_init.isLoaded()){
                    Ads_init.showInterstitialAd(getApplicationContext(),getPackageName(),getResources().getString(R.string.dev_name));
                }else {
                    Ads_init init = new Ads_init(getApplicationContext(),getPackageName(),getResources().getString(R.string.dev_name));
                    init.loadInterstitialAds();
                }
            }
        });
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of the view's current size, which keeps
     * transparency.
     */
    private Bitmap viewToBitmap(RelativeLayout view)
    {
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
        } finally {
            // Runs even if createBitmap throws, and drops any drawing cache the view holds.
            view.destroyDrawingCache();
        }
        return bitmap;
    }

    /**
     * Called when the cutout is touched: offers the flip button and hides the sliders.
     */
    @Override
    public void onTouchCallback(View view)
    {
        btn_flip.setVisibility(View.VISIBLE);
        seekbar_layout.setVisibility(View.GONE);
    }

    @Override
    public void onTouchUpCallback(View view)
    {
        // The tone sliders come back when the touch is released.
        seekbar_layout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * All filtering happens when the slider is released, not while it is dragged.
     */
    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        int pr = seekBar.getProgress();

        // Snaps values near the centre: brightness 24 to 26 becomes 25, and any other slider at 46
        // to 54 becomes 50; the listener is detached while the value is set.
        if(seekBar.getId() == R.id.brseek )
        {
            if((pr > 23) && (pr < 27))
            {
                seekBar.setOnSeekBarChangeListener(null);
                seekBar.setProgress(25);
                seekBar.setOnSeekBarChangeListener(this);
            }
        } else
        {
            if((pr > 45) && (pr < 55))
            {
                seekBar.setOnSeekBarChangeListener(null);
                seekBar.setProgress(50);
                seekBar.setOnSeekBarChangeListener(this);
            }
        }

        final ProgressDialog ringProgressDialog = ProgressDialog.show(AddBackgroundActivity.this, "", getResources().getString(R.string.processing_image), true);
        ringProgressDialog.setCancelable(false);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // The chain is rebuilt from all five slider values each time, so one release
                    // applies the full current settings.
                    GPUImageFilter contrast = GPUImageFilterTools.createFilterForType(AddBackgroundActivity.this, GPUImageFilterTools.FilterType.CONTRAST);
                    GPUImageFilter brightness = GPUImageFilterTools.createFilterForType(AddBackgroundActivity.this, GPUImageFilterTools.FilterType.BRIGHTNESS);
                    GPUImageFilter saturation = GPUImageFilterTools.createFilterForType(AddBackgroundActivity.this, GPUImageFilterTools.FilterType.SATURATION);
                    GPUImageFilter highlightShadow = GPUImageFilterTools.createFilterForType(AddBackgroundActivity.this, GPUImageFilterTools.FilterType.HIGHLIGHT_SHADOW);

                    new GPUImageFilterTools.FilterAdjuster(contrast).adjust(coseek.getProgress());

                    // Brightness is offset by 25: slider value 25 is passed as 50, the same centre
                    // value the other sliders snap to.
                    new GPUImageFilterTools.FilterAdjuster(brightness).adjust(brseek.getProgress() + 25);

                    new GPUImageFilterTools.FilterAdjuster(saturation).adjust(saseek.getProgress());

                    new GPUImageFilterTools.FilterAdjuster(highlightShadow).adjust(shseek.getProgress(), whseek.getProgress());


                    GPUImageFilterGroup output = new GPUImageFilterGroup();
                    output.addFilter(contrast);
                    output.addFilter(brightness);
                    output.addFilter(saturation);
                    output.addFilter(highlightShadow);

                    gpuImage.setFilter(output);
                    gpuImage.requestRender();

                    // Applied to the unfiltered dstBit, so new settings replace earlier ones
                    // instead of compounding them.
                    tempBit = gpuImage.getBitmapWithFilterApplied(dstBit);

                    Log.i("testings","Bitmap Congfig : "+tempBit.getConfig());

                } catch (Exception e) {
                    CrashlyticsTracker.report(e, "Exception");
                }
                ringProgressDialog.dismiss();
            }
        });
        thread.start();

        ringProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    // If filtering failed before tempBit was replaced, the previous image stays on
                    // screen.
                    if(tempBit != null)
                        cutout_img.setImageBitmap(tempBit);

                }catch (NullPointerException e)
                {
                    CrashlyticsTracker.report(e, "Exception");
                    e.printStackTrace();
                }
                catch (Exception e) {
                    CrashlyticsTracker.report(e, "Exception");
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Releases the interstitial ad before the activity is torn down.
     */
    @Override
    protected void onDestroy()
    {
        try {
            if (mInterstitialAd != null) {
                mInterstitialAd.destroy();
                mInterstitialAd = null;
            }
        } catch (Exception e) {
            CrashlyticsTracker.report(e, "Exception");
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Starts loading the interstitial so saveBitmap can show it once it has loaded.
     */
    private void loadingInterstitialAd() {
        mInterstitialAd.loadAd();
    }
}

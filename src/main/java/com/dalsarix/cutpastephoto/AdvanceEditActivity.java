/*
 * Shows the cut-out image from GrabCutActivity and lets the user soften its edges with a seek bar,
 * then move on to the background screen or to the eraser. Releasing the seek bar blurs the
 * cut-out's alpha mask on a worker thread and refills the softened mask with pixels from
 * GrabCutActivity.orgBit. A progress dialog's dismiss callback then puts the result on screen.
 * prevBit holds the unblurred base and bitmap holds the shown result, so each blur starts again
 * from the base. A two-step tutorial dialog appears until it has been finished once, which is
 * tracked in shared preferences.
 */
package com.dalsarix.cutpastephoto;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

public class AdvanceEditActivity extends AppCompatActivity implements OnClickListener {

    /**
     * Static, so they outlive this instance: prevBit is the unblurred base that each blur starts
     * from, and bitmap is what is shown; both begin as GrabCutActivity.resBit.
     */
    public static Bitmap bitmap, prevBit;


    /**
     * Never reassigned here, so the seek bar always takes the BlurMaskFilter path.
     */
    private boolean isNormalBlurAct = true;
    private SeekBar seekBar;
    private RelativeLayout smooth_rel;
    private ImageView main_img;
    private Animation animSlideUp, animSlideDown;

    private static final String MyPREFERENCES = "CutPastePhotoPrefs";
    /**
     * Loaded from the "advanceedit" preference in onCreate; the default of true shows the tutorial
     * on first launch.
     */
    private boolean isTutOpen = true;
    SharedPreferences sharedpreferences;

    private static final int REQUEST_ERASER_ACTIVITY = 223;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_advance_edit);
        getSupportActionBar().hide();

        sharedpreferences = getSharedPreferences(MyPREFERENCES,
                Context.MODE_PRIVATE);

        isTutOpen = sharedpreferences.getBoolean("advanceedit", true);

        smooth_rel = (RelativeLayout) findViewById(R.id.smooth_rel);
        main_img = (ImageView) findViewById(R.id.main_img);

        // Both start from the same image, so progress 0 and the first blur use the same base.
        prevBit = bitmap = GrabCutActivity.resBit;
        main_img.setImageBitmap(prevBit);

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setProgress(0);

        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                // Progress 0 skips blurring and restores the base, which also keeps a zero radius
                // from reaching BlurMaskFilter.
                if (sb.getProgress() == 0) {
                    bitmap = prevBit;
                    main_img.setImageBitmap(bitmap);
                } else {
                    if (isNormalBlurAct) {
                        // The progress value is the blur radius in pixels, applied to prevBit so
                        // repeated blurs do not stack.
                        processingBitmap_Blur(prevBit, sb.getProgress());
                    } else {
                        openCvBlur();
                    }

                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        animSlideUp = AnimationUtils.loadAnimation(
                getApplicationContext(),
                R.anim.slide_up);

        animSlideDown = AnimationUtils.loadAnimation(
                getApplicationContext(),
                R.anim.slide_down);

        if (isTutOpen) {
            showTutorialDialog();
        }
    }

    // Tutorial Dialog
    private void showTutorialDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setCancelable(false);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.tutorial_dialog);
        final ImageView image = (ImageView) dialog.findViewById(R.id.image);
        final TextView textView = (TextView) dialog.findViewById(R.id.text);
        final ImageView btnNext = (ImageView) dialog.findViewById(R.id.btn_next);

        // A one-element array lets the anonymous click listener advance the step counter.
        final int[] step = {1};

        image.setImageResource(R.drawable.tut10);
        textView.setText(getResources().getString(R.string.instruction7));

        btnNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first click shows page two and swaps in the done button; the second click
                // closes the dialog and stores the flag.
                if (step[0] == 1) {
                    step[0] = 2;
                    image.setImageResource(R.drawable.tut11);
                    textView.setText(getResources().getString(R.string.instruction8));
                    btnNext.setBackgroundResource(R.drawable.tut_done);
                } else if (step[0] == 2) {
                    dialog.dismiss();

                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putBoolean("advanceedit", false);
                    // Storing false makes onCreate skip the tutorial on later launches, while the
                    // help button can still open it.
                    editor.commit();

                    isTutOpen = false;
                }
            }
        });

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // Full screen width and three quarters of the height, so a 1080x1920 display gives a
        // 1080x1440 dialog.
        dialog.getWindow().getAttributes().width = width;
        dialog.getWindow().getAttributes().height = (int) (height * 0.75);
        // set animations
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;

        dialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public void onClick(View v) {
        // Back and done each have a text view and an image view that share one case.
        switch (v.getId()) {
            case R.id.txt_back:
            case R.id.btn_back:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;

            case R.id.txt_done:
            case R.id.btn_done:
                startActivity(new Intent(this, AddBackgroundActivity.class));
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                break;
            case R.id.btn_tut:
                showTutorialDialog();
                break;

            case R.id.color_lay:
                Intent intent = new Intent(this, EraserActivity.class);
                // The result comes back in onActivityResult under REQUEST_ERASER_ACTIVITY.
                startActivityForResult(intent, REQUEST_ERASER_ACTIVITY);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                break;
            default:
                break;
        }
    }

    private void showButtonsLayout() {
        // Toggles the panel: it slides up into view, or slides down and becomes GONE only when the
        // animation ends, since hiding it at once would cut the animation off.
        if (smooth_rel.getVisibility() != View.VISIBLE) {
            smooth_rel.setVisibility(View.VISIBLE);
            smooth_rel.startAnimation(animSlideUp);
        } else if (smooth_rel.getVisibility() == View.VISIBLE) {
            smooth_rel.startAnimation(animSlideDown);
            animSlideDown.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    smooth_rel.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A confirmed erase replaces the base image and resets the seek bar to 0, so any earlier
        // blur is dropped.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_ERASER_ACTIVITY:
                    bitmap = EraserActivity.bitmap;
                    prevBit = bitmap;
                    main_img.setImageBitmap(prevBit);
                    seekBar.setProgress(0);
                    break;
                default:
                    break;
            }
        } else if (EraserActivity.isTutOpen) {
            Intent intent = new Intent(AdvanceEditActivity.this,
                    EraserActivity.class);
            startActivityForResult(intent, REQUEST_ERASER_ACTIVITY);
        }
    }

    /**
     * Shows a progress dialog that a worker thread dismisses right away; the dismiss callback then
     * opens AddBackgroundActivity.
     */
    public void openCvBlur() {
        final ProgressDialog ringProgressDialog = ProgressDialog.show(AdvanceEditActivity.this, "", getString(R.string.processing_image), true);

        ringProgressDialog.setCancelable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ringProgressDialog.dismiss();
            }
        }).start();
        ringProgressDialog.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                Intent intent = new Intent(AdvanceEditActivity.this, AddBackgroundActivity.class);
                startActivity(intent);
            }
        });
    }

    // Normal blur process using a BlurMaskFilter on the alpha channel

    void processingBitmap_Blur(final Bitmap src, final int blurRadius) {
        // Not cancelable, so the dialog stays up until the worker has finished the blur.
        final ProgressDialog ringProgressDialog = ProgressDialog.show(AdvanceEditActivity.this, "", getString(R.string.processing_image), true);

        ringProgressDialog.setCancelable(false);
        // The array carries the worker's result to the dismiss listener, and only that listener
        // touches the ImageView.
        final Bitmap[] resultingImage = new Bitmap[1];
        new Thread(new Runnable() {
            @Override
            public void run() {
                resultingImage[0] = processBlurEffect(src, blurRadius);
                // dismiss ProgressDialog after work...
                ringProgressDialog.dismiss();
            }
        }).start();
        ringProgressDialog.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // A failed blur yields null, and the shown image is kept.
                if (resultingImage[0] != null) {
                    bitmap = resultingImage[0];
                    main_img.setImageBitmap(bitmap);
                }
            }
        });

    }

    /**
     * Builds the feathered cut-out. getBlurAlpha returns two blurred masks, one shrunk inward by
     * radius and one grown outward. Through SRC_IN, the grown mask takes its colours from
     * GrabCutActivity.orgBit, so pixels just outside the cut edge come from the photo rather than
     * transparency. The shrunk mask then multiplies that result's alpha, giving an edge that fades
     * out. Any exception or out-of-memory error is reported and null is returned, and the caller
     * then keeps the current image.
     */
    private Bitmap processBlurEffect(Bitmap src, int blurRadius) {
        Bitmap blurredBitmap = null;

        try {
            Bitmap finalSrc = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());

            // Scaled to the size of src so that its pixels line up with the mask coordinates.
            Bitmap bitmapOrg = Bitmap.createScaledBitmap(GrabCutActivity.orgBit, src.getWidth(), src.getHeight(), false);

            Bitmap[] resultingBitmap = getBlurAlpha(src, blurRadius);

            Canvas c = new Canvas();
            c.setBitmap(finalSrc);
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            c.drawBitmap(resultingBitmap[1], 0, 0, paint);

            // SRC_IN keeps each source pixel scaled by the alpha already drawn, so colour survives
            // only inside the grown mask.
            paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
            c.drawBitmap(bitmapOrg, 0, 0, paint);

            blurredBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
            c = new Canvas();
            c.setBitmap(blurredBitmap);
            Paint paint1 = new Paint();
            paint1.setAntiAlias(true);
            c.drawBitmap(resultingBitmap[0], 0, 0, paint1);
            paint1.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
            c.drawBitmap(finalSrc, 0, 0, paint1);

            // The two masks are intermediates and are recycled here; blurredBitmap is the only
            // bitmap returned.
            resultingBitmap[0].recycle();
            resultingBitmap[1].recycle();

            return blurredBitmap;
        } catch (Exception | OutOfMemoryError e) {
            CrashlyticsTracker.report(e, "Exception");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies src and clears its inner rectangle with DST_OUT, leaving a frame blurRadius*2 pixels
     * wide; for example, 100x80 with radius 5 keeps a 10-pixel band around a cleared 80x60 middle.
     */
    public Bitmap getRadiusBitmap(Bitmap src, int blurRadius) {
        int borderRadius = blurRadius * 2;
        Bitmap resultingBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());

        Canvas c = new Canvas();
        c.setBitmap(resultingBitmap);
        c.drawBitmap(src, 0, 0, null);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(Mode.DST_OUT));
        c.drawRect(borderRadius, borderRadius, src.getWidth() - borderRadius, src.getHeight() - borderRadius, paint);

        paint.setXfermode(null);
        return resultingBitmap;
    }

    /**
     * Blurs only the alpha of sentBitmap: extractAlpha gives an alpha-only mask and the
     * BlurMaskFilter softens it by radius. Element [0] is shrunk inward and element [1] is grown
     * outward.
     */
    public Bitmap[] getBlurAlpha(Bitmap sentBitmap, int radius) {

        Bitmap newBitmap = Bitmap.createBitmap(sentBitmap.getWidth(), sentBitmap.getHeight(), sentBitmap.getConfig());
        Bitmap alphaBitmap = sentBitmap.extractAlpha();
        Canvas c = new Canvas();
        c.setBitmap(newBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setMaskFilter(new BlurMaskFilter(radius, Blur.NORMAL));
        c.drawBitmap(alphaBitmap, 0, 0, paint);

        return new Bitmap[]{getresizedAlpha(newBitmap, radius), getresizedAlphaInc(newBitmap, radius)};

    }

    public Bitmap getresizedAlpha(Bitmap sentBitmap, int radius) {
        Bitmap resultingBitmap = Bitmap.createBitmap(sentBitmap.getWidth(), sentBitmap.getHeight(), sentBitmap.getConfig());

        // Scales the blurred mask down by radius on each side and centres it, which pulls the soft
        // edge inward; for example, 500x400 with radius 10 becomes 480x380 drawn at (10,10). If
        // 2*radius reaches the width or height, the size is not positive and the call throws,
        // which processBlurEffect catches.
        Bitmap bitmapTemp = Bitmap.createScaledBitmap(sentBitmap, sentBitmap.getWidth() - (radius * 2), sentBitmap.getHeight() - (radius * 2), true);
        Canvas c1 = new Canvas();
        c1.setBitmap(resultingBitmap);
        c1.drawBitmap(bitmapTemp, radius, radius, null);
        return resultingBitmap;
    }

    public Bitmap getresizedAlphaInc(Bitmap sentBitmap, int radius) {
        Bitmap resultingBitmap = Bitmap.createBitmap(sentBitmap.getWidth(), sentBitmap.getHeight(), sentBitmap.getConfig());

        // Scales up by 2*radius and draws at (-radius,-radius), so the mask grows outward by
        // radius on each side and the overflow is clipped; for example, a 500x400 mask with radius
        // 10 becomes 520x420.
        Bitmap bitmapTemp = Bitmap.createScaledBitmap(sentBitmap, sentBitmap.getWidth() + (radius * 2), sentBitmap.getHeight() + (radius * 2), true);
        Canvas c1 = new Canvas();
        c1.setBitmap(resultingBitmap);
        c1.drawBitmap(bitmapTemp, -radius, -radius, null);
        return resultingBitmap;
    }


}

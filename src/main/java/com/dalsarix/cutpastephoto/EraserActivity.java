/*
 * Erases parts of AdvanceEditActivity's static bitmap with a finger. onCreate copies that bitmap
 * into a mutable ARGB_8888 bitmap that a Canvas draws on and the ImageView shows, so each stroke
 * of the clearing paint appears once the view is invalidated. Done publishes the edited bitmap
 * through the static field and finishes with RESULT_OK; back finishes without touching it. A
 * tutorial dialog appears until its button has been tapped once, which is remembered under the
 * "eraser" preference.
 */
package com.dalsarix.cutpastephoto;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Erases the cutout under a round brush. Done hands the result back to AdvanceEditActivity in the
 * static bitmap.
 */
public class EraserActivity extends AppCompatActivity {

    private static final String MyPREFERENCES = "CutPastePhotoPrefs";
    private static final int BRUSH_SIZE = 20;

    /**
     * Set only when Done is tapped, and then to the very bitmap that was edited.
     */
    public static Bitmap bitmap;
    /**
     * Mirrors the "eraser" preference: true until the tutorial's button has been tapped.
     */
    public static boolean isTutOpen = true;

    SharedPreferences sharedpreferences;
    private ImageView main_img;
    private Bitmap eraseBit;
    private Canvas canvas;
    private Paint paint;
    /**
     * The last brush point in bitmap coordinates; each move erases a line from here to the new
     * point.
     */
    private float lastX, lastY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_eraser);

        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        isTutOpen = sharedpreferences.getBoolean("eraser", true);

        // Canvas needs a mutable bitmap, so the copy is made mutable before the Canvas below wraps
        // it.
        eraseBit = AdvanceEditActivity.bitmap.copy(Bitmap.Config.ARGB_8888, true);
        canvas = new Canvas(eraseBit);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLEAR makes every pixel under the stroke fully transparent, whatever the paint's colour.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        main_img = (ImageView) findViewById(R.id.main_img);
        main_img.setImageBitmap(eraseBit);
        main_img.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touch points are mapped from the view onto the bitmap through the inverse of the
                // image matrix, and the brush keeps its on-screen size.
                Matrix inverse = new Matrix();
                main_img.getImageMatrix().invert(inverse);
                float[] point = {event.getX(), event.getY()};
                inverse.mapPoints(point);
                // The stroke width is 20 dp on screen turned into bitmap pixels, e.g. at density 2
                // with the image shown at half size, 40 screen pixels become 80 bitmap pixels.
                paint.setStrokeWidth(inverse.mapRadius(ImageUtils.dpToPx(EraserActivity.this, BRUSH_SIZE)));
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = point[0];
                        lastY = point[1];
                        // With round caps a single point erases a dot, so a tap without moving
                        // still removes something.
                        canvas.drawPoint(lastX, lastY, paint);
                        break;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP:
                        // UP also draws the final stretch to where the finger lifted.
                        canvas.drawLine(lastX, lastY, point[0], point[1], paint);
                        lastX = point[0];
                        lastY = point[1];
                        break;
                    default:
                        // Any other action draws nothing and is not consumed.
                        return false;
                }
                main_img.invalidate();
                return true;
            }
        });

        View.OnClickListener back = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            }
        };
        findViewById(R.id.btn_back).setOnClickListener(back);
        findViewById(R.id.txt_back).setOnClickListener(back);

        View.OnClickListener done = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bitmap = eraseBit;
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            }
        };
        findViewById(R.id.btn_done).setOnClickListener(done);
        findViewById(R.id.txt_done).setOnClickListener(done);

        if (isTutOpen) {
            showTutorialDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving by the system back key uses the same slide as the back buttons.
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    private void showTutorialDialog() {
        final Dialog dialog = new Dialog(this);
        // Only the button can close the dialog, so the preference is written only after it is
        // tapped.
        dialog.setCancelable(false);
        // A window feature has to be requested before content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.tutorial_dialog);

        ImageView image = (ImageView) dialog.findViewById(R.id.image);
        TextView text = (TextView) dialog.findViewById(R.id.text);
        ImageView btnNext = (ImageView) dialog.findViewById(R.id.btn_next);
        image.setImageResource(R.drawable.tut_eraser);
        text.setText(getResources().getString(R.string.instruction_eraser));
        btnNext.setBackgroundResource(R.drawable.tut_done);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean("eraser", false);
                // commit writes the preference at once, so the next onCreate reads false and skips
                // the dialog.
                editor.commit();
                isTutOpen = false;
            }
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The dialog spans the full screen width and three quarters of its height.
        dialog.getWindow().getAttributes().width = displayMetrics.widthPixels;
        dialog.getWindow().getAttributes().height = (int) (displayMetrics.heightPixels * .75);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        dialog.show();
    }
}

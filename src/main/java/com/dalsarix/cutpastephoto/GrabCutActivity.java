/*
 * Lets the user cut a subject out of a photo with OpenCV GrabCut. onCreate decodes the photo into
 * orgBit at display size and into a smaller working Mat, imgCpy, and then runs ProcessImageTask.
 * The first run starts GrabCut from a rectangle over the whole working image and keeps the label
 * mask in maskCpy. The user then paints green (remove) or white (keep) strokes onto oBitmap, and
 * each finished stroke is stored in changesList with curIndx as the undo cursor. Later runs copy
 * maskCpy, force stroke pixels to background or foreground, re-run GrabCut and rebuild maskBit.
 * Done continues only once prevIndx matches curIndx.
 */
package com.dalsarix.cutpastephoto;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class GrabCutActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {
    private ImageView btn_process, anim_img, main_img, bg_img, overlay_img;
    private RelativeLayout main_rel, rel_keep, rel_remove, rel_zoom, anim_overlay;
    private TextView txt_redo, txt_undo, headertext;
    /**
     * oBitmap is the stroke layer at orgBit's size. maskBit is the processed overlay, green over
     * background and transparent over the subject. invertMaskBit is its inverse.
     */
    private Bitmap oBitmap, maskBit, invertMaskBit;
    private Uri imageUri;
    Rect rect;
    Point tl, br;
    /**
     * maskCpy keeps the labels from the first GrabCut run and is only read on later runs. imgCpy
     * is the working-size RGBA copy of the photo that GrabCut runs on.
     */
    Mat maskCpy, imgCpy;
    /**
     * Static, so the display-size photo and the masked result are reachable without passing
     * bitmaps through the Intent.
     */
    public static Bitmap orgBit, resBit;
    Canvas oCanvas;
    Path path, tPath;
    Paint paint;
    int touchCount = 0;
    boolean targetChose = false;
    /**
     * Stays 0 (transparent) until keep or remove is chosen, and onTouch draws only while it is
     * white or green.
     */
    int drawCol = 0;
    int brushSize = 4;
    private boolean isPerformed = false, isKeepActive = false;
    private final static String TAG = "tsting";
    /**
     * curIndx is the index of the last applied stroke in changesList, with -1 meaning none, and
     * entries after it are redo entries. prevIndx is the value curIndx had when processing last
     * finished.
     */
    private int curIndx = -1, prevIndx = -1;
    private ArrayList<TouchInfo> changesList = new ArrayList<>();
    private boolean isZoomEnabled = false;
    SharedPreferences sharedpreferences;
    /**
     * Loaded from preferences in onCreate; while true, each finished processing run opens the
     * tutorial.
     */
    private boolean isTutOpen = true;
    private static final String MyPREFERENCES = "CutPastePhotoPrefs";
    Animation scale_anim;
    private int centerRelWidth, centerRelHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grabcut);
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        isTutOpen = sharedpreferences.getBoolean("grabcut", true);

        imageUri = getIntent().getData();
        try{
            maskCpy = new Mat();
            imgCpy = new Mat();
        } catch (Exception | Error e) {
            CrashlyticsTracker.report(e, "Exception");
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_while_saving), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        initUI();
        initHeightWidth();

        // On a read failure decodeBitmap shows a toast and calls finish, so everything after the
        // check below would otherwise run on a null orgBit.
        decodeBitmap();
        // decodeBitmap finishes the screen when the image can't be read.
        if (isFinishing())
            return;
        paint = new Paint();
        paint.setColor(drawCol);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ImageUtils.dpToPx(this, brushSize));

        bg_img.setImageBitmap(orgBit);
        // Sizing main_rel to orgBit gives the stacked image views orgBit's pixel size, so touch
        // coordinates on the overlay can be drawn straight into the equally sized oBitmap.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(orgBit.getWidth(), orgBit.getHeight());
        main_rel.setLayoutParams(params);
        overlay_img.setOnTouchListener(GrabCutActivity.this);

        oBitmap = Bitmap.createBitmap(orgBit.getWidth(), orgBit.getHeight(), orgBit.getConfig());
        oCanvas = new Canvas(oBitmap);

        dlg = new ProgressDialog(this);
        tl = new Point();
        br = new Point();
        // The first, automatic processing run builds the initial mask before the user has drawn
        // anything.
        new ProcessImageTask().execute();
        scale_anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_anim1);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // While zoom is on, or before keep or remove has set a colour, the event is declined with
        // false so it is not consumed here.
        if (!isZoomEnabled) {
            if (drawCol == Color.WHITE || drawCol == Color.GREEN) {
                float x = motionEvent.getX(), y = motionEvent.getY();
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // path is drawn onto oBitmap at every event, while tPath is copied into
                        // the history when the finger lifts. Both start fresh at each ACTION_DOWN.
                        tPath = new Path();
                        path = new Path();
                        path.moveTo(x, y);
                        tPath.moveTo(x, y);
                        drawPixel();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        path.lineTo(x, y);
                        tPath.lineTo(x, y);
                        drawPixel();
                        break;
                    case MotionEvent.ACTION_UP:
                        path.lineTo(x, y);
                        tPath.lineTo(x, y);
                        drawPixel();
                        // The stroke goes in just after the cursor and clearNextChanges then drops
                        // whatever followed. Example: with 3 strokes undone back to curIndx 0, the
                        // new stroke lands at index 1, curIndx becomes 1 and the old entries at 2
                        // and 3 are removed.
                        changesList.add(curIndx + 1, new TouchInfo(new Path(tPath), drawCol));
                        curIndx++;
                        clearNextChanges();
                        // A stroke in place of a processed one: the processed strokes can't come
                        // back, so no index matches them any more.
                        if (prevIndx >= curIndx)
                            prevIndx = -2;
                        txt_undo.setText(String.valueOf(curIndx + 1));
                        txt_redo.setText(String.valueOf(0));
                        tPath.reset();
                        break;
                    default:
                        return false;
                }
                return true;
            } else
                return false;
        } else
            return false;
    }

    /**
     * Removes every entry after curIndx, always at the same index i, because the list shifts left
     * after each removal. It stops when the size equals curIndx + 1.
     */
    private void clearNextChanges() {
        int size = changesList.size();
        Log.i("testings", "ClearNextChange Curindx " + curIndx + " Size " + size);
        int i = curIndx + 1;
        while (size > i) {
            Log.i("testings", " indx " + i);
            changesList.remove(i);
            size = changesList.size();
        }
    }

    /**
     * Undo and redo rebuild the stroke layer from a blank bitmap by replaying strokes 0 to curIndx
     * in their own colours. The shared paint is then set back to the current drawing colour.
     */
    private void reDrawPixels(){
        oBitmap = Bitmap.createBitmap(orgBit.getWidth(), orgBit.getHeight(), orgBit.getConfig());
        oCanvas = new Canvas(oBitmap);
        for(int i = 0; i <= curIndx;i++){
            TouchInfo info = changesList.get(i);
            paint.setColor(info.getColor());
            oCanvas.drawPath(info.getPath(), paint);
        }
        overlay_img.setImageBitmap(oBitmap);
        paint.setColor(drawCol);
    }

    /**
     * Redraws the whole path so far, not only the newest segment; the bitmap is created lazily if
     * it is missing.
     */
    private void drawPixel() {
        if (oBitmap == null){
            oBitmap = Bitmap.createBitmap(orgBit.getWidth(), orgBit.getHeight(), orgBit.getConfig());
            oCanvas = new Canvas(oBitmap);
        }
        oCanvas.drawPath(path, paint);
        overlay_img.setImageBitmap(oBitmap);
    }

    private void initUI() {
        anim_img = (ImageView) findViewById(R.id.anim_img);
        anim_overlay = (RelativeLayout) findViewById(R.id.anim_overlay);
        btn_process = (ImageView) findViewById(R.id.btn_process);
        bg_img = (ImageView) findViewById(R.id.bg_img);
        main_img = (ImageView) findViewById(R.id.main_img);
        overlay_img = (ImageView) findViewById(R.id.overlay_img);
        main_rel = (RelativeLayout) findViewById(R.id.main_rel);
        rel_keep = (RelativeLayout) findViewById(R.id.rel_keep);
        rel_remove = (RelativeLayout) findViewById(R.id.rel_remove);
        rel_zoom = (RelativeLayout) findViewById(R.id.rel_zoom);
        txt_undo = (TextView) findViewById(R.id.txt_undo);
        txt_redo = (TextView) findViewById(R.id.txt_redo);
        headertext = (TextView) findViewById(R.id.headertext);

        // The busy overlay swallows every touch so nothing underneath reacts while
        // ProcessImageTask runs.
        anim_overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    /**
     * The available area is the screen minus fixed dp margins. decodeBitmap uses it as the display
     * bounds for the photo.
     */
    private void initHeightWidth() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;
        centerRelWidth = width - ImageUtils.dpToPx(this, 2);
        centerRelHeight = height - ImageUtils.dpToPx(this, 102);
    }

    private void decodeBitmap() {
        try {
            orgBit = ImageUtils.getResampleImageBitmap(imageUri, this, centerRelWidth);
            Log.i("texting", orgBit.getWidth() + " " + centerRelWidth + " Resizing Image  " + orgBit.getHeight() + " " + centerRelHeight);
            // Resizes when the photo is larger than the area in either dimension or smaller in
            // both. Example: with an area of 1078x1600, an 800x1000 photo is resized, while a
            // 1078x900 photo is kept because its width already equals the bound.
            if (orgBit != null && (orgBit.getWidth() > centerRelWidth || orgBit.getHeight() > centerRelHeight || orgBit.getWidth() < centerRelWidth && orgBit.getHeight() < centerRelHeight))
                orgBit = ImageUtils.resizeBitmap(orgBit, centerRelWidth, centerRelHeight);

            // GrabCut runs on this reduced copy instead of the display bitmap. The bitmap can be
            // recycled once bitmapToMat has copied its pixels into imgCpy.
            Bitmap tmpBitmap = ImageUtils.resizeBitmap(orgBit, 300.0F, 420.0F);
            Utils.bitmapToMat(tmpBitmap, imgCpy);
            tmpBitmap.recycle();
        }catch (OutOfMemoryError |Exception e){
            CrashlyticsTracker.report(e, "Exception");
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.import_error), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_remove:
                isKeepActive = false;
                // Remove mode shows maskBit and keep mode shows its inverse, invertMaskBit, both over
                // the original image.
                main_img.setImageBitmap(maskBit);
                drawCol = Color.GREEN;
                paint.setColor(Color.GREEN);
                rel_keep.setBackgroundColor(Color.TRANSPARENT);
                rel_remove.setBackgroundColor(Color.BLACK);
                rel_zoom.setBackgroundColor(Color.TRANSPARENT);
                overlay_img.setOnTouchListener(GrabCutActivity.this);
                main_rel.setOnTouchListener(null);
                isZoomEnabled = false;
                headertext.setText(getResources().getString(R.string.remove));
                break;
            case R.id.btn_keep:
                isKeepActive = true;
                main_img.setImageBitmap(invertMaskBit);
                drawCol = Color.WHITE;
                paint.setColor(Color.WHITE);
                rel_keep.setBackgroundColor(Color.BLACK);
                rel_remove.setBackgroundColor(Color.TRANSPARENT);
                rel_zoom.setBackgroundColor(Color.TRANSPARENT);
                overlay_img.setOnTouchListener(GrabCutActivity.this);
                main_rel.setOnTouchListener(null);
                isZoomEnabled = false;
                headertext.setText(getResources().getString(R.string.keep));
                break;
            case R.id.btn_zoom:
                // drawCol is left unchanged, so drawing resumes in the same colour once keep or
                // remove is picked again. Meanwhile the MultiTouchListener on main_rel handles
                // gestures.
                isZoomEnabled = true;
                overlay_img.setOnTouchListener(GrabCutActivity.this);
                main_rel.setOnTouchListener(new MultiTouchListener());
                rel_keep.setBackgroundColor(Color.TRANSPARENT);
                rel_remove.setBackgroundColor(Color.TRANSPARENT);
                rel_zoom.setBackgroundColor(Color.BLACK);
                headertext.setText(getResources().getString(R.string.zoom));
                break;
            case R.id.btn_process:
                new ProcessImageTask().execute();
                break;
            case R.id.btn_tut:
                showTutorialDialog();
                break;
            case R.id.btn_done:
            case R.id.txt_done:
                Log.i("testin", "CurInd " + curIndx + " PrevInd " + prevIndx);
                // If strokes were added or undone since the last processing run, the process
                // button is animated instead of continuing. The user has to run processing before
                // the mask is used.
                if (curIndx != prevIndx)
                    findViewById(R.id.rel_process).startAnimation(scale_anim);
                else {
                    // The photo masked by maskBit is placed in the static resBit before the next
                    // screen starts.
                    resBit = ImageUtils.bitmapmasking(orgBit, maskBit);
                    startActivity(new Intent(GrabCutActivity.this, AdvanceEditActivity.class));
                    prevIndx = curIndx;
                    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                }
                break;
            case R.id.btn_back:
            case R.id.txt_back:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            case R.id.btn_undo:
            case R.id.txt_undo:
                Log.i("testings", "Undo " + curIndx + " Size " + changesList.size());
                // Example: with 3 strokes and curIndx 2, an undo gives curIndx 1, an undo count of
                // 2 and a redo count of 1. At -1 there is nothing to undo and only the label is
                // reset.
                if (curIndx >= 0) {
                    curIndx--;
                    reDrawPixels();
                    txt_undo.setText(String.valueOf(curIndx + 1));
                    txt_redo.setText(String.valueOf(changesList.size() - (curIndx + 1)));
                } else {
                    txt_undo.setText(String.valueOf(0));
                }
                break;
            case R.id.btn_redo:
            case R.id.txt_redo:
                Log.i("testings", "Redo " + curIndx + " Size " + changesList.size());
                // There is nothing to redo when no entry follows the cursor.
                if (curIndx + 1 >= changesList.size()) {
                    txt_redo.setText(String.valueOf(0));
                } else {
                    curIndx++;
                    reDrawPixels();
                    txt_undo.setText(String.valueOf(curIndx + 1));
                    txt_redo.setText(String.valueOf(changesList.size() - (curIndx + 1)));
                }
                break;
            default:
                break;
        }
    }

    private void showTutorialDialog() {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.setCancelable(false);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.tutorial_dialog);

            final ImageView image = (ImageView) dialog.findViewById(R.id.image);
            final TextView textView = (TextView) dialog.findViewById(R.id.text);
            final ImageView btnNext = (ImageView) dialog.findViewById(R.id.btn_next);

            // A one-element array lets the anonymous listener change the step, which a plain local
            // could not.
            final int[] step = {1};

            image.setImageResource(R.drawable.tut3);
            textView.setText(getResources().getString(R.string.instruction3));

            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (step[0] == 1) {
                        step[0] = 2;
                        // Clearing the resource first makes the next setImageResource load a fresh
                        // drawable, whose animation is then started.
                        image.setImageResource(0);
                        image.setImageResource(R.drawable.tut_grabcut1);
                        ((AnimationDrawable) image.getDrawable()).start();
                        textView.setText(getResources().getString(R.string.instruction4));
                    } else if (step[0] == 2) {
                        step[0] = 3;
                        image.setImageResource(0);
                        image.setImageResource(R.drawable.tut_grabcut2);
                        ((AnimationDrawable) image.getDrawable()).start();
                        textView.setText(getResources().getString(R.string.instruction5));
                    } else if (step[0] == 3) {
                        step[0] = 4;
                        image.setImageResource(0);
                        image.setImageResource(R.drawable.tut10);
                        String instruction = getResources().getString(R.string.instruction6);
                        SpannableString ss = new SpannableString(instruction + "  ");

                        Drawable d = getResources().getDrawable(R.drawable.ic_process);
                        int value = ImageUtils.dpToPx(GrabCutActivity.this, 20);
                        d.setBounds(0, 0, value, value);
                        // Place the process icon on the second of the two trailing spaces
                        ss.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), instruction.length() + 1, instruction.length() + 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        textView.setText(ss);
                        btnNext.setBackgroundResource(R.drawable.tut_done);
                    } else if (step[0] == 4) {
                        // Storing false under "grabcut" stops onPostExecute from opening the
                        // tutorial again on later runs and visits. commit writes it synchronously.
                        dialog.dismiss();
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putBoolean("grabcut", false);
                        editor.commit();
                        isTutOpen = false;
                    }
                }
            });

            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int width = displaymetrics.widthPixels;
            int height = displaymetrics.heightPixels;

            // The dialog takes the full screen width and three quarters of its height.
            dialog.getWindow().getAttributes().width = width;
            dialog.getWindow().getAttributes().height = (int) (height * 0.75);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
            dialog.show();
        } catch (Exception e) {
            CrashlyticsTracker.report(e, "Exception");
            e.printStackTrace();
        }
    }

    ProgressDialog dlg;

    private class ProcessImageTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The overlay blocks input and both spinner animations run until onPostExecute stops
            // them.
            anim_overlay.setVisibility(View.VISIBLE);
            ((AnimationDrawable) anim_img.getDrawable()).start();
            btn_process.setBackgroundResource(R.drawable.anim_spin);
            ((AnimationDrawable) btn_process.getBackground()).start();
        }

        @Override
        protected Integer doInBackground(Integer... integers) {
            Mat imgC3 = new Mat();
            // GrabCut works on a copy converted to 3-channel RGB, because it takes an 8-bit
            // 3-channel image. imgCpy itself stays RGBA and untouched.
            imgCpy.copyTo(imgC3);

            Mat bgdModel = new Mat();
            Mat fgdModel = new Mat();

            Imgproc.cvtColor(imgC3, imgC3, Imgproc.COLOR_RGBA2RGB);
            Log.d(TAG, "imgC3: " + imgC3);
            // The first run labels the image from a rectangle covering all but the last row and
            // column, with 5 iterations, and fills maskCpy. isPerformed becomes true only after
            // that run.
            if (!isPerformed) {
                Log.d(TAG, "Grabcut begins");
                rect = new Rect(0, 0, imgC3.width() - 1, imgC3.height() - 1);
                Imgproc.grabCut(imgC3, maskCpy, rect, bgdModel, fgdModel, 5, Imgproc.GC_INIT_WITH_RECT);
            }
            Mat mask = new Mat();
            maskCpy.copyTo(mask);

            if (isPerformed) {
                Mat mat = new Mat();
                // The stroke layer is scaled to the working size. Because bitmapToMat yields RGBA,
                // pix[0] is red. Pixels whose colour was blended by the scaling match neither test
                // and keep their earlier label.
                Bitmap bitmap = Bitmap.createScaledBitmap(oBitmap, imgC3.width(), imgC3.height(), true);

                Utils.bitmapToMat(bitmap, mat);
                // Green strokes mark background, white strokes mark foreground
                for (int i = 0; i < mat.rows(); i++) {
                    for (int j = 0; j < mat.cols(); j++) {
                        double[] pix = mat.get(i, j);
                        if (pix[0] == 0.0 && pix[1] == 255.0 && pix[2] == 0.0)
                            mask.put(i, j, new double[]{Imgproc.GC_BGD});
                        if (pix[0] == 255.0 && pix[1] == 255.0 && pix[2] == 255.0)
                            mask.put(i, j, new double[]{Imgproc.GC_FGD});
                    }
                }
                // The models are new, empty Mats on each run, so GC_INIT_WITH_MASK rebuilds them
                // from the edited label mask. The rectangle is reused from the first run.
                Imgproc.grabCut(imgC3, mask, rect, bgdModel, fgdModel, 5, Imgproc.GC_INIT_WITH_MASK);
                mat.release();
            } else
                isPerformed = true;

            // Only GC_PR_FGD (probable foreground) becomes 255 here and everything else becomes 0.
            // Pixels forced to GC_FGD by white strokes fail this test, so white strokes are drawn
            // again in onPostExecute and combined with the result.
            Core.compare(mask, new Mat(1, 1, CvType.CV_8U, new Scalar(Imgproc.GC_PR_FGD)), mask, Core.CMP_EQ);
            // Starts as opaque green, since (0, 255, 0) read as BGR and converted to RGBA is
            // green. Every pixel the comparison set to 255 is then made fully transparent, so only
            // the subject shows through.
            Mat foreground = new Mat(imgC3.rows(), imgC3.cols(), CvType.CV_8UC3, new Scalar(0, 255, 0));
            Imgproc.cvtColor(foreground, foreground, Imgproc.COLOR_BGR2RGBA);

            for (int i = 0; i < mask.rows(); i++) {
                for (int j = 0; j < mask.cols(); j++) {
                    double[] m = mask.get(i, j);
                    if (m[0] == 255) {
                        foreground.put(i, j, 0, 0, 0, 0);
                    }
                }
            }
            // maskBit has the working size here, and onPostExecute scales it to orgBit's size.
            maskBit = Bitmap.createBitmap(imgC3.cols(), imgC3.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(foreground, maskBit);

            imgC3.release();
            bgdModel.release();
            fgdModel.release();
            mask.release();
            foreground.release();
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            ((AnimationDrawable) anim_img.getDrawable()).stop();
            anim_overlay.setVisibility(View.GONE);

            ((AnimationDrawable) btn_process.getBackground()).stop();
            btn_process.setBackgroundResource(R.drawable.ic_process);

            // White strokes are replayed onto a blank bitmap at orgBit's size with a black paint
            // of the same brush width. It is scaled to maskBit's size and combined through
            // ImageUtils.bitmapmasking.
            Bitmap bitmap1 = Bitmap.createBitmap(orgBit.getWidth(), orgBit.getHeight(), orgBit.getConfig());
            Paint pnt = new Paint();
            pnt.setAlpha(0);
            pnt.setStyle(Paint.Style.STROKE);
            pnt.setStrokeJoin(Paint.Join.ROUND);
            pnt.setStrokeCap(Paint.Cap.ROUND);
            pnt.setStrokeWidth(ImageUtils.dpToPx(GrabCutActivity.this, brushSize));
            pnt.setColor(Color.BLACK);
            Canvas tcanvas = new Canvas(bitmap1);
            for (int i = 0; i <= curIndx; i++) {
                TouchInfo info = changesList.get(i);
                if (info.getColor() == Color.WHITE){
                    tcanvas.drawPath(info.getPath(), pnt);
                }
            }
            maskBit = ImageUtils.bitmapmasking(maskBit, Bitmap.createScaledBitmap(bitmap1, maskBit.getWidth(), maskBit.getHeight(), true));
            bitmap1.recycle();
            // The mask was computed at working size and is scaled back to orgBit's size so it
            // lines up with bg_img. invertMaskBit is its inverse and is shown in keep mode.
            maskBit = Bitmap.createScaledBitmap(maskBit, orgBit.getWidth(), orgBit.getHeight(), true);
            invertMaskBit = ImageUtils.getInvertMask(maskBit);
            main_img.setImageBitmap(maskBit);
            main_img.invalidate();
            // All mode highlights are cleared and both touch listeners removed, so the user picks
            // keep, remove or zoom again before touching.
            rel_keep.setBackgroundColor(Color.TRANSPARENT);
            rel_remove.setBackgroundColor(Color.TRANSPARENT);
            rel_zoom.setBackgroundColor(Color.TRANSPARENT);
            overlay_img.setOnTouchListener(null);
            main_rel.setOnTouchListener(null);
            headertext.setText(getResources().getString(R.string.grabcut));
            dlg.dismiss();
            if (isTutOpen)
                showTutorialDialog();
            // The result now reflects strokes up to curIndx, which lets the Done button continue.
            prevIndx = curIndx;
        }

        public Mat blur(Mat img, int i) {
            Mat aux = new Mat();
            Mat aux2 = img.clone();

            for (int j = 0; j < i; j++) {
                aux2.copyTo(aux);
                Imgproc.blur(aux, aux2, new Size(3, 3)); // Kernel size = 3
            }
            return aux2;
        }

        private Mat makeBlackTransparent(Mat src) {
            Mat imgDest = new Mat(src.cols(), src.rows(), CvType.CV_8UC4);
            Mat imgGray = new Mat(src.cols(), src.rows(), CvType.CV_8UC4);
            Mat imgDestfgd = new Mat(src.cols(), src.rows(), CvType.CV_8UC4);
            Imgproc.cvtColor(src, imgGray, Imgproc.COLOR_BGR2GRAY);
            Imgproc.threshold(imgGray, imgDestfgd, 100, 255, Imgproc.THRESH_BINARY);
            List<Mat> result = new ArrayList<>(3);
            Core.split(src, result);
            List<Mat> bgra = new ArrayList<>(4);
            bgra.add(result.get(0));
            bgra.add(result.get(1));
            bgra.add(result.get(2));
            bgra.add(imgDestfgd);
            Core.merge(bgra, imgDest);
            imgGray.release();
            imgDestfgd.release();
            src.release();
            return imgDest;
        }
    }

    @Override
    public void onBackPressed() {
        // The device-default dialog theme is used where the SDK level provides it.
        int style = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? android.R.style.Theme_DeviceDefault_Dialog : android.R.style.Theme_Dialog;
        // The yes label sits on the negative button and closes the screen. The no label on the
        // positive button only cancels the dialog.
        AlertDialog alertbox = new AlertDialog.Builder(this, style).setTitle(getResources().getString(R.string.alert)).setIcon(R.mipmap.ic_launcher).setMessage(getResources().getString(R.string.exit_cut_page)).setNegativeButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            }
        }).setPositiveButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).create();
        alertbox.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        alertbox.show();
    }

    /**
     * One finished stroke: a copy of its path and the colour it was drawn in. reDrawPixels replays
     * these to rebuild the stroke layer, and onPostExecute reads the white ones.
     */
    class TouchInfo {
        private Path path;
        private int color;

        public TouchInfo(Path path, int color) {
            this.path = path;
            this.color = color;
        }

        public Path getPath() {
            return path;
        }

        public void setPath(Path path) {
            this.path = path;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }
    }
}

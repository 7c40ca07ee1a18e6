/*
 * Bitmap helpers for loading and compositing. getResampleImageBitmap measures the picture with
 * getBitmapDims, decodes it subsampled through decodeStream, turns it by the EXIF angle found via
 * getRealPathFromURI, and scales it to the requested size. The masking helpers clear pixels with
 * DST_OUT, and getInvertMask builds on bitmapmasking. Read failures in the lookups are passed to
 * CrashlyticsTracker.report and turned into -1 sizes or a null path.
 */
package com.dalsarix.cutpastephoto;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel, e.g. 20 dp at density 1.5 is 30, and at 2.625 it is 53.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Decodes the image behind uri, subsampled to save memory, turned by its EXIF rotation, with
     * its longer side exactly maxSize. null when the data is not an image.
     */
    public static Bitmap getResampleImageBitmap(Uri uri, Context context, int maxSize) throws IOException {
        BitmapFactory.Options dims = getBitmapDims(uri, context);
        // Non-positive sizes mean the bounds pass found no image, so nothing is decoded.
        if (dims.outWidth <= 0 || dims.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The largest power of two that still leaves the longer side at least maxSize.
        while (Math.max(dims.outWidth, dims.outHeight) / (options.inSampleSize * 2) >= maxSize) {
            // E.g. a 4000 by 3000 photo with maxSize 1024: 4000 / 2 = 2000 still reaches 1024 but
            // 4000 / 4 = 1000 does not, so the sample size is 2.
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = decodeStream(uri, context, options);
        if (bitmap == null) {
            return null;
        }

        // Rotation comes before the final scaling so that the longer side is measured on the
        // turned image.
        int rotation = ExifUtils.getExifRotation(getRealPathFromURI(uri, context));
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        int width = bitmap.getWidth(), height = bitmap.getHeight();
        if (width >= height) {
            // Continuing the example, 2000 by 1500 becomes 1024 by 768; a side is never rounded
            // below 1.
            height = Math.max(1, Math.round(height * (float) maxSize / width));
            width = maxSize;
        } else {
            width = Math.max(1, Math.round(width * (float) maxSize / height));
            height = maxSize;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Fits the bitmap inside width by height, keeping its aspect ratio, scaling up or down.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, float width, float height) {
        if (bitmap == null) {
            return null;
        }
        // The smaller ratio makes the bitmap touch the box on one side, e.g. 400 by 200 into 300
        // by 300 gives 0.75, so 300 by 150.
        float scale = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * Reads only the stored image's width and height; -1 each when it can't be read as an image.
     */
    public static BitmapFactory.Options getBitmapDims(Uri uri, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            // With inJustDecodeBounds only the size is filled in and no pixels are allocated.
            decodeStream(uri, context, options);
        } catch (IOException e) {
            CrashlyticsTracker.report(e, "Exception");
            e.printStackTrace();
            options.outWidth = options.outHeight = -1;
        }
        return options;
    }

    private static Bitmap decodeStream(Uri uri, Context context, BitmapFactory.Options options) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            // The stream is closed even when decoding throws.
            in.close();
        }
    }

    /**
     * The file path behind a file: Uri or a MediaStore content: Uri; null when there is none.
     */
    public static String getRealPathFromURI(Uri uri, Context context) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            // A file: Uri already holds the path; anything else is asked for the MediaStore DATA
            // column.
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (Exception e) {
            // Any lookup failure is reported and ends in null, which callers see as no path.
            CrashlyticsTracker.report(e, "Exception");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * A copy of src, cleared wherever mask is opaque.
     */
    public static Bitmap bitmapmasking(Bitmap src, Bitmap mask) {
        Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
        // A copy of a decoded JPEG is marked opaque; the cleared pixels need it to have alpha.
        result.setHasAlpha(true);
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        // The mask is stretched over the whole result, and DST_OUT keeps the result's alpha times
        // one minus the mask's alpha, so an opaque mask pixel clears and a half-transparent one
        // halves.
        new Canvas(result).drawBitmap(mask, null, new Rect(0, 0, result.getWidth(), result.getHeight()), paint);
        return result;
    }

    /**
     * The mask's inverse: opaque green where the mask is clear, clear where it is opaque.
     */
    public static Bitmap getInvertMask(Bitmap mask) {
        Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        result.eraseColor(Color.GREEN);
        // The green fill is fully opaque, so after masking what stays is exactly where the mask is
        // clear.
        return bitmapmasking(result, mask);
    }

    /**
     * A copy of bitmap with the logo strip drawn in its bottom-right corner.
     */
    public static Bitmap mergelogo(Bitmap bitmap, Bitmap logo) {
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // The logo's bottom-right corner lands on the bitmap's, drawn over its pixels with normal
        // blending.
        new Canvas(result).drawBitmap(logo, result.getWidth() - logo.getWidth(), result.getHeight() - logo.getHeight(), null);
        return result;
    }
}

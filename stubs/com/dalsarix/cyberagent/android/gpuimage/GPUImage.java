// Stand-in for the GPU image filter library's GPUImage: OpenGL does not run here, so the filter's
// ColorMatrix is applied on the CPU by drawing the bitmap through a ColorMatrixColorFilter.
package com.dalsarix.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import java.util.Arrays;

public class GPUImage {
    private GPUImageFilter filter = new GPUImageFilter();

    public GPUImage(Context context) {
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    /**
     * Empty here; the library's GPUImage asks its GLSurfaceView, when one is set, to render.
     */
    public void requestRender() {
        // Nothing to render ahead of time: getBitmapWithFilterApplied does the work.
    }

    /** A new ARGB_8888 bitmap of the same size: bitmap drawn through the current filter. */
    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // Same density, so the bitmap is drawn pixel for pixel without scaling.
        result.setDensity(bitmap.getDensity());
        Paint paint = new Paint();
        ColorMatrix matrix = filter.getColorMatrix();
        // The identity is drawn without a filter, so the pixels come out unchanged.
        if (!Arrays.equals(matrix.getArray(), new ColorMatrix().getArray())) {
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        }
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }
}

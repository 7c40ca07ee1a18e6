// Stand-in for the GPU image filter library's GPUImageHighlightShadowFilter, on the CPU as a
// linear levels change: shadows (0 no change) move the black point, rgb' = rgb * (1 - k) + 255 * k
// with k = shadows / 2; highlights (1 no change) move the white point, rgb' = rgb * (1 + highlights) / 2.
package com.dalsarix.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;

public class GPUImageHighlightShadowFilter extends GPUImageFilter {
    private float shadows = 0.0f;
    private float highlights = 1.0f;

    public void setShadows(float shadows) {
        this.shadows = shadows;
    }

    public void setHighlights(float highlights) {
        this.highlights = highlights;
    }

    /**
     * The library's filter is not linear: it weights each pixel by its own luminance.
     */
    @Override
    public ColorMatrix getColorMatrix() {
        float k = shadows / 2.0f;
        float scale = (1.0f - k) * (1.0f + highlights) / 2.0f;
        float offset = 255.0f * k * (1.0f + highlights) / 2.0f;
        return new ColorMatrix(new float[] {
                scale, 0, 0, 0, offset,
                0, scale, 0, 0, offset,
                0, 0, scale, 0, offset,
                0, 0, 0, 1, 0
        });
    }
}

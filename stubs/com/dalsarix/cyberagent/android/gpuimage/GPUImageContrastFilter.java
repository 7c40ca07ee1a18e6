// Stand-in for the GPU image filter library's GPUImageContrastFilter, on the CPU:
// rgb' = (rgb - 0.5) * contrast + 0.5, i.e. on 0..255 scale by contrast and add 127.5 * (1 - contrast).
package com.dalsarix.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;

/**
 * Contrast starts at 1.0 here, so a new filter changes nothing; the library's no-argument
 * constructor starts it at 1.2.
 */
public class GPUImageContrastFilter extends GPUImageFilter {
    private float contrast = 1.0f;

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }

    @Override
    public ColorMatrix getColorMatrix() {
        float c = contrast;
        float offset = 127.5f * (1.0f - c);
        return new ColorMatrix(new float[] {
                c, 0, 0, 0, offset,
                0, c, 0, 0, offset,
                0, 0, c, 0, offset,
                0, 0, 0, 1, 0
        });
    }
}

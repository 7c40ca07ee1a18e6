// Stand-in for the GPU image filter library's GPUImageSaturationFilter, on the CPU with
// ColorMatrix.setSaturation: 0 is grey, 1 unchanged, 2 doubly saturated.
package com.dalsarix.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;

public class GPUImageSaturationFilter extends GPUImageFilter {
    private float saturation = 1.0f;

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    @Override
    public ColorMatrix getColorMatrix() {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(saturation);
        return matrix;
    }
}

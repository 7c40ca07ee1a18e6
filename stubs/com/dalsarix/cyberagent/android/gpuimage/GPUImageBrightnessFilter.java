// Stand-in for the GPU image filter library's GPUImageBrightnessFilter, on the CPU:
// rgb' = rgb + brightness (brightness in -1..1), i.e. on 0..255 add 255 * brightness.
package com.dalsarix.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;

public class GPUImageBrightnessFilter extends GPUImageFilter {
    private float brightness = 0.0f;

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    @Override
    public ColorMatrix getColorMatrix() {
        float offset = 255.0f * brightness;
        return new ColorMatrix(new float[] {
                1, 0, 0, 0, offset,
                0, 1, 0, 0, offset,
                0, 0, 1, 0, offset,
                0, 0, 0, 1, 0
        });
    }
}

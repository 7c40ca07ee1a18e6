// Stand-in for the GPU image filter library's GPUImageFilter: OpenGL does not run here, so a
// filter is described by an android.graphics.ColorMatrix that GPUImage applies on the CPU.
// This base filter is the identity: it changes nothing.
package com.dalsarix.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;

/**
 * Has none of the library's OpenGL setup, drawing or lifecycle methods.
 */
public class GPUImageFilter {
    /** A new matrix doing what this filter does to each pixel, on 0..255 channel values. */
    public ColorMatrix getColorMatrix() {
        return new ColorMatrix();
    }
}

// Stand-in for the GPU image filter library's GPUImageFilterGroup: its filters run in the order
// they were added, here as one ColorMatrix (the first added is applied first).
package com.dalsarix.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;

import java.util.ArrayList;
import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {
    private final List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();

    public void addFilter(GPUImageFilter filter) {
        filters.add(filter);
    }

    @Override
    public ColorMatrix getColorMatrix() {
        ColorMatrix matrix = new ColorMatrix();
        // One matrix clamps channels only at the end, while the library clamps each filter's
        // output.
        for (GPUImageFilter filter : filters) {
            // postConcat(m) makes this = m * this: m is applied after what is already there.
            matrix.postConcat(filter.getColorMatrix());
        }
        return matrix;
    }
}

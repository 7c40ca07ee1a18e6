/*
 * Builds one of four GPUImage filters and maps 0..100 slider values onto their parameters.
 * createFilterForType picks the filter, and a FilterAdjuster wrapped around it sets the filter's
 * value on each slider change. Contrast, brightness and saturation take one slider; highlight and
 * shadow take two.
 */
package com.dalsarix.cutpastephoto;

import android.content.Context;

import com.dalsarix.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import com.dalsarix.cyberagent.android.gpuimage.GPUImageContrastFilter;
import com.dalsarix.cyberagent.android.gpuimage.GPUImageFilter;
import com.dalsarix.cyberagent.android.gpuimage.GPUImageHighlightShadowFilter;
import com.dalsarix.cyberagent.android.gpuimage.GPUImageSaturationFilter;

public class GPUImageFilterTools {

    public enum FilterType {
        CONTRAST, BRIGHTNESS, SATURATION, HIGHLIGHT_SHADOW
    }

    public static GPUImageFilter createFilterForType(Context context, FilterType type) {
        switch (type) {
            case CONTRAST:
                return new GPUImageContrastFilter();
            case BRIGHTNESS:
                return new GPUImageBrightnessFilter();
            case HIGHLIGHT_SHADOW:
                return new GPUImageHighlightShadowFilter();
            // SATURATION reaches its filter through default.
            default:
                return new GPUImageSaturationFilter();
        }
    }

    /**
     * Maps a slider's 0..100 linearly onto the filter's range, with 50 as no change.
     */
    public static class FilterAdjuster {
        private final GPUImageFilter filter;

        public FilterAdjuster(GPUImageFilter filter) {
            this.filter = filter;
        }

        public void adjust(int percentage) {
            // A HIGHLIGHT_SHADOW filter matches none of these branches and is left as it is. It
            // goes through the two-argument adjust, which casts without checking and so needs that
            // filter type.
            if (filter instanceof GPUImageContrastFilter) {
                ((GPUImageContrastFilter) filter).setContrast(range(percentage, 0.0f, 2.0f));
            } else if (filter instanceof GPUImageBrightnessFilter) {
                ((GPUImageBrightnessFilter) filter).setBrightness(range(percentage, -1.0f, 1.0f));
            } else if (filter instanceof GPUImageSaturationFilter) {
                ((GPUImageSaturationFilter) filter).setSaturation(range(percentage, 0.0f, 2.0f));
            }
        }

        /** The shadow and highlight sliders of a HIGHLIGHT_SHADOW filter. */
        public void adjust(int shadowPercentage, int highlightPercentage) {
            ((GPUImageHighlightShadowFilter) filter).setShadows(range(shadowPercentage, -1.0f, 1.0f));
            ((GPUImageHighlightShadowFilter) filter).setHighlights(range(highlightPercentage, 0.0f, 2.0f));
        }

        private float range(int percentage, float start, float end) {
            // Linear, e.g. contrast at 75 gives 0 + 2 × 0.75 = 1.5 and brightness at 25 gives -1 +
            // 2 × 0.25 = -0.5, while 50 gives the midpoint of either range.
            return start + (end - start) * percentage / 100.0f;
        }
    }
}

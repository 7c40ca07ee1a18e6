/*
 * Checks two custom views of the app without an activity: the square tile layout when measured,
 * and ZoomOutSlideTransformer at two page positions.
 */
package com.dalsarix.cutpastephoto;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void squareViewsMeasureTheirWidthAsHeight() {
        // The background tile is a CustomSquareFrameLayout holding a CustomSquareImageView.
        ViewGroup tile = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_background, null);
        // Width exactly 90 and height up to 300, so a measured height of 90 can only come from the
        // width.
        tile.measure(View.MeasureSpec.makeMeasureSpec(90, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        assertEquals(90, tile.getMeasuredWidth());
        assertEquals(90, tile.getMeasuredHeight());
        View image = tile.findViewById(R.id.tile_img);
        assertEquals(90, image.getMeasuredHeight());
    }

    @Test
    public void zoomOutSlideScalesAndFadesByPosition() {
        View page = new View(context);
        page.layout(0, 0, 200, 100);
        ZoomOutSlideTransformer transformer = new ZoomOutSlideTransformer();
        // The expected values fit scale = max(0.85, 1 - |position|) and alpha = 0.5 + (scale -
        // 0.85) / 0.15 × 0.5: position 0.5 gives 0.85 and 0.5, and position -0.1 gives 0.9 and
        // about 0.667.
        transformer.transformPage(page, 0.5f);
        assertEquals(0.85f, page.getScaleX(), 1e-4);
        assertEquals(0.5f, page.getAlpha(), 1e-4);
        transformer.transformPage(page, -0.1f);
        assertEquals(0.9f, page.getScaleY(), 1e-4);
        assertEquals(0.5f + 0.05f / 0.15f * 0.5f, page.getAlpha(), 1e-4);
    }
}

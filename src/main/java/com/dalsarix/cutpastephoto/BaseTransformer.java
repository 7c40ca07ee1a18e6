/*
 * A ViewPager page transformer that passes each page and its offset from the centre straight to
 * the subclass's onTransform.
 */
package com.dalsarix.cutpastephoto;

import android.support.v4.view.ViewPager;
import android.view.View;

public abstract class BaseTransformer implements ViewPager.PageTransformer {

    /**
     * Transforms one page; position is its offset from the centre in pages.
     */
    protected abstract void onTransform(View view, float position);

    @Override
    public void transformPage(View page, float position) {
        onTransform(page, position);
    }
}

/*
 * A page transformer hooked in through BaseTransformer's onTransform that shrinks and fades pages
 * as they slide away from the centre. Position 0 is the centred page and ±1 a neighbour, and pages
 * further out are left unchanged.
 */
package com.dalsarix.cutpastephoto;

import android.view.View;

public class ZoomOutSlideTransformer extends BaseTransformer {
	private static final float MIN_SCALE = 0.85f;
	private static final float MIN_ALPHA = 0.5f;
	
	@Override
	protected void onTransform(View view, float position) {

		// Only pages within one page of the centre are transformed
		if (position < -1 || position > 1) {
			return;
		}

		// Scale falls linearly with distance but stops at 0.85. For example, position 0.1 gives
		// 0.9, and position 0.5 gives 0.85.
		float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
		float vertMargin = view.getHeight() * (1 - scaleFactor) / 2;
		float horzMargin = view.getWidth() * (1 - scaleFactor) / 2;

		view.setPivotY(0.5f * view.getHeight());

		if (position < 0) {
			// Pulls the shrunken page back toward the centre. For a 1000×1000 view at scale 0.85
			// both margins are 75, so it shifts 75 − 37.5 = 37.5 pixels.
			view.setTranslationX(horzMargin - vertMargin / 2);
		} else {
			view.setTranslationX(-horzMargin + vertMargin / 2);
		}

		view.setScaleX(scaleFactor);
		view.setScaleY(scaleFactor);

		// Maps scale 0.85–1 onto alpha 0.5–1. For example, scale 0.9 gives 0.5 + (0.05 / 0.15) ×
		// 0.5 ≈ 0.67.
		view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) /
				(1 - MIN_SCALE) * (1 - MIN_ALPHA));
	}
}

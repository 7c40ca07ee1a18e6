/*
 * Turns touch gestures into translation, scale and rotation on the view the listener is attached
 * to. onTouch tracks at most two fingers by id: one finger drags the view through handleMove, two
 * fingers pinch it, and lifting one hands the role over in handlePointerUp. Every finger position
 * goes through toParent. savePositions records the positions whenever the finger set changes, so
 * the next move starts without a jump. The optional callbacks report when a gesture is taken and
 * when it ends.
 */
package com.dalsarix.cutpastephoto;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Moves a view with one finger and scales it, and optionally rotates it, with two fingers. All
 * finger positions are taken in the parent's coordinates, so the view's own scale and rotation
 * do not distort the moves.
 */
public class MultiTouchListener implements View.OnTouchListener {

    public interface TouchCallbackListener {
        void onTouchCallback(View v);

        void onTouchUpCallback(View v);
    }

    private static final int INVALID_ID = -1;

    private boolean rotationEnabled = false;
    private boolean handleTransparency = false;
    /**
     * Bounds for the view's scale during a pinch; the scale is applied to both axes alike.
     */
    private float minScale = 0.5f;
    private float maxScale = 10.0f;
    private TouchCallbackListener callbackListener;

    /** The ids of the tracked fingers. The second is INVALID_ID during a one-finger drag. */
    private int firstId = INVALID_ID;
    private int secondId = INVALID_ID;
    /** The last positions of the tracked fingers, in the parent's coordinates. */
    private final float[] prevFirst = new float[2];
    private final float[] prevSecond = new float[2];

    public MultiTouchListener enableRotation(boolean enable) {
        rotationEnabled = enable;
        return this;
    }

    /**
     * When true, a touch that starts on a fully transparent pixel of an ImageView's bitmap is not
     * taken, so it reaches the view below.
     */
    public MultiTouchListener setHandleTransparecy(boolean handle) {
        handleTransparency = handle;
        return this;
    }

    public MultiTouchListener setMinScale(float scale) {
        minScale = scale;
        return this;
    }

    public MultiTouchListener setOnTouchCallbackListener(TouchCallbackListener listener) {
        callbackListener = listener;
        return this;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Both ids are cleared first so a gesture that never ended cleanly leaves nothing
                // behind.
                firstId = INVALID_ID;
                secondId = INVALID_ID;
                if (handleTransparency && isTransparentAt(view, event.getX(), event.getY())) {
                    // A touch that starts on a transparent pixel is refused, so this listener gets
                    // no more of that gesture and the ids stay invalid.
                    return false;
                }
                firstId = event.getPointerId(0);
                savePositions(view, event);
                if (callbackListener != null) {
                    callbackListener.onTouchCallback(view);
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only a second finger is taken; a third one is ignored until a tracked finger
                // lifts.
                if (firstId != INVALID_ID && secondId == INVALID_ID) {
                    secondId = event.getPointerId(event.getActionIndex());
                    // Both positions are stored now so the first pinch step measures from here.
                    savePositions(view, event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                handleMove(view, event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(view, event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The end callback fires only for gestures that were taken, matching the start
                // callback.
                boolean taken = firstId != INVALID_ID;
                firstId = INVALID_ID;
                secondId = INVALID_ID;
                if (taken && callbackListener != null) {
                    callbackListener.onTouchUpCallback(view);
                }
                return taken;
            default:
                break;
        }
        // Events are consumed only while a finger is tracked.
        return firstId != INVALID_ID;
    }

    private void handleMove(View view, MotionEvent event) {
        int firstIndex = firstId == INVALID_ID ? -1 : event.findPointerIndex(firstId);
        if (firstIndex < 0) {
            return;
        }
        int secondIndex = secondId == INVALID_ID ? -1 : event.findPointerIndex(secondId);
        float[] first = toParent(view, event, firstIndex);
        if (secondIndex < 0) {
            // Positions in the parent don't move when the view does, so the step is the finger's
            // real motion on screen. In the view's own frame, the view's move would cancel it.
            view.setTranslationX(view.getTranslationX() + first[0] - prevFirst[0]);
            view.setTranslationY(view.getTranslationY() + first[1] - prevFirst[1]);
        } else {
            float[] second = toParent(view, event, secondIndex);
            pinch(view, first, second);
            prevSecond[0] = second[0];
            prevSecond[1] = second[1];
        }
        prevFirst[0] = first[0];
        prevFirst[1] = first[1];
    }

    /**
     * Scales and rotates the view by the change between the previous and the new finger pair,
     * keeping the point under the fingers' midpoint under it.
     */
    private void pinch(View view, float[] first, float[] second) {
        float oldDx = prevSecond[0] - prevFirst[0];
        float oldDy = prevSecond[1] - prevFirst[1];
        float newDx = second[0] - first[0];
        float newDy = second[1] - first[1];
        float oldSpan = (float) Math.hypot(oldDx, oldDy);
        float newSpan = (float) Math.hypot(newDx, newDy);

        float oldScale = view.getScaleX();
        float newScale = oldScale;
        // Spans of 1 pixel or less give no scale or angle, which keeps the ratio from dividing by
        // a near-zero span, e.g. a span going from 100 to 150 takes scale 1.0 to 1.5.
        if (oldSpan > 1f && newSpan > 1f) {
            newScale = Math.max(minScale, Math.min(oldScale * newSpan / oldSpan, maxScale));
        }
        // The factor is the change actually applied after clamping: at scale 8 with maxScale 10,
        // that 1.5 step is clamped to 10, a factor of 1.25.
        float factor = oldScale != 0 ? newScale / oldScale : 1f;

        float degrees = 0f;
        if (rotationEnabled && oldSpan > 1f && newSpan > 1f) {
            degrees = (float) Math.toDegrees(Math.atan2(newDy, newDx) - Math.atan2(oldDy, oldDx));
            // The step is wrapped into -180..180, e.g. a pair turning from 170° to -170° gives
            // -340°, which wraps to 20°.
            if (degrees > 180f) {
                degrees -= 360f;
            } else if (degrees < -180f) {
                degrees += 360f;
            }
        }

        // The pivot is the fixed point of scale and rotation. It moves to where the fingers'
        // transform takes it, and the translation follows.
        float oldMidX = (prevFirst[0] + prevSecond[0]) / 2;
        float oldMidY = (prevFirst[1] + prevSecond[1]) / 2;
        float newMidX = (first[0] + second[0]) / 2;
        float newMidY = (first[1] + second[1]) / 2;
        // The pivot in parent coordinates: scale and rotation leave it in place, so only layout
        // position and translation count.
        float pivotX = view.getLeft() + view.getPivotX() + view.getTranslationX();
        float pivotY = view.getTop() + view.getPivotY() + view.getTranslationY();
        double radians = Math.toRadians(degrees);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        float relX = pivotX - oldMidX;
        float relY = pivotY - oldMidY;
        // Rotates and scales the pivot's offset from the old midpoint and hangs it on the new one,
        // e.g. pivot 200, both midpoints 100, factor 2 and no turn give 300, so the view shifts by
        // 100.
        float newPivotX = newMidX + factor * (relX * cos - relY * sin);
        float newPivotY = newMidY + factor * (relX * sin + relY * cos);

        view.setScaleX(newScale);
        view.setScaleY(newScale);
        if (degrees != 0f) {
            view.setRotation(view.getRotation() + degrees);
        }
        view.setTranslationX(view.getTranslationX() + newPivotX - pivotX);
        view.setTranslationY(view.getTranslationY() + newPivotY - pivotY);
    }

    private void handlePointerUp(View view, MotionEvent event) {
        int upIndex = event.getActionIndex();
        int upId = event.getPointerId(upIndex);
        // A lifted finger that was never tracked changes nothing.
        if (upId != firstId && upId != secondId) {
            return;
        }
        // If the first finger lifts, the second takes its place.
        firstId = upId == firstId ? secondId : firstId;
        secondId = INVALID_ID;
        // A finger that is still down but was not tracked takes the free place.
        for (int i = 0; i < event.getPointerCount(); i++) {
            int id = event.getPointerId(i);
            // The lifting finger is still in this event, so its index is skipped.
            if (i == upIndex || id == firstId) {
                continue;
            }
            if (firstId == INVALID_ID) {
                firstId = id;
            } else {
                secondId = id;
                break;
            }
        }
        // Without this, the remaining finger would be measured against another finger's last
        // position and the view would jump by the distance between them.
        savePositions(view, event);
    }

    /** Stores the current positions of the tracked fingers, so the next move has no jump. */
    private void savePositions(View view, MotionEvent event) {
        int firstIndex = firstId == INVALID_ID ? -1 : event.findPointerIndex(firstId);
        if (firstIndex >= 0) {
            float[] p = toParent(view, event, firstIndex);
            prevFirst[0] = p[0];
            prevFirst[1] = p[1];
        }
        int secondIndex = secondId == INVALID_ID ? -1 : event.findPointerIndex(secondId);
        if (secondIndex >= 0) {
            float[] p = toParent(view, event, secondIndex);
            prevSecond[0] = p[0];
            prevSecond[1] = p[1];
        }
    }

    /** Maps a pointer from the view's own (scaled and rotated) frame to the parent's frame. */
    private static float[] toParent(View view, MotionEvent event, int index) {
        float[] p = {event.getX(index), event.getY(index)};
        // The view's matrix holds its translation, scale and rotation relative to its layout
        // position, so mapping and then adding left and top gives parent coordinates.
        view.getMatrix().mapPoints(p);
        p[0] += view.getLeft();
        p[1] += view.getTop();
        return p;
    }

    /**
     * Whether (x, y), in the view's own coordinates, falls on a fully transparent pixel of the
     * ImageView's bitmap, or outside the bitmap. Views other than an ImageView with a
     * BitmapDrawable are never transparent.
     */
    private static boolean isTransparentAt(View view, float x, float y) {
        if (!(view instanceof ImageView)) {
            return false;
        }
        ImageView imageView = (ImageView) view;
        Drawable drawable = imageView.getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Rect bounds = drawable.getBounds();
        if (bitmap == null || bitmap.isRecycled() || bounds.width() <= 0 || bounds.height() <= 0) {
            return false;
        }
        Matrix inverse = new Matrix();
        // A matrix that can't be inverted, e.g. one with zero scale, counts as not transparent.
        if (!imageView.getImageMatrix().invert(inverse)) {
            return false;
        }
        // Scroll is added and padding taken off because the image matrix places the drawable
        // inside the padded content area.
        float[] p = {x + imageView.getScrollX() - imageView.getPaddingLeft(), y + imageView.getScrollY() - imageView.getPaddingTop()};
        inverse.mapPoints(p);
        // Drawable bounds are scaled to bitmap pixels, e.g. bounds 500 wide over a 1000-pixel
        // bitmap put 250 at pixel 500.
        int px = (int) Math.floor((p[0] - bounds.left) * bitmap.getWidth() / bounds.width());
        int py = (int) Math.floor((p[1] - bounds.top) * bitmap.getHeight() / bounds.height());
        if (px < 0 || py < 0 || px >= bitmap.getWidth() || py >= bitmap.getHeight()) {
            // Outside the bitmap counts as transparent, so touches on the empty margin pass
            // through.
            return true;
        }
        return Color.alpha(bitmap.getPixel(px, py)) == 0;
    }
}

/*
 * Draws a dimmed frame and a crop rectangle over the image that the ImageView fits into itself,
 * and lets one finger move or resize that rectangle. computeImageRect finds where the image lies
 * on screen. resetCropRect sets the crop to all of that area when a new bitmap arrives on a sized
 * view, or when a layout changes the area. A drag remembers the rectangle it started from, and
 * move or resize rebuild the crop from that start plus the finger's total offset. An empty crop
 * rectangle switches off both drawing and touch handling.
 */
package com.dalsarix.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a bitmap fitted to the view (FIT_CENTER) with a crop rectangle over it. The rectangle
 * starts on the whole displayed image. Dragging inside it moves it, dragging an edge or corner
 * resizes it, and it always stays inside the displayed image.
 */
public class CropImageView extends ImageView {

    /**
     * Each edge is its own bit, so a corner is two flags together, e.g. EDGE_LEFT | EDGE_TOP = 3.
     * Any edge value is at least 1, so neither -1 nor 0 can be mistaken for one.
     */
    private static final int EDGE_LEFT = 1, EDGE_TOP = 2, EDGE_RIGHT = 4, EDGE_BOTTOM = 8;
    private static final int MODE_NONE = -1, MODE_MOVE = 0;

    /** The displayed image in view coordinates. */
    private final RectF mImageRect = new RectF();
    /** The crop rectangle in view coordinates. */
    private final RectF mCropRect = new RectF();
    /** The crop rectangle when the current drag started. */
    private final RectF mStartRect = new RectF();
    private final RectF mTempRect = new RectF();

    private Paint mDimPaint, mBorderPaint, mHandlePaint;
    /**
     * All three are in pixels scaled by screen density: how far from an edge a touch still grabs
     * it, the smallest width and height a resize allows, and the length of the corner marks.
     */
    private float mTouchSlop, mMinSize, mHandleLength;
    private boolean mFixedAspectRatio = false;

    /** MODE_NONE, MODE_MOVE, or a combination of the EDGE_ flags being resized. */
    private int mMode = MODE_NONE;
    /**
     * Id of the finger driving the drag; moves are read from that finger only, whatever other
     * fingers do.
     */
    private int mPointerId = -1;
    /**
     * Where that finger went down; each move uses the total offset from here, not the step since
     * the last move, so rounding does not build up.
     */
    private float mDownX, mDownY;

    public CropImageView(Context context) {
        super(context);
        init();
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        mTouchSlop = 24 * density;
        mMinSize = 40 * density;
        mHandleLength = 16 * density;

        mDimPaint = new Paint();
        mDimPaint.setColor(0x99000000);
        mDimPaint.setStyle(Paint.Style.FILL);

        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint.setColor(0xFFFFFFFF);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2 * density);

        mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHandlePaint.setColor(0xFFFFFFFF);
        mHandlePaint.setStyle(Paint.Style.STROKE);
        mHandlePaint.setStrokeWidth(4 * density);

        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (getWidth() > 0 && getHeight() > 0) {
            resetCropRect();
        } else {
            // The rectangle is set on the next layout, once the view has a size.
            mImageRect.setEmpty();
            mCropRect.setEmpty();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        computeImageRect(mTempRect);
        // Only a change in where the image lies resets the crop. A relayout that keeps the same
        // area leaves the user's rectangle alone, while a new size or a new picture starts again
        // from the whole image.
        if (!mTempRect.equals(mImageRect)) {
            resetCropRect();
        }
    }

    /** When fixed is true, resizing keeps the rectangle's current aspect ratio. */
    public void setFixedAspectRatio(boolean fixed) {
        mFixedAspectRatio = fixed;
    }

    /**
     * Returns the crop rectangle in the displayed image's pixels, measured from the image's
     * top-left corner. It always lies within [0, getWidthh()] x [0, getHeightt()].
     */
    public RectF getActualCropRect() {
        // The crop is shifted by the image's top-left corner, e.g. an image at (20, 100)–(1060,
        // 880) and a crop at (120, 200)–(520, 600) give (100, 100)–(500, 500); clamping keeps each
        // side within the image's width and height.
        float width = getWidthh();
        float height = getHeightt();
        return new RectF(
                clamp(mCropRect.left - mImageRect.left, 0, width),
                clamp(mCropRect.top - mImageRect.top, 0, height),
                clamp(mCropRect.right - mImageRect.left, 0, width),
                clamp(mCropRect.bottom - mImageRect.top, 0, height));
    }

    /** The displayed image's width on screen, in view pixels. */
    public float getWidthh() {
        return mImageRect.width();
    }

    /** The displayed image's height on screen, in view pixels. */
    public float getHeightt() {
        return mImageRect.height();
    }

    private void computeImageRect(RectF out) {
        Drawable d = getDrawable();
        // No drawable, or no size yet, gives an empty rectangle, which onDraw and onTouchEvent
        // treat as no crop at all.
        if (d == null || getWidth() == 0 || getHeight() == 0) {
            out.setEmpty();
            return;
        }
        int dw = d.getIntrinsicWidth();
        int dh = d.getIntrinsicHeight();
        // A drawable without an intrinsic size is taken to fill the whole area inside the padding.
        if (dw <= 0 || dh <= 0) {
            out.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            return;
        }
        out.set(0, 0, dw, dh);
        // The image matrix places the drawable inside the padded content area, so the padding is
        // added afterwards to reach view coordinates.
        getImageMatrix().mapRect(out);
        out.offset(getPaddingLeft(), getPaddingTop());
    }

    private void resetCropRect() {
        computeImageRect(mImageRect);
        mCropRect.set(mImageRect);
        mMode = MODE_NONE;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCropRect.isEmpty()) {
            return;
        }
        RectF img = mImageRect;
        RectF r = mCropRect;
        // Four strips dim the image outside the crop. Top and bottom span the full width, left and
        // right only the crop's height, so no area is darkened twice.
        canvas.drawRect(img.left, img.top, img.right, r.top, mDimPaint);
        canvas.drawRect(img.left, r.bottom, img.right, img.bottom, mDimPaint);
        canvas.drawRect(img.left, r.top, r.left, r.bottom, mDimPaint);
        canvas.drawRect(r.right, r.top, img.right, r.bottom, mDimPaint);

        canvas.drawRect(r, mBorderPaint);

        // Marks are capped at half the shorter side so the two marks along one side never cross,
        // e.g. at density 2 the length is 32, but a 20 by 60 crop gets 10.
        float len = Math.min(mHandleLength, Math.min(r.width(), r.height()) / 2);
        canvas.drawLine(r.left, r.top, r.left + len, r.top, mHandlePaint);
        canvas.drawLine(r.left, r.top, r.left, r.top + len, mHandlePaint);
        canvas.drawLine(r.right, r.top, r.right - len, r.top, mHandlePaint);
        canvas.drawLine(r.right, r.top, r.right, r.top + len, mHandlePaint);
        canvas.drawLine(r.left, r.bottom, r.left + len, r.bottom, mHandlePaint);
        canvas.drawLine(r.left, r.bottom, r.left, r.bottom - len, mHandlePaint);
        canvas.drawLine(r.right, r.bottom, r.right - len, r.bottom, mHandlePaint);
        canvas.drawLine(r.right, r.bottom, r.right, r.bottom - len, mHandlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mCropRect.isEmpty()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mMode = getTouchMode(event.getX(), event.getY());
                if (mMode == MODE_NONE) {
                    // Returning false for a touch away from the rectangle means this view gets no
                    // more events of that gesture.
                    return false;
                }
                mPointerId = event.getPointerId(0);
                mDownX = event.getX();
                mDownY = event.getY();
                mStartRect.set(mCropRect);
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the gesture once a drag has
                    // started.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mMode != MODE_NONE) {
                    int index = event.findPointerIndex(mPointerId);
                    if (index >= 0) {
                        float dx = event.getX(index) - mDownX;
                        float dy = event.getY(index) - mDownY;
                        if (mMode == MODE_MOVE) {
                            move(dx, dy);
                        } else {
                            resize(dx, dy);
                        }
                        invalidate();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mMode = MODE_NONE;
                mPointerId = -1;
                return true;
            default:
                // Other actions, such as a second finger going down or up, are consumed while a
                // drag is on and ignored otherwise.
                return mMode != MODE_NONE;
        }
    }

    /** Finds the edges near (x, y), or MODE_MOVE inside the rectangle, or MODE_NONE. */
    private int getTouchMode(float x, float y) {
        RectF r = mCropRect;
        int edges = 0;
        // The edge bands reach mTouchSlop beyond the rectangle on every side, so an edge can be
        // grabbed from just outside it.
        boolean inY = y >= r.top - mTouchSlop && y <= r.bottom + mTouchSlop;
        boolean inX = x >= r.left - mTouchSlop && x <= r.right + mTouchSlop;
        float dLeft = Math.abs(x - r.left);
        float dRight = Math.abs(x - r.right);
        float dTop = Math.abs(y - r.top);
        float dBottom = Math.abs(y - r.bottom);
        if (inY && Math.min(dLeft, dRight) <= mTouchSlop) {
            // When both side edges are within reach, the nearer wins: with left 100, right 130 and
            // slop 24, x = 112 is 12 from left and 18 from right, so EDGE_LEFT.
            edges |= dLeft < dRight ? EDGE_LEFT : EDGE_RIGHT;
        }
        if (inX && Math.min(dTop, dBottom) <= mTouchSlop) {
            edges |= dTop < dBottom ? EDGE_TOP : EDGE_BOTTOM;
        }
        if (edges != 0) {
            return edges;
        }
        return r.contains(x, y) ? MODE_MOVE : MODE_NONE;
    }

    private void move(float dx, float dy) {
        RectF s = mStartRect;
        // The offset is limited so the start rectangle stays inside the image: with the image's
        // left at 0 and the start's left at 50, dx = -80 becomes -50.
        float ox = clamp(dx, mImageRect.left - s.left, mImageRect.right - s.right);
        float oy = clamp(dy, mImageRect.top - s.top, mImageRect.bottom - s.bottom);
        mCropRect.set(s.left + ox, s.top + oy, s.right + ox, s.bottom + oy);
    }

    private void resize(float dx, float dy) {
        RectF s = mStartRect;
        RectF img = mImageRect;
        // Capping the minimum at the image's size lets a crop on an image smaller than mMinSize
        // still meet it.
        float minW = Math.min(mMinSize, img.width());
        float minH = Math.min(mMinSize, img.height());
        RectF r = new RectF(s);
        if ((mMode & EDGE_LEFT) != 0) {
            // Each dragged edge stays between the image's edge and the opposite start edge less
            // the minimum: with start left 100, right 300 and minW 40, dragging the left edge by
            // 250 stops at 260.
            r.left = clamp(s.left + dx, img.left, s.right - minW);
        }
        if ((mMode & EDGE_RIGHT) != 0) {
            r.right = clamp(s.right + dx, s.left + minW, img.right);
        }
        if ((mMode & EDGE_TOP) != 0) {
            r.top = clamp(s.top + dy, img.top, s.bottom - minH);
        }
        if ((mMode & EDGE_BOTTOM) != 0) {
            r.bottom = clamp(s.bottom + dy, s.top + minH, img.bottom);
        }
        if (mFixedAspectRatio && s.width() > 0 && s.height() > 0) {
            // The ratio comes from the start rectangle, so it doesn't drift during a drag. A 200
            // by 100 start gives 2, and dragging the right edge 40 further makes the height 120,
            // centred on the start's centre.
            float ratio = s.width() / s.height();
            // The width decides for a corner or a side edge, the height for a top or bottom edge.
            // The edges opposite the dragged ones stay put, an undragged direction stays centred.
            if ((mMode & (EDGE_LEFT | EDGE_RIGHT)) != 0) {
                float h = r.width() / ratio;
                if ((mMode & EDGE_TOP) != 0) {
                    r.top = r.bottom - h;
                } else if ((mMode & EDGE_BOTTOM) != 0) {
                    r.bottom = r.top + h;
                } else {
                    r.top = s.centerY() - h / 2;
                    r.bottom = r.top + h;
                }
            } else {
                float w = r.height() * ratio;
                r.left = s.centerX() - w / 2;
                r.right = r.left + w;
            }
            // A size that would leave the image or fall below the minimum is not applied.
            if (!img.contains(r) || r.width() < minW || r.height() < minH) {
                // The crop then keeps the last size that fitted.
                return;
            }
        }
        mCropRect.set(r);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }
}

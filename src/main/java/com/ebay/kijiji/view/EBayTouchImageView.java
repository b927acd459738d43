package com.ebay.kijiji.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image in the view, zooms it with a two-finger pinch (up to MAX_SCALE
 * times the fitted size) and pans the zoomed image with one finger, never past the image edges.
 */
public class EBayTouchImageView extends ImageView {

    private static final float MAX_SCALE = 3f;

    // Not final: ImageView's constructor may set an image before these fields are assigned.
    private Matrix mMatrix;
    private RectF mRect;
    private ScaleGestureDetector mScaleDetector;
    // zoom relative to the fitted image
    private float mScale = 1f;
    private float mLastX, mLastY;

    public EBayTouchImageView(Context context) {
        super(context);
        init(context);
    }

    public EBayTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mMatrix = new Matrix();
        mRect = new RectF();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The zoom is clamped to 1..MAX_SCALE. For example, at mScale 2.5 a pinch factor
                // of 1.5 gives 3.75, which is clamped to 3, so the step actually applied is 1.2.
                float scale = Math.max(1f, Math.min(mScale * detector.getScaleFactor(), MAX_SCALE));
                // postScale multiplies into the current matrix, so it needs the step from the old
                // zoom, not the new total.
                float factor = scale / mScale;
                mScale = scale;
                // Scaling about the focus keeps the point between the fingers fixed on screen.
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInBounds();
                return true;
            }
        });
        setScaleType(ScaleType.MATRIX);
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * Whether the zoomed image can pan in the direction of View.canScrollHorizontally: a negative
     * direction asks for more image on the left, a positive one for more on the right.
     */
    public boolean canScrollHorizontallyFroyo(int direction) {
        if (!mapImageRect()) {
            return false;
        }
        if (direction < 0) {
            // The 1 px margin stops float rounding from reporting scroll room when an edge lies on
            // the view edge.
            return mRect.left < -1;
        }
        if (direction > 0) {
            return mRect.right > getWidth() + 1;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Panning goes on with a finger that stays down.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                // getX(index) during ACTION_POINTER_UP still includes the lifting pointer, so the
                // other pointer's index is used.
                mLastX = event.getX(index);
                mLastY = event.getY(index);
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning happens only with one finger, outside a pinch, and only when zoomed in;
                // a fitted image never moves.
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1 && mScale > 1f) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    keepInBounds();
                }
                // The last position is updated even when nothing pans, so the first pan after a
                // pinch does not jump.
                mLastX = event.getX();
                mLastY = event.getY();
                break;
        }
        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true;
    }

    // Scales the image to fit the view, centred, and forgets any zoom.
    private void fitImage() {
        Drawable drawable = getDrawable();
        // mMatrix is null while ImageView's constructor runs. Width and height are 0 before
        // layout. Color drawables report -1 intrinsic sizes. All of these cases are skipped.
        if (mMatrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // Any size change also lands here, so it resets the zoom.
        mScale = 1f;
        mMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(mMatrix);
    }

    // Centres the image on an axis where it is smaller than the view; elsewhere closes any gap
    // between an image edge and the view edge.
    private void keepInBounds() {
        if (!mapImageRect()) {
            return;
        }
        mMatrix.postTranslate(correction(mRect.left, mRect.right, getWidth()),
                correction(mRect.top, mRect.bottom, getHeight()));
        setImageMatrix(mMatrix);
    }

    private static float correction(float start, float end, int size) {
        if (end - start <= size) {
            // Centring example: an image 200 wide at left 20 in a view 300 wide moves by
            // (300-200)/2 - 20 = 30, to left 50.
            return (size - (end - start)) / 2 - start;
        }
        // The image is larger than the view. A gap at the start is closed first; otherwise a gap
        // at the end is closed.
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    // Sets mRect to the image's bounds in view coordinates; false when there is no image.
    private boolean mapImageRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return false;
        }
        // This is the drawable's own size; mapRect turns it into its place on screen under the
        // current zoom and pan.
        mRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(mRect);
        return true;
    }
}

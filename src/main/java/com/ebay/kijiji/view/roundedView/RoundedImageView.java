package com.ebay.kijiji.view.roundedView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose image is clipped to a rectangle with its own radius (in pixels) at each
 * corner, with an optional black border of the given width (in pixels) along that outline.
 */
public class RoundedImageView extends ImageView {

    // top-left, top-right, bottom-right, bottom-left, each as an x and y radius (Path's order)
    private final float[] mRadii = new float[8];
    private final Path mPath = new Path();
    private final RectF mRect = new RectF();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mBorderWidth;

    public RoundedImageView(Context context) {
        super(context);
        // STROKE makes drawPath outline the shape instead of filling over the image.
        mBorderPaint.setStyle(Paint.Style.STROKE);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBorderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * The arguments put bottomLeft before bottomRight, but the array stores bottom-right before
     * bottom-left.
     */
    public void setCornerRadius(float topLeft, float topRight, float bottomLeft, float bottomRight) {
        mRadii[0] = mRadii[1] = topLeft;
        mRadii[2] = mRadii[3] = topRight;
        mRadii[4] = mRadii[5] = bottomRight;
        mRadii[6] = mRadii[7] = bottomLeft;
        invalidate();
    }

    public void setBorderWidth(float width) {
        mBorderWidth = width;
        mBorderPaint.setStrokeWidth(width);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the border width inset keeps the whole stroke inside the view.
        float inset = mBorderWidth / 2;
        // For example, a border 4 wide insets the path by 2; the stroke, centred on the path, then
        // covers 0..4 from the edge.
        mRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        mPath.reset();
        mPath.addRoundRect(mRect, mRadii, Path.Direction.CW);
        // The clip is undone before the border is drawn, so the outer half of the stroke is not
        // cut off.
        int save = canvas.save();
        canvas.clipPath(mPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
        // A stroke width of 0 would draw a one-pixel hairline, so no border is drawn at all.
        if (mBorderWidth > 0) {
            canvas.drawPath(mPath, mBorderPaint);
        }
    }
}

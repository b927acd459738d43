/*
 * Draws a centered row of page dots from two bitmaps, marking one selected position.
 * setIndicatorImage loads the bitmaps from paths, and callers set the count and selection. onDraw
 * lays the dots out from the off bitmap's width plus a fixed gap.
 */
package com.ebay.kijiji.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.ebay.kijiji.utils.BitmapUtils;

public class EBayIndicator extends View {
    private int mCount;
    private int mSelection;
    /**
     * Gap in pixels between dots.
     */
    private int mSpace = 5;
    private Bitmap mIndicationOff, mIndicationOn;

    public EBayIndicator(Context context) {
        super(context);
    }

    public EBayIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndicatorImage(String strIndicatorOffPath, String strIndicatorOnPath) {
        mIndicationOff = BitmapUtils.getBitmap(strIndicatorOffPath);
        mIndicationOn = BitmapUtils.getBitmap(strIndicatorOnPath);
        invalidate();
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        // Does not redraw; the new count shows on the next invalidate, such as from setSelected.
        mCount = count;
    }

    public void setSelected(int position) {
        // Any int is accepted; a value outside 0 to count-1 marks no dot.
        mSelection = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn with no dots, or before both bitmaps are set, including after release.
        if( mCount < 1 )
            return;

        if( mIndicationOff == null || mIndicationOn == null)
            return;

        // Off bitmap 10 px wide, 3 dots and a 5 px gap give 40 px; in a 100 px wide view drawing
        // starts at x 30.
        int indicatorWidth = mIndicationOff.getWidth() * mCount + mSpace * ( mCount -1 );
        int x = ( getMeasuredWidth() - indicatorWidth ) / 2;
        // Centers vertically using the on bitmap's height.
        int y = ( getMeasuredHeight() / 2 ) - ( mIndicationOn.getHeight() / 2 );
        for( int i = 0; i < mCount; i++ ){
            if( mSelection == i ){
                canvas.drawBitmap( mIndicationOn, x, y, null  );
            }
        	canvas.drawBitmap( mIndicationOff, x, y, null  );
            x = x + mIndicationOff.getWidth() + mSpace;
        }
    }

    /**
     * Drops both bitmap references, so onDraw stops drawing until setIndicatorImage runs again.
     */
    public void release() {
        if (mIndicationOff != null) {
            mIndicationOff = null;
        }
        if (mIndicationOn != null) {
            mIndicationOn = null;
        }
    }
}

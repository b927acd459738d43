package com.ebay.kijiji.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Description:
 * this class handles the conflict between ViewPager and Touch to zoom
 */
public class EBayExtendedViewPager extends ViewPager {
    public EBayExtendedViewPager(Context context) {
        super(context);
    }

    public EBayExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This is called to check if the view, inside of ViewPager, can be scrolled horizontally in a certain direction.
     *
     * @param v
     *            View to check if it can scroll horizontally.
     * @param checkElement
     *            check the element.
     * @param deltaX
     *            Delta scrolled in pixels
     * @param x
     *            X coordinate of the active touch point.
     * @param y
     *            Y coordinate of the active touch point.
     * @return true if child views of v can be scrolled by delta of deltaX, false otherwise.
     */
    @Override
    protected boolean canScroll(View v, boolean checkElement, int deltaX, int x, int y) {
        // Touch-zoom images decide for themselves whether they can pan. deltaX is negated because
        // a swipe's delta is the opposite of the scroll direction. When this returns true, the
        // pager does not take the swipe.
        if (v instanceof EBayTouchImageView) {
            return (((EBayTouchImageView) v).canScrollHorizontallyFroyo(-deltaX));
        } else {
            return (super.canScroll(v, checkElement, deltaX, x, y));
        }
    }
}

/*
 * Both methods animate a view's height with ResizeHeightAnimation over DURATION milliseconds, and
 * each resets the layout height to WRAP_CONTENT when its animation ends. expand first measures the
 * view to learn the height to grow to, while collapse starts from the view's current laid-out
 * height. EndListener lets each method write only onAnimationEnd.
 */
package com.ebay.kijiji.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.ebay.kijiji.animation.ResizeHeightAnimation;

/**
 * Opens a hidden view by growing it to its full height, and closes it by shrinking it to GONE.
 */
public class ExpandCollapseHelper {

    private static final int DURATION = 300;

    public static void expand(final View view) {
        int parentWidth = ((View) view.getParent()).getWidth();
        // The view is measured at exactly its parent's width with no height limit, so wrapping
        // content reports the height it needs at that width; the parent must already be laid out,
        // or its width is 0.
        view.measure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The height is set to 0 before the view turns VISIBLE, so it does not show at full size
        // for a frame before the animation starts.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        ResizeHeightAnimation animation = new ResizeHeightAnimation(view, view.getMeasuredHeight(), 0);
        animation.setDuration(DURATION);
        animation.setAnimationListener(new EndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Back to wrap_content, so later content changes resize the view.
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            }
        });
        view.startAnimation(animation);
    }

    public static void collapse(final View view) {
        ResizeHeightAnimation animation = new ResizeHeightAnimation(view, 0, view.getHeight());
        animation.setDuration(DURATION);
        animation.setAnimationListener(new EndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The view is hidden once it has shrunk, and its height goes back to WRAP_CONTENT
                // so it is not left at a fixed size if it is later shown without expand.
                view.setVisibility(View.GONE);
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        });
        view.startAnimation(animation);
    }

    private abstract static class EndListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}

package com.ebay.kijiji.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates the layout height of view from fromHeight to toHeight. The animation may be started on
 * another view (a parent); it resizes view on every frame and reports each new height.
 */
public class ResizeHeightAnimation extends Animation {

    public interface ResizeHeightUpdateListener {
        void OnHeightUpdate(int height);
    }

    private final View view;
    private final int toHeight;
    private final int fromHeight;
    private ResizeHeightUpdateListener listener;

    public ResizeHeightAnimation(View view, int toHeight, int fromHeight) {
        this.view = view;
        this.toHeight = toHeight;
        this.fromHeight = fromHeight;
    }

    public void setResizeHeightUpdateListener(ResizeHeightUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        int height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
        view.getLayoutParams().height = height;
        view.requestLayout();
        if (listener != null) {
            listener.OnHeightUpdate(height);
        }
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}

package com.ebay.kijiji.animation;

import android.view.View;
import android.view.animation.Animation;

public class AnimationHelper {

    private static final int DURATION = 300;

    public interface AnimationCallback {
        void animationEnded();
    }

    /**
     * Shrinks the view's height to 0, then tells the callback; the view's visibility is left to it.
     */
    public static void collapse(View view, final AnimationCallback callback) {
        ResizeHeightAnimation animation = new ResizeHeightAnimation(view, 0, view.getHeight());
        animation.setDuration(DURATION);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                callback.animationEnded();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }
}

/*
 * Wraps an ObservableScrollView around a vertical LinearLayout whose first child is the header
 * frame; header and zoom views go into that frame, and content views are appended below it.
 * dispatchTouchEvent sees each gesture before the children do. A qualifying downward drag switches
 * into zooming, cancels the children's gesture and grows the frame's height. Release or cancel
 * hands off to restoreHeader, which animates the height back and then returns it to wrap_content.
 * Scroll changes reach the listener set by setOnScrollChangedListener.
 */
package com.ebay.kijiji.view.scrollview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;

/**
 * A vertical scroll view (the pull root view) holding a header area above the scroll content. The
 * header area shows the zoom view with the header view drawn over it, and is as tall as the taller
 * of the two. Pulling down while scrolled to the top stretches the header area (and so the zoom
 * view) by half the pull; on release it shrinks back.
 */
public class EBayScrollAndZoomView extends FrameLayout {

    /**
     * Length of the shrink-back animation, in milliseconds as ValueAnimator takes it.
     */
    private static final long RESTORE_DURATION = 200;

    private ObservableScrollView mRootView;
    private FrameLayout mHeaderContainer;
    private LinearLayout mContentLayout;
    private View mZoomView;
    private OnScrollChangedListener mListener;
    private ValueAnimator mRestoreAnimator;
    private int mTouchSlop;
    /**
     * Where the gesture went down, in this view's coordinates; the slop and direction tests
     * measure from here.
     */
    private float mDownX, mDownY;
    /**
     * True from the takeover until the next up or cancel; while true the children receive no
     * events of the gesture.
     */
    private boolean mZooming;
    /**
     * The y at takeover, so the stretch counts from there and does not jump by the slop already
     * travelled.
     */
    private float mZoomStartY;
    /**
     * The frame's height at takeover: the base of the stretch and the target of the shrink-back.
     */
    private int mHeaderHeight;

    public EBayScrollAndZoomView(Context context) {
        super(context);
        init(context);
    }

    public EBayScrollAndZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Forwards every scroll change to the listener, if one is set.
        mRootView = new ObservableScrollView(context) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                if (mListener != null) {
                    mListener.onScrollChanged();
                }
            }
        };
        mContentLayout = new LinearLayout(context);
        mContentLayout.setOrientation(LinearLayout.VERTICAL);
        mHeaderContainer = new FrameLayout(context);
        // Added first, so the header frame stays on top of any content that setScrollContentView
        // appends.
        mContentLayout.addView(mHeaderContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mRootView.addView(mContentLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mRootView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setHeaderView(View headerView) {
        mHeaderContainer.addView(headerView);
    }

    public void setZoomView(View zoomView) {
        mZoomView = zoomView;
        // Index 0 puts it under the header view.
        mHeaderContainer.addView(zoomView, 0);
    }

    public void setScrollContentView(View contentView) {
        mContentLayout.addView(contentView);
    }

    public ObservableScrollView getPullRootView() {
        return mRootView;
    }

    public View getZoomView() {
        return mZoomView;
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        mListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                // Takes over only for a drag that is past the slop, more down than sideways,
                // starting at scroll top, with something in the frame, and with no shrink-back
                // running. For example, with a slop of 16, dy 20 and dx 5 pass.
                if (!mZooming && dy > mTouchSlop && dy > Math.abs(ev.getX() - mDownX)
                        && mRootView.getScrollY() == 0 && mHeaderContainer.getChildCount() > 0
                        && (mRestoreAnimator == null || !mRestoreAnimator.isRunning())) {
                    // The pull takes over the gesture: the children see it cancelled.
                    mZooming = true;
                    mZoomStartY = ev.getY();
                    mHeaderHeight = mHeaderContainer.getHeight();
                    // A copy is cancelled so ev itself stays unchanged; it is recycled once
                    // dispatched.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mZooming) {
                    // Half the pull below the start point is added: 300 px at takeover plus an 80
                    // px pull gives 340. Moving above the start point clamps to 0, so the frame
                    // never gets smaller than it was at takeover.
                    setHeaderHeight(mHeaderHeight + (int) Math.max(0, (ev.getY() - mZoomStartY) / 2));
                    // Consumed here, so the scroll view does not scroll while the header
                    // stretches.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mZooming) {
                    mZooming = false;
                    restoreHeader();
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void restoreHeader() {
        // Runs from the current stretched height down to the height at takeover.
        mRestoreAnimator = ValueAnimator.ofInt(mHeaderContainer.getHeight(), mHeaderHeight);
        mRestoreAnimator.setDuration(RESTORE_DURATION);
        mRestoreAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeaderHeight((Integer) animation.getAnimatedValue());
            }
        });
        mRestoreAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Back to its own height, so later changes of the header's content resize it.
                setHeaderHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        mRestoreAnimator.start();
    }

    private void setHeaderHeight(int height) {
        // The frame's existing params are changed in place; setLayoutParams then lays it out again
        // at the new height.
        ViewGroup.LayoutParams params = mHeaderContainer.getLayoutParams();
        params.height = height;
        mHeaderContainer.setLayoutParams(params);
    }

    /**
     * Told whenever the pull root view scrolls.
     */
    public interface OnScrollChangedListener {
        void onScrollChanged();
    }
}

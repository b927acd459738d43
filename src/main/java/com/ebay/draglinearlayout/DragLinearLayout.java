package com.ebay.draglinearlayout;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * A horizontal LinearLayout whose drag views can be reordered by dragging. A long press on a drag
 * view's handle starts a drag if the view is a draggable DragLinearLayoutItem: that item enters drag
 * mode and follows the finger sideways while every other item runs its repeating animation, and
 * it trades places with a draggable neighbour once its centre passes the neighbour's centre. On
 * release it settles into its slot and the animations end. A tap on a handle calls the item's
 * OnClick. The container scroll view, when set, scrolls to keep the dragged item in sight.
 */
public class DragLinearLayout extends LinearLayout {

    /**
     * Told when a handle is touched, when the touch ends and when a drag starts.
     */
    public interface DragLinearLayoutListener {
        void OnTouchBegin();

        void OnTouchEnd();

        void OnDrag();
    }

    private static final long SETTLE_DURATION = 150;

    private final Map<View, View> mDragHandles = new HashMap<View, View>();
    private final int mTouchSlop;
    private final Runnable mLongPress = new Runnable() {
        @Override
        public void run() {
            startDrag();
        }
    };
    private DragLinearLayoutListener mListener;
    private HorizontalScrollView mScrollView;

    // the child whose handle is pressed, null when no touch is going on
    private View mTouchedChild;
    // false once the finger moved past the touch slop or a long press happened: no click then
    private boolean mTap;
    private boolean mDragging;
    private float mDownRawX, mDownRawY, mLastRawX;
    private float mDragStartRawX;
    private int mDragStartScrollX;
    private int mDragStartLeft;
    // where the dragged child is drawn, in this layout's coordinates
    private int mDragLeft;
    // a neighbour that has just traded places, and where it was drawn before; set until the next layout
    private View mSwappedView;
    private float mSwappedOldLeft;

    public DragLinearLayout(Context context) {
        this(context, null);
    }

    public DragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The dragged child is drawn last, over its neighbours.
        setChildrenDrawingOrderEnabled(true);
    }

    public void setContainerScrollView(HorizontalScrollView scrollView) {
        mScrollView = scrollView;
    }

    public void setDragLinearLayoutListener(DragLinearLayoutListener listener) {
        mListener = listener;
    }

    /**
     * Adds child at the end; touches on dragHandle (child itself or one of its views) drag it.
     */
    public void addDragView(final View child, View dragHandle) {
        addView(child);
        mDragHandles.put(child, dragHandle);
        dragHandle.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onHandleTouch(child, event);
            }
        });
    }

    public void removeDragView(View child) {
        View handle = mDragHandles.remove(child);
        if (handle != null) {
            handle.setOnTouchListener(null);
        }
        removeView(child);
    }

    private boolean onHandleTouch(View child, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mTouchedChild != null) {
                    return false;
                }
                mTouchedChild = child;
                mTap = true;
                mDownRawX = mLastRawX = event.getRawX();
                mDownRawY = event.getRawY();
                postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
                if (mListener != null) {
                    mListener.OnTouchBegin();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                mLastRawX = event.getRawX();
                if (mDragging) {
                    drag();
                } else if (Math.hypot(event.getRawX() - mDownRawX, event.getRawY() - mDownRawY) > mTouchSlop) {
                    mTap = false;
                    removeCallbacks(mLongPress);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mTap && child instanceof DragLinearLayoutItem) {
                    ((DragLinearLayoutItem) child).OnClick(child);
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                return true;
        }
        return false;
    }

    private void startDrag() {
        mTap = false;
        if (!(mTouchedChild instanceof DragLinearLayoutItem)
                || !((DragLinearLayoutItem) mTouchedChild).getDraggable()) {
            return;
        }
        // From here on the parents (the scroll view) leave the gesture to this layout.
        requestDisallowInterceptTouchEvent(true);
        mDragging = true;
        mDragStartRawX = mLastRawX;
        mDragStartScrollX = mScrollView == null ? 0 : mScrollView.getScrollX();
        mDragStartLeft = mDragLeft = mTouchedChild.getLeft() + (int) mTouchedChild.getTranslationX();
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view == mTouchedChild) {
                ((DragLinearLayoutItem) view).startDragMode();
            } else if (view instanceof DragLinearLayoutItem) {
                ((DragLinearLayoutItem) view).startRepeatingAnimation();
            }
        }
        invalidate();
        if (mListener != null) {
            mListener.OnDrag();
        }
    }

    private void drag() {
        int scrollX = mScrollView == null ? 0 : mScrollView.getScrollX();
        mDragLeft = mDragStartLeft + (int) (mLastRawX - mDragStartRawX) + scrollX - mDragStartScrollX;
        mDragLeft = Math.max(0, Math.min(mDragLeft, getWidth() - mTouchedChild.getWidth()));
        mTouchedChild.setTranslationX(mDragLeft - mTouchedChild.getLeft());
        swapIfPassed();
        scrollContainer();
    }

    private void swapIfPassed() {
        if (mSwappedView != null) {
            // the previous swap is not laid out yet, so the children's positions are stale
            return;
        }
        int index = indexOfChild(mTouchedChild);
        int centre = mDragLeft + mTouchedChild.getWidth() / 2;
        View next = getChildAt(index + 1);
        View previous = getChildAt(index - 1);
        // Inclusive, since the dragged child stops at the layout's edges, where its centre only
        // reaches the centre of the first or last child.
        if (isDraggable(next) && centre >= next.getLeft() + next.getWidth() / 2) {
            swap(next, index);
        } else if (isDraggable(previous) && centre <= previous.getLeft() + previous.getWidth() / 2) {
            swap(previous, index);
        }
    }

    private static boolean isDraggable(View view) {
        return view instanceof DragLinearLayoutItem && ((DragLinearLayoutItem) view).getDraggable();
    }

    // Moves the neighbour to the other side of the dragged child (at the dragged child's index).
    // Detach and attach, unlike remove and add, leave the views' touch and animation state alone.
    private void swap(View neighbour, int draggedIndex) {
        mSwappedView = neighbour;
        mSwappedOldLeft = neighbour.getLeft() + neighbour.getTranslationX();
        detachViewFromParent(neighbour);
        attachViewToParent(neighbour, draggedIndex, neighbour.getLayoutParams());
        requestLayout();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mDragging) {
            mTouchedChild.setTranslationX(mDragLeft - mTouchedChild.getLeft());
        }
        if (mSwappedView != null) {
            // The neighbour slides from where it was drawn into its new slot.
            mSwappedView.setTranslationX(mSwappedOldLeft - mSwappedView.getLeft());
            mSwappedView.animate().translationX(0).setDuration(SETTLE_DURATION).start();
            mSwappedView = null;
        }
    }

    // Scrolls the container by as much as the dragged child sticks out of its visible part.
    private void scrollContainer() {
        if (mScrollView == null) {
            return;
        }
        Rect rect = new Rect(mDragLeft, 0, mDragLeft + mTouchedChild.getWidth(), getHeight());
        mScrollView.offsetDescendantRectToMyCoords(this, rect);
        int left = rect.left - mScrollView.getScrollX();
        int right = rect.right - mScrollView.getScrollX();
        if (left < 0) {
            mScrollView.scrollBy(left, 0);
        } else if (right > mScrollView.getWidth()) {
            mScrollView.scrollBy(right - mScrollView.getWidth(), 0);
        }
    }

    private void endTouch() {
        removeCallbacks(mLongPress);
        if (mDragging) {
            mDragging = false;
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                if (view == mTouchedChild) {
                    ((DragLinearLayoutItem) view).endDragMode();
                } else if (view instanceof DragLinearLayoutItem) {
                    // This also stops a neighbour's slide, so it is put in its slot at once.
                    ((DragLinearLayoutItem) view).endRepeatingAnimation();
                    view.setTranslationX(0);
                }
            }
            mTouchedChild.animate().translationX(0).setDuration(SETTLE_DURATION).start();
        }
        mTouchedChild = null;
        if (mListener != null) {
            mListener.OnTouchEnd();
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        int dragged = mDragging ? indexOfChild(mTouchedChild) : -1;
        if (dragged < 0) {
            return i;
        }
        if (i == childCount - 1) {
            return dragged;
        }
        return i >= dragged ? i + 1 : i;
    }
}

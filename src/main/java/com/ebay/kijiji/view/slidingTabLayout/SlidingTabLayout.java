package com.ebay.kijiji.view.slidingTabLayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page of a ViewPager, titled with the adapter's page titles. A tap on a tab
 * shows its page; the current page's tab has the highlighted text color and an indicator bar below
 * it that follows the pager while it scrolls, and thin dividers separate the tabs. Colors come
 * from the TabColorizer. The row scrolls sideways when the tabs are wider than the view.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Colors for the tab at a position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);

        int getIndicatorHighLightedTextColor(int position);

        int getIndicatorNormalTextColor(int position);
    }

    private static final int INDICATOR_THICKNESS_DIP = 3;
    private static final int DIVIDER_WIDTH_DIP = 1;
    private static final int TAB_PADDING_DIP = 12;

    private final TabStrip mTabStrip;
    private ViewPager mViewPager;
    private TabColorizer mColorizer;
    private boolean mDistributeEvenly;
    // in sp
    private int mTextSize = 12;
    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Lets evenly distributed tabs stretch over the whole width.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        // Together with setFillViewport, the strip is at least as wide as this view.
        addView(mTabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    public void setTextSize(int textSizeSp) {
        mTextSize = textSizeSp;
        // Tabs built later by refreshTabView also use mTextSize.
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            ((TextView) mTabStrip.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        }
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        mColorizer = colorizer;
        updateTabTextColors();
        // This redraws the indicator and dividers in the new colors.
        mTabStrip.invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        // Each call adds another listener to the pager. The pager's adapter should be set before
        // this call, because refreshTabView builds the tabs from it.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the left page of the pair on screen; offset runs from 0 to 1 toward
                // position + 1.
                mTabStrip.setSelection(position, positionOffset);
                scrollToTab(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // A page set without scrolling gives no onPageScrolled, so the strip moves here.
                if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                    mTabStrip.setSelection(position, 0f);
                    scrollToTab(position, 0f);
                }
                // Text colors change only when a page is selected, not while dragging.
                updateTabTextColors();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The state is kept so onPageSelected can tell whether onPageScrolled is already
                // moving the strip.
                mScrollState = state;
            }
        });
        refreshTabView();
    }

    /**
     * Rebuilds the tabs from the pager adapter's page count and titles.
     */
    public void refreshTabView() {
        // Tabs are cleared first, so with no adapter the row is empty.
        mTabStrip.removeAllViews();
        PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        int padding = dip(TAB_PADDING_DIP);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This goes through the pager, whose page callbacks then move the indicator
                    // and the text colors.
                    mViewPager.setCurrentItem(position);
                }
            });
            // Evenly distributed tabs share the width by weight; otherwise each tab takes its own
            // width and the row may scroll.
            LinearLayout.LayoutParams params = mDistributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            mTabStrip.addView(tab, params);
        }
        mTabStrip.setSelection(mViewPager.getCurrentItem(), 0f);
        updateTabTextColors();
    }

    private void updateTabTextColors() {
        if (mColorizer == null || mViewPager == null) {
            return;
        }
        int current = mViewPager.getCurrentItem();
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            ((TextView) mTabStrip.getChildAt(i)).setTextColor(i == current
                    ? mColorizer.getIndicatorHighLightedTextColor(i)
                    : mColorizer.getIndicatorNormalTextColor(i));
        }
    }

    // Keeps the tab under the indicator centred where the row can scroll.
    private void scrollToTab(int position, float positionOffset) {
        View tab = mTabStrip.getChildAt(position);
        if (tab == null) {
            return;
        }
        // This puts the centre of the point between the two tabs in the middle of the view. For
        // example: tab left 400, width 100, offset 0.5, view 300 gives 400 + 50 + 50 - 150 = 350.
        // HorizontalScrollView clamps this value, so tabs near either end are not centred.
        int x = tab.getLeft() + (int) (positionOffset * tab.getWidth()) + tab.getWidth() / 2 - getWidth() / 2;
        scrollTo(x, 0);
    }

    private int dip(int value) {
        // The result is truncated. For example, 3 dip at density 1.5 is 4.5, which becomes 4 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * The tabs' row; draws the indicator below the selected tab and the dividers between tabs.
     */
    private class TabStrip extends LinearLayout {
        /**
         * One paint is shared; its color is set before each rectangle.
         */
        private final Paint mPaint = new Paint();
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // Without this call, a LinearLayout with no background skips onDraw.
            setWillNotDraw(false);
        }

        void setSelection(int position, float offset) {
            mSelectedPosition = position;
            mSelectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int count = getChildCount();
            // The selection can point past the last tab, for example after the tabs are rebuilt
            // with fewer pages, so nothing is drawn then.
            if (mColorizer == null || mSelectedPosition >= count) {
                return;
            }
            int height = getHeight();
            View selected = getChildAt(mSelectedPosition);
            float left = selected.getLeft();
            float right = selected.getRight();
            // Between two pages the indicator sits between their tabs, in proportion to the offset.
            if (mSelectionOffset > 0f && mSelectedPosition < count - 1) {
                View next = getChildAt(mSelectedPosition + 1);
                // For example, at offset 0.25, with the selected tab's left at 0 and the next
                // tab's left at 100, the indicator's left is 25.
                left += mSelectionOffset * (next.getLeft() - left);
                right += mSelectionOffset * (next.getRight() - right);
            }
            mPaint.setColor(mColorizer.getIndicatorColor(mSelectedPosition));
            // The indicator runs along the bottom edge and is 3 dip thick.
            canvas.drawRect(left, height - dip(INDICATOR_THICKNESS_DIP), right, height, mPaint);

            int dividerWidth = dip(DIVIDER_WIDTH_DIP);
            for (int i = 0; i < count - 1; i++) {
                View tab = getChildAt(i);
                mPaint.setColor(mColorizer.getDividerColor(i));
                // Dividers sit at the right edge of every tab but the last, over the middle half
                // of the height. For example, a height of 48 gives 12..36.
                canvas.drawRect(tab.getRight(), height / 4, tab.getRight() + dividerWidth, height * 3 / 4, mPaint);
            }
        }
    }
}

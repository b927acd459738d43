/*
 * Hosts a tabbed pager under a header block (a caller-supplied top view plus sliding tabs) that
 * slides up as page content scrolls, all wrapped in a swipe-to-refresh layout. One of the init
 * overloads must run before the other methods, because init inflates the layout and fills the view
 * fields most methods dereference. The listener supplies the page count and page fragments through
 * the adapter. Each page is a SectionedViewPagerContent that is told the header's height and
 * current translation so it can pad and position its content. Page changes and pull-to-refresh
 * reach both the current page and the listener; a settled swipe, 500 ms after going idle, reaches
 * only the current page.
 */
package com.ebay.kijiji.view.sectionedViewPager;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ebay.kijiji.Log;
import com.ebay.kijiji.R;
import com.ebay.kijiji.utils.FunctionUtils;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.view.slidingTabLayout.SlidingTabLayout;

public class SectionedViewPager extends FrameLayout {
	private boolean mDistributedEvenly = true;
	private ViewPager mViewPager;
	private FragmentManager mFragmentManager;
	private SlidingTabLayout mSlidingTabLayout;
	private SectionedViewPagerAdapter mAdapter;
	private SectionedViewPagerListener mListener;
	/**
	 * Index of the selected page, set in onPageSelected and starting at 0; it picks which page
	 * gets refreshed and which neighbour is prepared during a drag.
	 */
	private int mCurrentTab;
	private View mTopView;
	private float mBottomVisibleHeight;
	private boolean mOwnProfile;
	private FrameLayout mTopViewContainer;
	private LinearLayout mTopViewLayout;
	private int mTabTextSize = 11;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Gate for swipe-to-refresh; while false, init, the pager scroll states and translateTopView
	 * keep the refresh layout disabled.
	 */
	private boolean mRefreshable = false;
	/**
	 * Extra pixels of the header that stay on screen beyond the tab strip when the header is slid
	 * up; also subtracted from the minimum content height.
	 */
	private int mTopOffset;
	/**
	 * The runnable is posted 500 ms after the pager goes idle and cancelled on any other state, so
	 * the page hears OnScrollActionDone only once a swipe has settled.
	 */
	private Handler scrollHandler;
	private Runnable scrollRunnable;

	public SectionedViewPager(Context context) {
		super(context);
	}

	public SectionedViewPager(Context context, AttributeSet attr) {
		super(context, attr);
	}

	/**
	 * Inflates the layout but fills only refreshLayout; the pager, tabs and header fields stay
	 * unset, so methods that use them still need init.
	 */
	public void initRefreshLayout() {
		View v = LayoutInflater.from(getContext()).inflate(
				R.layout.sectioned_view_pager, this);
		refreshLayout = (SwipeRefreshLayout) v
				.findViewById(R.id.svp_refresh_layout);
	}

	/**
	 * Uses the default tab text size of 11 and no status-bar margin.
	 */
	public void init(FragmentManager fragmentManager, View topView,
			boolean distributedEvenly, SectionedViewPagerListener listener) {
		Log.d("SVP Pager init");
		init(fragmentManager, topView, mTabTextSize, false, distributedEvenly,
				listener);
	}

	public void setSectionTabVisibility(int visibility) {
		mSlidingTabLayout.setVisibility(visibility);
	}

	/**
	 * Order matters here: the adapter is built before setAdapter, setViewPager on the tab strip
	 * follows setAdapter so the tabs can read count and titles, and setTopView runs after
	 * mTopViewContainer is found.
	 */
	public void init(FragmentManager fragmentManager, View topView,
			int tabTextSize, boolean applyStatusHeightMargin,
			boolean distributedEvenly, SectionedViewPagerListener listener) {
		Log.d("SVP Pager init");
		View v = LayoutInflater.from(getContext()).inflate(
				R.layout.sectioned_view_pager, this);
		refreshLayout = (SwipeRefreshLayout) v
				.findViewById(R.id.svp_refresh_layout);
		mTopViewContainer = (FrameLayout) v.findViewById(R.id.svp_top_view);
		mTopViewLayout = (LinearLayout) v
				.findViewById(R.id.svp_top_view_layout);
		scrollHandler=new Handler();
		
		scrollRunnable=new Runnable() {

			@Override
			public void run() {
				onScrollActionDone(mViewPager.getCurrentItem());
			}
		};
		this.mListener = listener;
		this.mFragmentManager = fragmentManager;
		mDistributedEvenly = distributedEvenly;
		mViewPager = (ViewPager) v.findViewById(R.id.svp_pager);
		mAdapter = new SectionedViewPagerAdapter(mFragmentManager, mListener);

		if (mAdapter != null) {
			// Hands this pager to every page the listener returns now, so pages can reach it
			// without going through their activity.
			for (int index = 0; index < mAdapter.getCount(); index++) {
				if (mAdapter.getItem(index) != null) {
					((SectionedViewPagerContent) mAdapter.getItem(index))
							.setSectionedViewPager(this);
				}
			}
		}
		mSlidingTabLayout = (SlidingTabLayout) v
				.findViewById(R.id.svp_sliding_tabs);
		mSlidingTabLayout.setDistributeEvenly(mDistributedEvenly);

		mSlidingTabLayout.setTextSize(tabTextSize);

		mSlidingTabLayout
				.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
					@Override
					public int getIndicatorColor(int position) {
						return getResources().getColor(R.color.theme_color);
					}

					@Override
					public int getDividerColor(int position) {
						return getResources().getColor(R.color.white);
					}

					@Override
					public int getIndicatorHighLightedTextColor(int position) {
						return getResources().getColor(R.color.theme_color);
					}

					@Override
					public int getIndicatorNormalTextColor(int position) {
						return getResources().getColor(R.color.text_dark);
					}
				});

		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			private boolean checkDirection;
			private boolean scrollStarted;

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// checkDirection is set only at the start of a drag, so this runs once per drag.
				// For example, on tab 2, dragging back reports position 1 (below 2), so page 1 is
				// prepared. Dragging forward reports position 2, so page 3 is prepared if the
				// count exceeds 3.
				if (checkDirection) {
					if (mCurrentTab > position) {
						adjustContentPosition(position);
					} else if (position + 1 < mAdapter.getCount()) {
						adjustContentPosition(position + 1);
					}
					checkDirection = false;
				}

			}

			@Override
			public void onPageSelected(int index) {
				mCurrentTab = index;

				// Content is repositioned only when a listener is set.
				if (mListener != null) {
					mListener.OnPageChanged(index);
					adjustContentPosition(index);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// A sideways drag disables refresh so the swipe is not taken as a pull; on
				// settling, refresh is enabled only if the header is fully shown (translation 0).
				if (mRefreshable) {
					if (state == ViewPager.SCROLL_STATE_DRAGGING) {
						refreshLayout.setEnabled(false);
					} else if (state == ViewPager.SCROLL_STATE_SETTLING) {
						refreshLayout
								.setEnabled(0 == mTopViewLayout.getTranslationY());
					}
				}

				// Marks the first DRAGGING state of a gesture; any other state change clears
				// scrollStarted, so the next drag is detected again.
				if (!scrollStarted
						&& state == ViewPager.SCROLL_STATE_DRAGGING) {
					scrollStarted = true;
					checkDirection = true;
				} else {
					scrollStarted = false;
				}
				// Each non-idle state cancels the pending callback, so swipes repeated within 500
				// ms delay OnScrollActionDone until the last one settles.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					scrollHandler.postDelayed(scrollRunnable, 500);
				} else {
					scrollHandler.removeCallbacks(scrollRunnable);
				}
			}
		});
		if (mViewPager != null) {
			mViewPager
					.getViewTreeObserver()
					.addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {
								@Override
								public void onGlobalLayout() {
								}
							});
		}

		mViewPager.setAdapter(mAdapter);
		mSlidingTabLayout.setViewPager(mViewPager);
		setTopView(topView);
		refreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// The spinner is hidden at once; the current page (when any pages exist)
						// and then the listener carry out the refresh.
						hideRefreshingIcon();
						if (mAdapter.getCount() > 0) {
							((SectionedViewPagerContent) mAdapter
									.getItem(mCurrentTab)).OnRefresh();
						}
						if (mListener != null)
							mListener.OnRefresh();
					}
				});
		if (!mRefreshable)
			refreshLayout.setEnabled(false);

		// Sets a top margin of the status bar height when FunctionUtils.isSDKVersion accepts
		// Lollipop, otherwise 0; the cast requires the header's layout params to be RelativeLayout
		// params.
		if (applyStatusHeightMargin) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTopViewLayout
					.getLayoutParams();
			layoutParams.setMargins(
					0,
					FunctionUtils.isSDKVersion(Build.VERSION_CODES.LOLLIPOP) ? UIUtils
							.getStatusBarHeight() : 0, 0, 0);
			mTopViewLayout.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Calls getItem for indices 0 to pagerCount - 1, which asks the listener for each tab's
	 * content; the results are not kept.
	 */
	public void notifyAllViewPagers(int pagerCount) {
		for (int index = 0; index < pagerCount; index++) {
			mAdapter.getItem(index);
		}
	}

	public void setCurrentPage(int postion) {
		mViewPager.setCurrentItem(postion);
	}

	public int getPageCount() {
		// Returns 0 before init has set the pager and its adapter.
		return mViewPager == null || mViewPager.getAdapter() == null ? 0
				: mViewPager.getAdapter().getCount();
	}

	/**
	 * All arguments are color resource ids, resolved through getResources on every colorizer call;
	 * this replaces the colorizer set in init.
	 */
	public void setSlidingTabLayout(final int backgroundColor,
			final int indicatorColor, final int seperatorColor,
			final int indicatorHighlightedColor,
			final int indicatorNormalColor) {
		mSlidingTabLayout.setBackgroundColor(getResources().getColor(
				backgroundColor));
		mSlidingTabLayout
				.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
					@Override
					public int getIndicatorColor(int position) {
						return getResources().getColor(indicatorColor);
					}

					@Override
					public int getDividerColor(int position) {
						return getResources().getColor(seperatorColor);
					}

					@Override
					public int getIndicatorHighLightedTextColor(int position) {
						return getResources().getColor(
								indicatorHighlightedColor);
					}

					@Override
					public int getIndicatorNormalTextColor(int position) {
						return getResources().getColor(indicatorNormalColor);
					}
				});

	}

	public void setSlideLayoutPadding(int paddingLeft, int paddingTop,
			int paddingRight, int paddingBottom) {
		mSlidingTabLayout.setPadding(paddingLeft, paddingTop, paddingRight,
				paddingBottom);
	}

	public int getCurrentTab() {
		return mCurrentTab;
	}

	/**
	 * Goes through the adapter, so the listener's OnGetTabContent decides which fragment is
	 * returned for mCurrentTab.
	 */
	public SectionedViewPagerContent getCurrentTabContent() {
		return (SectionedViewPagerContent) mAdapter.getItem(mCurrentTab);
	}

	/**
	 * Null pages are skipped; the others get the minimum content height and the header's current
	 * translation.
	 */
	private void adjustContentPosition(int index) {
			if (mAdapter.getItem(index) != null)
				((SectionedViewPagerContent) mAdapter.getItem(index))
						.adjustContentPosition(getTabContentMinHeight(),
								getTopViewTranslationY());
	}

	private void onScrollActionDone(int index) {
		if (mAdapter.getItem(index) != null) {
			((SectionedViewPagerContent) mAdapter.getItem(index))
					.OnScrollActionDone();
		}
	}

	/**
	 * Unlike the swipe handler in init, this reaches only the listener, and only while refreshing
	 * is enabled; no page is told.
	 */
	public void onRefresh() {
		Log.d("SVP Pager onRefresh");
		if (mRefreshable) {
			if (mListener != null)
				mListener.OnRefresh();
		}
	}

	/**
	 * Heights read as 0 before the views are laid out, so the padding and positions set here are
	 * only meaningful after measurement.
	 */
	public void adjustAllTabContentTopPadding() {
		if (mAdapter != null) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				((SectionedViewPagerContent) mAdapter.getItem(i))
						.setTopPadding(getTopViewHeight());
				((SectionedViewPagerContent) mAdapter.getItem(i))
						.adjustContentPosition(getTabContentMinHeight(),
								getTopViewTranslationY());
			}
		}
	}

	/**
	 * A null view is ignored; the view is detached from its old parent first because a View can
	 * have only one parent and addView would otherwise throw.
	 */
	public void setTopView(View view) {
		if (view != null) {
			mTopView = view;
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			mTopViewContainer.addView(mTopView);
		}
	}

	public int getTopViewHeight() {
		return mTopViewLayout.getHeight();
	}

	public void notifyDataSetChanged() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Space below the header's bottom edge. For example, with a view 1000 high and a 400 header
	 * translated by -150: 1000 + 150 - 400 = 750.
	 */
	public int getBottomViewHeight() {
		mBottomVisibleHeight = getHeight() - mTopViewLayout.getTranslationY()
				- mTopViewLayout.getHeight();
		return (int) mBottomVisibleHeight;
	}

	public void setTabTitle(int postion, String title) {
		mAdapter.setTabTitle(postion, title);
		refreshTabTitles();
	}

	public void refreshTabTitles() {
		mSlidingTabLayout.refreshTabView();
	}

	public void setListener(SectionedViewPagerListener listener) {
		mListener = listener;
	}

	public SectionedViewPagerListener getListener() {
		return mListener;
	}

	public void translateTopView(int offSet) {
		translateTopView(offSet, false);
	}

	/**
	 * The header moves up by offSet but stops once only the tab strip plus mTopOffset remains
	 * visible. For example, with a 500 header and 100 tabs, offSet 250 gives -250, while offSet
	 * 600 clamps to -400. Unless force is set, refresh is enabled only at offset 0.
	 */
	public void translateTopView(int offSet, boolean force) {
		if (!force) {
			refreshLayout.setEnabled(offSet == 0 && mRefreshable);
		}
		int translation = -offSet;
		// clamp so the sliding tabs (plus top offset) stay visible
		if (translation < -getTopViewHeight() + getSlidingTabLayoutHeight()
				+ mTopOffset) {
			mTopViewLayout
					.setTranslationY(-getTopViewHeight()
							+ getSlidingTabLayoutHeight() + mTopOffset);
		} else {
			mTopViewLayout.setTranslationY(translation);
		}

		if (mListener != null) {
			mListener.OnScrollChanged(offSet);
		}
	}

	private int getSlidingTabLayoutHeight() {
		return mSlidingTabLayout.getHeight();
	}

	/**
	 * Header + pager - tab strip - mTopOffset, the content height that lets the header collapse
	 * fully; for example, 500 + 1200 - 100 - 0 = 1600.
	 */
	public int getTabContentMinHeight() {
		return mTopViewLayout.getHeight() + mViewPager.getHeight()
				- mSlidingTabLayout.getHeight() - mTopOffset;
	}

	public int getTopViewTranslationY() {
		return (int) mTopViewLayout.getTranslationY();
	}

	public void setTopOffset(int topOffSet) {
		this.mTopOffset = topOffSet;
	}

	public int getTopOffset() {
		return mTopOffset;
	}

	public int getSlidingTabHeight() {
		return mSlidingTabLayout.getHeight();
	}

	/**
	 * refreshLayout is null before either init method runs, hence the check.
	 */
	public void setRefreshable(boolean refreshable) {
		mRefreshable = refreshable;
		if (refreshLayout != null)
			refreshLayout.setEnabled(refreshable);
	}

	public void hideRefreshingIcon() {
		if (refreshLayout != null)
			refreshLayout.setRefreshing(false);
	}

	/**
	 * Callbacks from the host: the count and fragments for the adapter, plus page change, scroll
	 * offset and refresh notifications.
	 */
	public interface SectionedViewPagerListener {
		void OnPageChanged(int postion);

		int OnGetTotalTabNumber();

		SectionedViewPagerContent OnGetTabContent(int postion);

		void OnScrollUp();

		void OnScrollDown();

		void OnScrollChanged(int topViewOffset);

		void OnRefresh();
	}
}

/*
 * Extends RecyclerView with a switchable list or grid layout, page-by-page load-more detection and
 * a floating scroll-to-top button. A constructor takes the view type from an XML attribute or an
 * argument. init then builds one layout manager of each kind and installs the one that matches.
 * initRecycleViewSetting must be called next with the adapter and listener. It resets paging
 * state, creates the button under a RelativeLayout parent, and adds a scroll listener that
 * forwards events, shows or hides the button and, when scrolling goes idle, checks whether to
 * request more items. The adapter is attached only after the first layout pass.
 */
package com.ebay.kijiji.view.recycleView;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebay.kijiji.R;
import com.ebay.kijiji.manager.ad.EBayAdManager;
import com.ebay.kijiji.utils.FunctionUtils;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.view.WrapContentGridLayoutManager;
import com.ebay.kijiji.view.WrapContentLinearLayoutManager;

import java.util.HashMap;

public class EBayRecycleView extends RecyclerView {

	public enum ViewType {
		ListView, GridView
	}

	/**
	 * Scroll state and scroll events are forwarded on every call, onLoadMore asks for the next
	 * page, and initContentAdjustment receives the view height once after the first layout.
	 */
	public interface EBayRecycleViewListener {
		void onLoadMore();
		void onScrollStateChanged(RecyclerView recyclerView, int newState);
		void onScrolled(RecyclerView recyclerView, int dx, int dy);
		void initContentAdjustment(int defaultHeight);
	}

	private Context mContext;
	/**
	 * Column count passed to the grid layout manager when init builds it.
	 */
	private int mGridViewCount = 2;
	private ViewType mViewType;
	/**
	 * previousTotal holds the item count seen when the last load finished; loading stays true from
	 * a load request until the count grows past it.
	 */
	private int previousTotal = 0;
	private boolean loading;
	private boolean loadMoreEnable = true;
	/**
	 * Load-more fires once the first visible position comes within this many items of the last
	 * unseen item.
	 */
	private int visibleThreshold = 3;
	private EBayRecycleViewListener mListener;
	private LinearLayout scrollToTopLty;
	/**
	 * Distance in pixels, 100dp, that the button is translated to show or hide it; it also lifts
	 * the button's top margin so it starts out of view.
	 */
	private int scrollToTopOffset;
	/**
	 * True while the button is in its shown position, so each show or hide animation starts once
	 * per change of direction.
	 */
	private boolean scrollAnimationSet;
	private int recyclerViewState;
	/**
	 * sttHeight is the scroll offset the list must pass, while scrolling up, before the button
	 * shows; it starts at one sttUnit and grows by one unit per button tap.
	 */
	private int sttUnit;
	private int sttHeight;
	
	/**
	 * Both layout managers keyed by ViewType name, so a lookup by tag always returns the same
	 * instance.
	 */
	private HashMap<String, LayoutManager> layoutManagerHash;

	public EBayRecycleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setViewType(attrs);
		init();
	}

	public EBayRecycleView(Context context, ViewType viewType) {
		super(context);
		mContext = context;
		setViewType(viewType);
		init();
	}

	public void setLoadMoreEnable(boolean set) {
		loadMoreEnable = set;
	}

	private void init() {
		setLoadMoreEnable(true);
		recyclerViewState = RecyclerView.SCROLL_STATE_IDLE;
		layoutManagerHash = new HashMap<>();
		scrollToTopOffset = (int) UIUtils.dip2px(100);
		// Half the default page size, truncated by integer division, times 300dp: a page size of
		// 20 gives 10 * 300 = 3000dp, converted to pixels.
		sttUnit = (int) UIUtils.dip2px((EBayAdManager.getInstance().getDefaultPageSize() / 2) * 300);
		// sttHeight is still 0 here, so the first threshold is exactly one unit.
		sttHeight += sttUnit;
		layoutManagerHash.put(ViewType.ListView.toString(), new WrapContentLinearLayoutManager(mContext));
		layoutManagerHash.put(ViewType.GridView.toString(), new WrapContentGridLayoutManager(mContext, mGridViewCount));
		// Both constructors set mViewType before init runs, and this choice depends on it.
		if (mViewType.equals(ViewType.ListView)) {
			setLayoutManager(getCustomLayoutManager(mViewType.toString()));
		} else if (mViewType.equals(ViewType.GridView)) {
			setLayoutManager(getCustomLayoutManager(mViewType.toString()));
		}
	}

	public void resetRecycleViewPadding() {
		setPadding(0, 0, 0, 0);
	}
	
	/**
	 * Adds to the current padding rather than replacing it, so repeated calls accumulate;
	 * resetRecycleViewPadding zeroes every side.
	 */
	public void addRecycleViewPadding(int left, int top, int right, int bottom){
		setPadding(getPaddingLeft() + left, getPaddingTop() + top, getPaddingRight() + right, getPaddingBottom() + bottom);
	}
	
	public void initRecycleViewSetting(final Adapter adapter, final EBayRecycleViewListener listener, String title) {
		// Lets items scroll into the padding area instead of being clipped at it.
		setClipToPadding(false);
		loading = false;
		previousTotal = 0;
		mListener = listener;
		// Clearing first stops repeated setup calls from stacking scroll listeners, just as
		// loading and previousTotal above are reset so paging starts over.
		clearOnScrollListeners();
		addScrollToTopView(title);
		((SimpleItemAnimator) getItemAnimator()).setSupportsChangeAnimations(false);
		addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				mListener.onScrollStateChanged(recyclerView, newState);

				// Load-more is checked only when scrolling settles to idle, not on every scrolled
				// frame.
				recyclerViewState = newState;
				if (recyclerViewState == RecyclerView.SCROLL_STATE_IDLE) {
					defineLoadMoreAction(mListener);
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				mListener.onScrolled(recyclerView, dx, dy);
				// Shows the button on upward scrolling once the offset passes sttHeight; the flag
				// keeps the animation from restarting on every frame.
				if (dy < 0 && recyclerView.computeVerticalScrollOffset() > sttHeight && !scrollAnimationSet) {
					scrollAnimationSet = true;
					if (scrollToTopLty != null) {
						animateTranslation(scrollToTopOffset);
					}
				} else if (scrollAnimationSet && (dy > 0 || recyclerView.computeVerticalScrollOffset() < UIUtils.dip2px(300))) {
					scrollAnimationSet = false;
					if (scrollToTopLty != null) {
						animateTranslation(-scrollToTopOffset);
					}
				}
			}
		});
		
		final ViewTreeObserver vto = getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// Runs on the first layout pass: the listener gets the measured height, then the
				// adapter is attached and the observer removed, so this happens once per setup
				// call.
				listener.initContentAdjustment(getHeight());
				setAdapter(adapter);
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}
	
	/**
	 * translationY sets an absolute offset from the laid-out position, so +100dp brings the button
	 * into view and -100dp lifts it further above. When the Lollipop check passes, showing
	 * decelerates and hiding accelerates; otherwise the default interpolator is used.
	 */
	private void animateTranslation(int positionValue) {
		if (FunctionUtils.isSDKVersion(Build.VERSION_CODES.LOLLIPOP)) {
			scrollToTopLty.animate().setDuration(500)
			.translationY(positionValue)
			.setInterpolator(positionValue >= 0 ? new DecelerateInterpolator(1.0f) : new AccelerateInterpolator(1.0f));
		} else {
			scrollToTopLty.animate().setDuration(500)
			.translationY(positionValue);
		}
		
	}
	
	/**
	 * Returns null for any tag other than the two ViewType names.
	 */
	public LayoutManager getCustomLayoutManager(String tag) {
		return layoutManagerHash.get(tag);
	}
	
	/**
	 * Only LinearLayoutManager instances, which include grid managers, are applied; a manager of
	 * any other type is ignored.
	 */
	public void setCustomLayoutManager(LayoutManager layoutManager) {
		if (layoutManager instanceof LinearLayoutManager) {
			setLayoutManager(layoutManager);
		} else if (layoutManager instanceof GridLayoutManager) {
			setLayoutManager(layoutManager);
		}
	}
	
	private void addScrollToTopView(String title) {
		// Builds the button only under a RelativeLayout parent and only once, so the title passed
		// by later calls is not used.
		if(getParent() != null
				&& getParent() instanceof RelativeLayout
				&& scrollToTopLty == null) {
			RelativeLayout parentLty = (RelativeLayout) getParent();

			scrollToTopLty = new LinearLayout(mContext);
			RelativeLayout.LayoutParams ltyParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) UIUtils.dip2px(40));
			ltyParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// A top margin of paddingTop minus 5dp minus 100dp places the 40dp button above the
			// list's top edge until it is translated down.
			ltyParams.setMargins(0, getPaddingTop() - (int) UIUtils.dip2px(5) - scrollToTopOffset, 0, 0);
			scrollToTopLty.setLayoutParams(ltyParams);
			
			LinearLayout innerLty = new LinearLayout(mContext);
			LinearLayout.LayoutParams innerParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) UIUtils.dip2px(20));
			innerParams.setMargins((int) UIUtils.dip2px(10), (int) UIUtils.dip2px(10), (int) UIUtils.dip2px(10), (int) UIUtils.dip2px(10));
			innerLty.setBackgroundResource(R.drawable.scroll_to_top_button);
			innerLty.setLayoutParams(innerParams);
			scrollToTopLty.addView(innerLty);
			
			ImageView imageView = new ImageView(mContext);
			LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams((int) UIUtils.dip2px(20), (int) UIUtils.dip2px(20));
			imageParams.setMargins((int) UIUtils.dip2px(3), 0, 0, 0);
			imageView.setLayoutParams(imageParams);
			imageView.setImageResource(R.drawable.up_arrow);
			innerLty.addView(imageView);
			
			TextView textView = new TextView(mContext);
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			textView.setLayoutParams(textParams);
			textView.setGravity(Gravity.CENTER);
			textView.setPadding(0, 0, (int) UIUtils.dip2px(11), 0);
			textView.setTextColor(mContext.getResources().getColor(R.color.theme_color));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			textView.setText(title);
			innerLty.addView(textView);
			
			parentLty.addView(scrollToTopLty);
			
			// Tapping jumps to the top, raises the show threshold by one more unit and hides the
			// button.
			scrollToTopLty.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					scrollToWithOffset(0);
					sttHeight += sttUnit;
					animateTranslation(-scrollToTopOffset);
				}
			});
		}
	}
	
	// Requests the next page once the idle list is within visibleThreshold items of its end.
	private void defineLoadMoreAction(EBayRecycleViewListener listener){
		int visibleItemCount = getChildCount();
		// The item count comes from the active layout manager, while firstVisibleItem comes from
		// the manager stored for mViewType.
		int totalItemCount = getLayoutManager().getItemCount();
		int firstVisibleItem = 0;
		
		if (getCustomLayoutManager(mViewType.toString()) instanceof LinearLayoutManager) {
			firstVisibleItem = ((LinearLayoutManager) getCustomLayoutManager(mViewType.toString())).findFirstVisibleItemPosition();
		} else if (getCustomLayoutManager(mViewType.toString()) instanceof GridLayoutManager){
			firstVisibleItem = ((GridLayoutManager) getCustomLayoutManager(mViewType.toString())).findFirstVisibleItemPosition();
		}
		
		// A pending load ends once the item count grows past the recorded total, for example from
		// 20 to 40; until then no further request fires.
		if (loading) {
			if (totalItemCount > previousTotal) {
				loading = false;
				previousTotal = totalItemCount;
			}
		}
		// Example: with 20 items, 6 children on screen and item 11 first visible, 20 - 6 = 14 <=
		// 11 + 3, so the next page is requested.
		if (loadMoreEnable && !loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
			loading = true;
			// loading is set even when no adapter or listener exists, so the next request waits
			// until the item count grows.
			if (getAdapter() != null && listener != null) {
				listener.onLoadMore();
			}
		}
	}

	private void setViewType(AttributeSet attrs) {
		// Reads viewType from the app namespace; only an exact enum name sets mViewType, and any
		// other value leaves it unset.
		String viewTypeValue = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "viewType");
		if (viewTypeValue.equals(ViewType.ListView.toString())) {
			mViewType = ViewType.ListView;
		} else if (viewTypeValue.equals(ViewType.GridView.toString())) {
			mViewType = ViewType.GridView;
		}
	}

	/**
	 * Changes only the field; the installed layout manager stays the same, and load-more reads
	 * whichever stored manager the new type names.
	 */
	public void setViewType(ViewType type) {
		mViewType = type;
	}

	public ViewType getViewType() {
		return mViewType;
	}
	
	public void scrollToWithOffset(int offset) {
		scrollToPositionWithOffset(0, offset);
	}
	
	/**
	 * Layout managers of any other type do nothing here; scrollToWithOffset always passes position
	 * 0.
	 */
	public void scrollToPositionWithOffset(int position, int offset){
		LayoutManager layoutManager = getLayoutManager();
		if (layoutManager instanceof LinearLayoutManager) {
			((LinearLayoutManager)layoutManager).scrollToPositionWithOffset(position, offset);
		} else if (layoutManager instanceof GridLayoutManager) {
			((GridLayoutManager)layoutManager).scrollToPositionWithOffset(position, offset);
		}
	}

}

/*
 * Shows one page of search results, for ads or for users, picking the result fragment from the
 * search type in the starting intent and handing it the query through a Bundle. When the query has
 * a category with children, it builds a block of subcategory tiles, four per row, above the
 * results. The block is collapsed to one row, and a More/Less label animates its height. Tapping a
 * tile opens a fresh instance of this same activity for that subcategory. The keyword box, the
 * filter menu item and the filter page result let the user refine or restart the search, and a
 * filter result swaps in a new ads fragment. The activity registers on the event bus in init and
 * unregisters in onDestroy, and pull-to-refresh rebuilds both the tile block and the fragment.
 */
package com.ebay.kijiji.activity.search;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.apptentive.android.sdk.Apptentive;
import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.activity.profile.EBayProfileResultFragment;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.analytics.GACustomDimension;
import com.ebay.kijiji.animation.ResizeHeightAnimation;
import com.ebay.kijiji.event.BusEndActivityEvent;
import com.ebay.kijiji.event.BusUpdateFollowUserEvent;
import com.ebay.kijiji.manager.category.EBayCategoryManager;
import com.ebay.kijiji.manager.job.BusManager;
import com.ebay.kijiji.model.category.EBayCategory;
import com.ebay.kijiji.model.search.EBaySearchQuery;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.view.textview.EBayTitleTextView;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * Holds the state that callbacks share: the current query and search type, the fragment showing
 * results, and the views of the tile block that initCatItem rebuilds and enableMoreBtn resizes.
 */
public class EBaySearchResultActivity extends EBayActivity {

    /**
     * Intent extra keys read in onCreate and written when a tile tap starts a new instance of this
     * activity; QUERY also names the query entry in the fragment's argument Bundle.
     */
    public static final String QUERY = "QUERY";
    public static final String SEARCHTYPE = "SEARCHTYPE";
    public static final String CREATESEARCHPAGE = "CREATESEARCHPAGE"; // if it is true, start a new search when go back from search result page; else just go back directly.
    public static final String UPDATESCROLLVIEW = "UPDATESCROLLVIEW";
    public static final String FROMCATEGORY = "FROMCATEGORY";

    /**
     * Query behind the results; starts empty in onCreate, is replaced by the QUERY extra when
     * present and again by each filter result, and is handed to the filter and recent-search
     * pages.
     */
    private EBaySearchQuery mQuery;

    private Fragment singleFragment;// result list fragment for the current search type

    private SearchType mSearchType;

    private boolean createNewSearchPage;// if it is true,start a new search when go back from search result page; else just go back directly.
    private boolean fromCategory;//if it is true, the page finishes on an end-activity event.
    /**
     * Screen name passed to GA.trackEvent calls and returned as SOURCE on back; onCreate sets it
     * only for ad searches, otherwise it stays null unless setGASource is called.
     */
    private String mGASource;
    
	private LinearLayout catLty;
	private TextView moreCol;
	/**
	 * Number of tile rows, not columns: children divided by four, rounded up, e.g. 10
	 * subcategories give 10/4 = 2 plus 1 for the remainder, so 3 rows. Stays 0 until initCatItem
	 * reaches a category with children.
	 */
	private int columnNum;
	private ScrollView scrollView;
	private Menu menu;
	private MenuItem filterButton;
	private View totalResultLty;
	/**
	 * Taken from the UPDATESCROLLVIEW extra (0 when absent) and passed on to the ads fragment;
	 * each subcategory tap starts the next page with this value plus one.
	 */
	private int updateScrollViewMark;
	
	/**
	 * Measured height of popUpLayout, stored once after its first layout; the panel is hidden by
	 * translating it down by this amount.
	 */
	private int popUpLayoutHeight;
	private LinearLayout popUpLayout;
	
	private EBaySearchFilterFragment filterFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before init and the findViewById calls below, which all look up
        // views in page_search.
        setContentView(R.layout.page_search);

        setStyle(EBayActivity.Style.HAS_TOOLBAR);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_search_white);
        setStatusBarTranslucent();

        init();
        Bundle bundle = new Bundle();
        mQuery = new EBaySearchQuery();
        // Callers are expected to send QUERY and SEARCHTYPE together, since the type checks below
        // read mSearchType and it is only assigned here.
        if(getIntent().getSerializableExtra(QUERY) != null) {
            mQuery = (EBaySearchQuery) getIntent().getSerializableExtra(QUERY);
            mSearchType = (SearchType) getIntent().getSerializableExtra(SEARCHTYPE);
            updateScrollViewMark = getIntent().getIntExtra(UPDATESCROLLVIEW, 0);
        }
        // Both flags default to false and are set only when their extra is true.
        if (getIntent().getBooleanExtra(FROMCATEGORY, false))
        	fromCategory = getIntent().getBooleanExtra(FROMCATEGORY, false);
            
        if (getIntent().getBooleanExtra(CREATESEARCHPAGE, false))
            createNewSearchPage = getIntent().getBooleanExtra(CREATESEARCHPAGE, false);

        bundle.putSerializable(QUERY, mQuery);

        setToolbarKeyword(mQuery);
        if(mSearchType.equals(SearchType.AD)) {
        	// An empty or missing keyword means the user browsed by category and gets the browse
        	// screen name; any keyword gets the search one.
        	mGASource = (mQuery.getKeyword() == null || mQuery.getKeyword().isEmpty()) ? "ResultsBrowseGrid" : "ResultsSearchGrid";
            singleFragment = new EBayAdsResultFragment();
            // Argument keys read by the ads fragment. Here the result count is hidden and the
            // category item shown, while the filter path in onActivityResult sets SHOWRESULTNUMBER
            // true and passes no SCREENTYPE or UPDATESCROLLVIEW.
            bundle.putSerializable("TYPE",EBayAdsResultFragment.ToolbarStyle.TRANSLUCENT);
            bundle.putSerializable("PAGETYPE", EBayAdsResultFragment.PageType.SINGLE);
            bundle.putString("SCREENTYPE", mGASource);
            bundle.putBoolean("SHOWRESULTNUMBER", false);
            bundle.putBoolean("SHOWCATEGORYITEM", true);
            bundle.putInt("PAGEPOSITION", 0);
            bundle.putInt("UPDATESCROLLVIEW", updateScrollViewMark);
            singleFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.activity_search_content, singleFragment).commit();
        } else if(mSearchType.equals(SearchType.USER)) {
            // User searches get the profile result fragment with the count shown; mGASource is not
            // set on this path.
            singleFragment = new EBayProfileResultFragment();
            bundle.putSerializable("PAGETYPE", EBayProfileResultFragment.PageType.SINGLE);
            bundle.putBoolean("SHOWRESULTNUMBER", true);
            bundle.putString("SCREENTYPE", "UserSearch");
            singleFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.activity_search_content, singleFragment).commit();
        }

		// These run after mQuery is settled for this page, since initCatItem reads the query's
		// first category id.
		initCatItem();
		initSearchFilter(mQuery);
        initPopUpDialog();
	}
    
	private void initCatItem() {
		catLty = (LinearLayout)findViewById(R.id.page_search_cat_items);
		
		    // Clearing first lets refreshAll call this again. The reused scrollView and moreCol
		    // are detached from their old parents, since adding a view that still has a parent
		    // throws, and a ScrollView accepts only one child.
		    catLty.removeAllViewsInLayout();
		    if (scrollView != null)
		        scrollView.removeAllViewsInLayout();
		
		
		//init totalResultLty
		totalResultLty = View.inflate(this, R.layout.viewholder_total_result, null);
		// The total-result row is recreated on every call and is always the block's first child;
		// setTotalAdNumberFromCatItem writes into it.
		totalResultLty.setBackgroundColor(this.getResources().getColor(R.color.light_gray));
		totalResultLty.setPadding((int)UIUtils.dip2px(6),  (int)UIUtils.dip2px(3), (int)UIUtils.dip2px(6), (int)UIUtils.dip2px(3));
		catLty.addView(totalResultLty);
		// The whole block starts hidden and stays so until setCatLtyVisibility is called with
		// another value.
		setCatLtyVisibility(View.GONE);
		
		int row = 4;
		EBayCategory category = null;
		// Only the first category id is used. With no id, an unknown id or a null child list, the
		// method returns and leaves just the hidden total-result row.
		if (mQuery != null && mQuery.getCategoryIdList() != null && mQuery.getCategoryIdList().size() > 0)
			category = EBayCategoryManager.getInstance().getCategoryById((String) mQuery.getCategoryIdList().get(0));
		// Width of one tile slot: screen width less 10dp, split in four with integer division,
		// e.g. a 1080px screen where dip2px(10) is 30 gives 1050/4 = 262px.
		int columnWidth = (UIUtils.getDeviceWidth() - (int)UIUtils.dip2px(10)) / 4;
		
		if (category == null)
			return;
		final List<EBayCategory> children = category.getChildren();
		if (scrollView == null)
			scrollView = new ScrollView(this);
		final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		if (children == null)
			return;
		columnNum = children.size() / row + (children.size() % row == 0 ? 0 : 1);
		for (int i = 0; i < columnNum; i++) {
			final LinearLayout colLayout = new LinearLayout(this);
			colLayout.setBackgroundColor(this.getResources().getColor(R.color.white));
			// Only the first row gets top padding. The 5dp side padding plus each tile's 5dp
			// margins make up the 10dp held back from columnWidth, so four slots span the screen.
			colLayout.setPadding((int)UIUtils.dip2px(5), (i == 0) ? (int)UIUtils.dip2px(5) : 0, (int)UIUtils.dip2px(5), 0);
			colLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					//to avoid the click on the padding space of colLayout.
				}
			});
			for (int j = 0; j < row; j++) {
				// Row-major index into children: row i, slot j gives i*4+j, e.g. row 2 slot 1 is
				// child 9. With 10 children, slot 2 of that row gives 10, and the loop stops,
				// leaving the last row short.
				final int pos = i * 4 + j;
				RelativeLayout relativeLayout = new RelativeLayout(this);
				final ImageView image = new ImageView(this);
				if (pos >= children.size())
					break;
				final String catId = ((EBayCategory) category.getChildren().get(pos)).getId();
				// Fills the template's placeholder with the category id plus the small-image
				// suffix.
				final String imageUrl = "https://info.classifieds.example/mobile/cat_images/{category-id}.jpg"
						.replaceAll("\\{category-id\\}", catId + "_small");
				// Square tile of columnWidth less 10dp, with 5dp margins, so each slot still
				// occupies columnWidth.
				LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(columnWidth - (int)UIUtils.dip2px(10), columnWidth - (int)UIUtils.dip2px(10));
				linearParams.setMargins((int)UIUtils.dip2px(5), (int)UIUtils.dip2px(5), (int)UIUtils.dip2px(5), (int)UIUtils.dip2px(5));
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				image.setLayoutParams(params);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				relativeLayout.setLayoutParams(linearParams);
				// Copy the listener can capture; category is assigned twice above, so the inner
				// class cannot read it directly.
				final EBayCategory parentCategory = category;
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The new query carries only this subcategory and the keyword now shown in
						// the toolbar, so other settings of the current query do not carry over.
						EBaySearchQuery query = new EBaySearchQuery();
						query.setCategoryId(catId);

						GA.trackEvent(mGASource, "SubcategorySelected", getCD((EBayCategory) parentCategory.getChildren().get(pos)), EBaySearchResultActivity.this);
						TextView toolbarKeyword = (TextView) findViewById(R.id.toolbarKeyword);
						String keyword = "";
						if (toolbarKeyword.getText() != null && toolbarKeyword.getText().toString() != null)
							keyword = toolbarKeyword.getText().toString();
						query.setKeyword(keyword);
						Intent intent = new Intent(EBaySearchResultActivity.this, EBaySearchResultActivity.class);
						// The next page is an ad search that restarts search on a keyword tap, and
						// its mark is one higher, e.g. 0 here gives 1 there.
						intent.putExtra(UPDATESCROLLVIEW, updateScrollViewMark + 1);
						intent.putExtra(SEARCHTYPE, SearchType.AD);
						intent.putExtra(CREATESEARCHPAGE, true);
						intent.putExtra(QUERY, query);
						startActivity(intent);
					}
				});
				UIUtils.loadImageViewFromInternet(image, imageUrl, R.drawable.placeholder);
				relativeLayout.addView(image);
				//for gradient background view
				View view = new View(this);
				// A 35dp strip pinned to the tile bottom, behind the name text.
				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						(int)UIUtils.dip2px(35));
				params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				view.setLayoutParams(params1);
				view.setBackgroundResource(R.drawable.black_shadow_gradient);
				relativeLayout.addView(view);
				final TextView textView = new TextView(this);
				textView.setPadding((int)UIUtils.dip2px(5), (int)UIUtils.dip2px(5), (int)UIUtils.dip2px(5), (int)UIUtils.dip2px(5));
				RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				textView.setText(((EBayCategory) category.getChildren().get(pos)).getIdName());
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				textView.setTypeface(Typeface.DEFAULT_BOLD);
				textView.setTextColor(this.getResources().getColor(R.color.white));
				textView.setLayoutParams(relativeParams);
				relativeLayout.addView(textView);
				// Children stack in add order, so the corner images added last draw over the
				// photo, gradient and text.
				addCornerMask(relativeLayout);
				colLayout.addView(relativeLayout);
			}
			layout.addView(colLayout);
			// Only when the block has exactly one row: a 15dp white spacer goes under it, and the
			// ScrollView height below gets 10dp extra for that case.
			if (i == columnNum - 1 && columnNum == 1 && children.size()>0){
				TextView lastTv = new TextView(this);
				lastTv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)UIUtils.dip2px(15)));
				lastTv.setBackgroundColor(this.getResources().getColor(R.color.white));
				layout.addView(lastTv);
			}
		}
		scrollView.addView(layout);
		catLty.addView(scrollView);
        // Collapsed height shows one row: columnWidth, plus 10dp when there is only one row. With
        // more rows it equals columnWidth, the height enableMoreBtn collapses back to, so the More
        // click's comparison stays valid.
        final int eachColHeightWithPadding = columnWidth + ((columnNum == 1 && children.size()>0) ? (int)UIUtils.dip2px(10) : 0);
		LinearLayout.LayoutParams paramsScrollView = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, eachColHeightWithPadding);
		scrollView.setLayoutParams(paramsScrollView);
		
		// With several rows, a More label and a shadow are added; with one row, only the shadow;
		// with no rows, neither.
		if(columnNum > 1){
			// Reused across rebuilds; its listener is set again on each call so it compares
			// against the new collapsed height.
			if(moreCol == null)
				moreCol = new TextView(this);
			moreCol.setGravity(Gravity.CENTER);
			moreCol.setText(getString(R.string.More));
			moreCol.setPadding((int)UIUtils.dip2px(5),  (int)UIUtils.dip2px(5), (int)UIUtils.dip2px(5), (int)UIUtils.dip2px(5));
			moreCol.setTextColor(this.getResources().getColor(R.color.theme_color));
			moreCol.setBackgroundColor(this.getResources().getColor(R.color.white));
			catLty.addView(moreCol);
			moreCol.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (scrollView != null) {
                        // A height equal to the collapsed value means the block is collapsed now,
                        // so the flag is true and the click expands it. Any other height,
                        // including one mid-animation, collapses it.
                        final boolean isCollapseAction = scrollView.getHeight() == eachColHeightWithPadding;
                        enableMoreBtn(isCollapseAction);
					}
				}
			});
			//shadow under the category block
			ImageView imageView2 = new ImageView(this);
			imageView2.setImageResource(R.drawable.tabheader_shadow);
			imageView2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)UIUtils.dip2px(3)));
			catLty.addView(imageView2);
		}else if(columnNum == 1){
			//shadow under the category block
			ImageView imageView2 = new ImageView(this);
			imageView2.setImageResource(R.drawable.tabheader_shadow);
			imageView2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)UIUtils.dip2px(3)));
			catLty.addView(imageView2);
		}
		
		return;
	}
	
    /**
     * Pairs the current screen name with the tapped subcategory for the tracking call.
     */
    private GACustomDimension getCD(EBayCategory category) {
        return new GACustomDimension(mGASource, category);
    }
	
	/**
	 * Overlays four 8dp corner images, one pinned to each corner of the tile.
	 */
	private void addCornerMask(RelativeLayout relativeLayout) {
		//for corner view
		ImageView image3 = new ImageView(this);
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams((int)UIUtils.dip2px(8),  (int)UIUtils.dip2px(8));
		params3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		image3.setLayoutParams(params3);
		image3.setImageResource(R.drawable.corner_top_left);
		
		ImageView image4 = new ImageView(this);
		RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams((int)UIUtils.dip2px(8),  (int)UIUtils.dip2px(8));
		params4.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		image4.setLayoutParams(params4);
		image4.setImageResource(R.drawable.corner_top_right);
		
		ImageView image5 = new ImageView(this);
		RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams((int)UIUtils.dip2px(8),  (int)UIUtils.dip2px(8));
		params5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params5.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		image5.setLayoutParams(params5);
		image5.setImageResource(R.drawable.corner_bottom_left);
		
		ImageView image6 = new ImageView(this);
		RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams((int)UIUtils.dip2px(8),  (int)UIUtils.dip2px(8));
		params6.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params6.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		image6.setLayoutParams(params6);
		image6.setImageResource(R.drawable.corner_bottom_right);
		
		relativeLayout.addView(image3);
		relativeLayout.addView(image4);
		relativeLayout.addView(image5);
		relativeLayout.addView(image6);
	}
	
	/**
	 * Does nothing until initCatItem has created catLty and the total-result row; a refresh
	 * recreates that row, so a number set earlier is gone after it.
	 */
	public void setTotalAdNumberFromCatItem(String number){
		if(catLty!=null && totalResultLty!=null){
			TextView textView = (TextView) totalResultLty.findViewById(R.id.totalResult);
			textView.setText(number);
		}
		
		return;
	}
	
	/**
	 * Applies to the whole block, including the total-result row and the More label.
	 */
	public void setCatLtyVisibility(int visibility){
		if(catLty!=null)
			catLty.setVisibility(visibility);
		return;
	}
	
	/**
	 * Animates the tile ScrollView between one row and all rows. True expands: refresh is switched
	 * off, the label reads Less and scrolling is allowed. False collapses to columnWidth and
	 * blocks scrolling. Does nothing with one row or before the block exists.
	 */
	public void enableMoreBtn(boolean isCollapseAction){
		final int columnWidth = (UIUtils.getDeviceWidth() - (int)UIUtils.dip2px(10)) / 4;
		// Cap for the expanded block: screen height less the action bar and 85dp.
		final int requiredHeight = UIUtils.getDeviceHeight() - UIUtils.getActionBarHeight() - (int)UIUtils.dip2px(85);
		if(moreCol!=null && scrollView!=null && columnNum > 1){
			// Resets the tile scroll first, so a collapse always leaves the first row showing.
			scrollView.smoothScrollTo(0, 0);
			final SwipeRefreshLayout layout = (SwipeRefreshLayout) findViewById(R.id.search_refresh_layout);
			ResizeHeightAnimation animation;
			if(isCollapseAction){
                layout.setEnabled(false);
				// Expanded size is all rows plus 5dp, e.g. 3 rows of 262px give 786px plus
				// dip2px(5). When the rows alone exceed requiredHeight, the cap is used and the
				// block scrolls inside it.
				animation = new ResizeHeightAnimation(scrollView, (columnWidth*columnNum > requiredHeight)?requiredHeight:(int)UIUtils.dip2px(5) + columnWidth*columnNum, scrollView.getHeight());
				moreCol.setText(getString(R.string.Less));
				setEnableScrollViewScroll(true);
			}else{
                // Refresh comes back only for the ads fragment at scroll position 0 or less, so
                // the gesture is not re-enabled while that list is scrolled away from its top.
                if (singleFragment instanceof EBayAdsResultFragment && ((EBayAdsResultFragment)singleFragment).getScrollPosition() <= 0 && layout != null)
                layout.setEnabled(true);
				animation = new ResizeHeightAnimation(scrollView, columnWidth, scrollView.getHeight());
				moreCol.setText(getString(R.string.More));
				setEnableScrollViewScroll(false);
			}
			// Duration grows with the row count at 100ms per row, e.g. 3 rows take 300ms.
			animation.setDuration(columnNum*100);
			animation.setResizeHeightUpdateListener(new ResizeHeightAnimation.ResizeHeightUpdateListener() {
				@Override
				public void OnHeightUpdate(final int height) {
				}
			});
			
			scrollView.startAnimation(animation);
		}
		
		return;
	}
	
	/**
	 * A touch listener that returns true consumes every touch, so the collapsed block cannot
	 * scroll; clearing it restores normal scrolling.
	 */
	private void setEnableScrollViewScroll(boolean isEnable){
		if(isEnable){
			scrollView.setOnTouchListener(null);
		}else{
			scrollView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}
		
		return;
	}
	
    /**
     * Shows the query's keyword, or a tap-to-search hint when it is missing or empty. The keyword
     * box then runs performKeywordSearch with the keyword as it was at this call.
     */
    private void setToolbarKeyword(EBaySearchQuery query) {
        String keyword = "";

        if(query.getKeyword() != null)
            keyword = query.getKeyword();

        TextView toolbarKeyword = (TextView) findViewById(R.id.toolbarKeyword);
        toolbarKeyword.setHint(keyword.equals("")? getString(R.string.TapToSearch) : "");
        toolbarKeyword.setText(keyword);
        final String keywordText = keyword;
        final LinearLayout layout = (LinearLayout) findViewById(R.id.searchKeyLty);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performKeywordSearch(keywordText);
            }
        });
    }

    /**
     * Without createNewSearchPage, the page just finishes and returns to whatever opened it.
     * Otherwise it opens the recent-search page with the lowercased keyword and the current query,
     * and this page stays on the stack.
     */
    private void performKeywordSearch(String keywordText){
        if(!createNewSearchPage)
            finish();
        else{
            Intent intent = new Intent(getApplicationContext(), EBayRecentSearchActivity.class);
            intent.putExtra("SOURCE", "ResultsSearchGrid");
            if(keywordText != null)
                intent.putExtra("KEYWORD", keywordText.toLowerCase());
            intent.putExtra("QUERY", mQuery);
            startActivity(intent);
        }
    }

    public LinearLayout getCatLty() {
        return catLty;
    }

    private void init() {
        // Default result, so a finish by any other route still reports OK; onBackPressed sets it
        // again with the screen name.
        setResult(RESULT_OK);

        // Registration lets the @Subscribe methods below receive events; onDestroy unregisters.
        BusManager.getInstance().register(this);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        // When the base class provides a status bar overlay, it is made opaque in the theme
        // colour.
        if(statusBarOverlay != null) {
            statusBarOverlay.setBackgroundColor(getResources().getColor(R.color.theme_color));
            statusBarOverlay.setAlpha(1f);
        }

        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.search_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stops at once; the reload itself is left to refreshAll.
                refreshLayout.setRefreshing(false);
                refreshAll();
            }
        });
    }
    
    /**
     * Ad pages also rebuild the tile block, which hides it again and resets the label to More;
     * user pages only refresh their fragment.
     */
    public void refreshAll(){
        if(singleFragment instanceof EBayAdsResultFragment){
            initCatItem();
            ((EBayAdsResultFragment)singleFragment).refreshAll();
        } else if (singleFragment instanceof EBayProfileResultFragment) {
            ((EBayProfileResultFragment)singleFragment).refreshAll();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on a filter page result for an ad search. Posting to a Handler runs the
        // fragment swap on a later turn of the main loop, after this callback returns.
        if(requestCode == SearchFilterActivity.REQUEST_CODE_FILTER && resultCode == SearchFilterActivity.RESULT_CODE_FILTER && mSearchType.equals(SearchType.AD)) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mQuery = (EBaySearchQuery)data.getSerializableExtra("QUERY");
                    // A new ads fragment for the filtered query replaces the old one, and the
                    // filter icon is updated to match.
                    singleFragment = new EBayAdsResultFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("QUERY", mQuery);
                    bundle.putSerializable("TYPE",EBayAdsResultFragment.ToolbarStyle.TRANSLUCENT);
                    bundle.putSerializable("PAGETYPE", EBayAdsResultFragment.PageType.SINGLE);
                    bundle.putBoolean("SHOWRESULTNUMBER", true);
                    bundle.putInt("PAGEPOSITION", 0);
                    singleFragment.setArguments(bundle);
                    getSupportFragmentManager().beginTransaction().replace(R.id.activity_search_content, singleFragment).commit();
                    setFilterButtonHighlighted(mQuery);
                }
            });
        }
    }

    /**
     * Needs the menu kept by onPrepareOptionsMenu and does nothing before that. The icon is
     * highlighted when the query reports active filters; on user searches the filter item is
     * hidden and the keyword box margins are reset to 7dp top and bottom and 15dp right.
     */
    private void setFilterButtonHighlighted(EBaySearchQuery query) {
        if (menu != null) {
            MenuItem filterButton = menu.findItem(R.id.action_filter);
            if (filterButton != null) {
                filterButton.setIcon(query != null && query.isSearchFilterEnabled() ? R.drawable.ic_filter_highlighted : R.drawable.ic_filter);
            }
            if (!mSearchType.equals(SearchType.AD)) {
                filterButton.setVisible(false);
                LinearLayout layout = (LinearLayout) findViewById(R.id.searchKeyLty);
                ((LinearLayout.LayoutParams)layout.getLayoutParams()).setMargins(0, (int) UIUtils.dip2px(7), (int) UIUtils.dip2px(15), (int) UIUtils.dip2px(7));            }
        }
    }

	/**
	 * Starts the filter page for a result; its request code is the one onActivityResult checks
	 * before reading the returned QUERY.
	 */
	private void openFilterPage() {
		Intent intent = new Intent(this, 
				SearchFilterActivity.class);
		intent.putExtra("QUERY", mQuery);
		startActivityForResult(intent, SearchFilterActivity.REQUEST_CODE_FILTER);
		
		GA.trackEvent(mGASource, "FilterClick", this);
	}

    /**
     * Slides the pop-up panel back to its laid-out position over 500ms; before the panel is found
     * it does nothing.
     */
    public void popUpDialog(){
        if (popUpLayout != null) {
            popUpLayout.animate().translationY(0).setDuration(500).start();
        }
    }

    private void initPopUpDialog(){
        EBayTitleTextView dialogTitle = (EBayTitleTextView)findViewById(R.id.hotJobPopUpTitle);
        String titleStr = getString(R.string.job_promotion_pop_up);
        Spannable spannable = new SpannableString(titleStr);
        // Colours two fixed character ranges, 5 to 13 and 22 to 33, so the title string must be at
        // least 33 characters long or setSpan throws.
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.theme_green)), 5, 13, 0);
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.theme_green)), 22, 33, 0);
        dialogTitle.setText(spannable);

        // The button background is turned into a filled pink pill with a 23dp corner radius and a
        // zero-width stroke.
        GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.suggestion_rounded_button);
        drawable.setCornerRadius(UIUtils.dip2px(23));
        drawable.setStroke(0, getResources().getColor(R.color.pink));
        drawable.setColor(getResources().getColor(R.color.pink));
        findViewById(R.id.downloadNow).setBackgroundDrawable(drawable);
        findViewById(R.id.downloadNow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the link to whichever app handles ACTION_VIEW, then hides the panel at
                // once by moving it down its own height.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.adjust.com/ADJUST_TRACKER_TOKEN"));
                startActivity(intent);
                popUpLayout.setTranslationY(popUpLayoutHeight);
            }
        });

        // The download listener above reads this field only on a tap, by which time it is
        // assigned.
        popUpLayout = (LinearLayout) findViewById(R.id.jobPopUpDialog);
        // Swallows taps on the panel so they do not reach the results underneath.
        popUpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //consume click
            }
        });

        // After the first layout the panel height is known: it is stored, the panel is moved down
        // by it so it starts off-screen, and the listener removes itself so this runs once.
        popUpLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                popUpLayoutHeight = popUpLayout.getHeight();
                popUpLayout.setTranslationY(popUpLayoutHeight);
                ViewTreeObserver obs = popUpLayout.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);
            }
        });

        // Closing slides the panel down by its own height over 500ms, back off-screen.
        findViewById(R.id.pop_up_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUpLayout.animate().translationY(popUpLayoutHeight).setDuration(500).start();
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is inflated only when it lacks the filter item, and kept in a field, so the
        // filter icon can be updated later from onActivityResult.
        this.menu = menu;
        if (menu.findItem(R.id.action_filter) == null)
            getMenuInflater().inflate(R.menu.menu_search_result, menu);

        setFilterButtonHighlighted(mQuery);
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Both handled items still fall through to the superclass call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.action_filter:
                showFilterDrawer();
                GA.trackEvent(mGASource, "FilterClick", this);
                break;
            // Home takes the same path as a keyword-box tap, or just finishes when there is no
            // query.
            case android.R.id.home:
                if(mQuery != null)
                    performKeywordSearch(mQuery.getKeyword());
                else
                    finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Matches the register call in init, so bus events stop reaching a destroyed page.
        BusManager.getInstance().unregister(this);

        super.onDestroy();
    }

    @Subscribe
    public void onBusUpdateFollowUser(BusUpdateFollowUserEvent event) {
        // The event's mFollow flag picks the follow or unfollow action name.
        GA.trackEvent("UserSearch", event.mFollow ? "FollowAdd" : "FollowRemove", this);
    }

    @Subscribe
    public void onBusEndActivityEvent(BusEndActivityEvent event) {
        // Finishing needs both the event's end flag and fromCategory.
        if(event.end && fromCategory)
            finish();
    }
    
    @Override
    public void onBackPressed() {
        // Replaces the plain OK result from init with one carrying mGASource as SOURCE, then
        // finishes.
        Intent intent = new Intent();
        intent.putExtra("SOURCE", mGASource);
    	setResult(RESULT_OK, intent);
        finish();
    }
    
    public int getColumnNum(){
    	return columnNum;
    }
    
    public void setGASource(String source) {
        mGASource = source;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Fires every time the window regains focus, so returning from another screen or a dialog
        // engages the event again.
        if (hasFocus)
            Apptentive.engage(this, "SearchLoaded");
    }

    /**
     * Read from the SEARCHTYPE extra. AD gets the ads fragment, a screen name and the filter item;
     * USER gets the profile fragment with the filter item hidden.
     */
    static public enum SearchType {
        AD, USER;
    }
}

/*
 * Shows one category page inside a sectioned view pager as a scrolling column of tiles, each
 * holding up to two entries. The category comes from newInstance or, after recreation, from saved
 * state, and canned searches come from the fragment arguments. onViewCreated merges these two
 * lists and builds the tiles. A tile click either opens search results for a child category or
 * loads a canned search's deep link. Scroll callbacks move the pager's shared top view and report
 * scroll direction, and a one-time layout pass pads and scrolls the content to line up with that
 * top view.
 */
package com.ebay.kijiji.activity.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.ebay.kijiji.Log;
import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.activity.search.EBaySearchResultActivity;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.analytics.GACustomDimension;
import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.manager.EBayDeeplinkManager;
import com.ebay.kijiji.manager.category.EBayCategoryManager;
import com.ebay.kijiji.model.category.EBayCategory;
import com.ebay.kijiji.model.search.EBaySearchQuery;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.view.sectionedViewPager.SectionedViewPagerContent;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import java.util.ArrayList;
import java.util.List;

public class EBayCategoryFragment extends SectionedViewPagerContent implements ObservableScrollViewCallbacks {
    private static final int TILE_HEIGHT = 122;
    /**
     * Canned searches read from the "cannedSearch" argument; empty when the argument is absent.
     */
    ArrayList<EBayCategory> cannedSearchesById;
    private EBayCategory category;
    private LinearLayout categoryListView;
    private ObservableScrollView scrollView;
    private static final int BOTTOM_PADDING_ADJUST = 0;
    /**
     * How far the position must move past the last dragged position before a scroll direction is
     * reported.
     */
    private int threshold = 10;

    /**
     * Position recorded during the last drag, used as the baseline for direction checks in
     * onScrollChanged.
     */
    private int prevScrollY;

    public static EBayCategoryFragment newInstance(EBayCategory category) {
        EBayCategoryFragment f = new EBayCategoryFragment();
        f.setCategory(category);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("SVP Fragment CreateView");
        View fragmentView = inflater.inflate(R.layout.fragment_category, container, false);
        scrollView = (ObservableScrollView) fragmentView.findViewById(R.id.fragment_category_scrollView);
        categoryListView = (LinearLayout) fragmentView.findViewById(R.id.fragment_category_list);
        cannedSearchesById = new ArrayList<>();
        if (getArguments() != null && getArguments().containsKey("cannedSearch")) {
            cannedSearchesById = (ArrayList<EBayCategory>) getArguments().getSerializable("cannedSearch");
        }

        // A field set by newInstance does not survive recreation, so the category saved in
        // onSaveInstanceState is restored here.
        if (savedInstanceState != null) {
            category = (EBayCategory) savedInstanceState.getSerializable("category");
        }
        return fragmentView;
    }

    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState) {
        Log.d("SVP Fragment ViewCreated");
        if (category != null) {
            //create display list
            List<EBayCategory> displayList = new ArrayList<EBayCategory>();

            // add category children list
            List<EBayCategory> categoryChildren = category.getChildren();
            if ((categoryChildren != null)) {
                for (int i = 0; i < category.getChildren().size(); i++) {
                    displayList.add(category.getChildren().get(i));
                }
            }

            // add canned search list
            if (cannedSearchesById != null) {

                // make sure canned search is not a dublicate (not in display list)
                for (int i = 0; i < cannedSearchesById.size(); i++) {
                    // Entries already present, by the list's equals-based contains, are skipped,
                    // so a canned search that is also a child shows once.
                    if (!displayList.contains(cannedSearchesById.get(i))) {
                        displayList.add(cannedSearchesById.get(i));
                    }
                }
            }
            // Two entries per tile, rounded up: 5 entries give ceil(2.5) = 3 tiles, and the third
            // has only a left entry while its right half stays as inflated.
            for (int i = 0; i < Math.ceil(displayList.size() / 2.0); i++) {
                EBayHomeTile tile = new EBayHomeTile(getActivity());
                if (displayList.size() > i * 2) {
                    tile.setLeftCategory(displayList.get(i * 2));
                }
                if (displayList.size() > i * 2 + 1) {
                    tile.setRightCategory(displayList.get((i * 2) + 1));
                }
                categoryListView.addView(tile);
                tile.setPhoneWidth(((EBayActivity) getActivity()).getPhoneWidth());
                tile.setClickTileListener(new EBayHomeTile.OnClickTileListener() {
                    @Override
                    public void OnClickCategory(EBayCategory category) {
                        // An id of "canned" (any case) marks a canned search, which navigates by
                        // deep link instead of by category id.
                        if (!category.getId().equalsIgnoreCase("canned")) {
                            showCategoryPage(category.getId());
                        } else {
                            GA.trackEvent("Homepage", "CannedSearchSelected", "Title=<" + category.getLocalizedName() + ">;" + "CategoryId=<" + EBayCategoryFragment.this.category.getId() + ">;" + "Deeplink=<" + category.getDeepLink() + ">;", getActivity());
                            EBayDeeplinkManager.getInstance().loadDeeplink((EBayActivity) getActivity(), category.getDeepLink());
                        }

                        // Logged for both kinds of click, after the canned-search event when there
                        // is one.
                        GA.trackEvent("Homepage", "CategorySelected", getCD(category), getActivity());
                    }
                });
            }
            setTabTitle(category.getLocalizedName());
        }
        // Hands the pager to the scroll view for touch interception, then registers this fragment
        // for scroll events.
        scrollView.setTouchInterceptionViewGroup(getSectionedViewPager());
        scrollView.setScrollViewCallbacks(this);
        initContentAdjustment();
    }

    public void setCategory(EBayCategory category) {
        this.category = category;
    }

    public EBayCategory getCategory() {
        return category;
    }


    public void showCategoryPage(String id) {

        // An id the manager cannot resolve opens nothing.
        EBayCategory selectedCategoryById = EBayCategoryManager.getInstance().getCategoryById(id);
        if (selectedCategoryById != null) {
            openSearchPage(selectedCategoryById.getId());
        }
    }

    // Open SearchPage
    private void openSearchPage(String categoryId) {
        EBaySearchQuery query = new EBaySearchQuery();
        query.setCategoryId(categoryId);
        Intent intent = new Intent(EBayApplication.context, EBaySearchResultActivity.class);
        intent.putExtra("QUERY", query);
        intent.putExtra("CREATESEARCHPAGE", true);
        intent.putExtra("FROMCATEGORY", true);
        intent.putExtra("SEARCHTYPE", EBaySearchResultActivity.SearchType.AD);
        startActivity(intent);
    }

    @Override
    public void onScrollChanged(int currentPosition, boolean isDragging, boolean firstScroll) {
        // The top view follows every scroll. Direction is reported only when the move exceeds
        // threshold: with prev 100, position 85 is below 90 and reports OnScrollDown, position 115
        // is above 110 and reports OnScrollUp, and anything between reports nothing.
        getSectionedViewPager().translateTopView(currentPosition);

        if (currentPosition < prevScrollY - threshold) {
            getSectionedViewPager().getListener().OnScrollDown();
        } else if (currentPosition > prevScrollY + threshold) {
            getSectionedViewPager().getListener().OnScrollUp();
        }

        // The baseline moves only while dragging, so movement after the finger lifts is measured
        // from the last dragged position.
        if (isDragging) {
            prevScrollY = currentPosition;

        }
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }

    @Override
    protected void initContentAdjustment() {
        // Runs after layout so the measured sizes exist. The listener removes itself, so the
        // adjustment happens once per call.
        categoryListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getSectionedViewPager() != null) {
                    setTopPadding(getSectionedViewPager().getTopViewHeight());
                    adjustContentPosition(getSectionedViewPager().getTabContentMinHeight(),
                            getSectionedViewPager().getTopViewTranslationY());
                }
                categoryListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    @Override
    public void OnScrollActionDone() {

    }

    @Override
    public void OnRefresh() {
        getSectionedViewPager().hideRefreshingIcon();
    }

    @Override
    public void setTopPadding(int padding) {
        categoryListView.setPadding(0, padding, 0, categoryListView.getPaddingTop());
    }

    @Override
    public void adjustContentPosition(int minHeight, final int topViewTranslationY) {
        if ((getContext() != null) && (getContext().getResources() != null)) {
            int childCount = (category != null && category.getChildren() != null) ? category.getChildren().size() : 0;
            // Bottom padding is large enough that the content reaches at least minHeight. Rows are
            // counted from the category's own children at TILE_HEIGHT each and converted with
            // dip2px. For 3 children, ceil(1.5) = 2 rows give 244 before conversion. The result is
            // floored at 0.
            int minPossiblePad = Math.max(0, minHeight - categoryListView.getPaddingTop() -
                    (int) UIUtils.dip2px((int) Math.ceil((childCount / 2.0)) * TILE_HEIGHT) + BOTTOM_PADDING_ADJUST);

            int currentPad = categoryListView.getPaddingBottom();
            // Padding is reset only when it changes, which avoids an extra layout pass.
            if (minPossiblePad != currentPad) {
                categoryListView.setPadding(0, categoryListView.getPaddingTop(), 0, minPossiblePad);
            }
        }
        if (scrollView != null) {
            // The scroll offset should equal the negated top view translation; a translation of
            // -150 means a scroll of 150.
            if (topViewTranslationY * -1 != scrollView.getScrollY()) {
                // Callbacks are detached so this programmatic scroll does not translate the top
                // view again or report a direction. The posted runnable scrolls after pending
                // layout and then reattaches them.
                scrollView.setScrollViewCallbacks(null);
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, topViewTranslationY * -1);
                        scrollView.setScrollViewCallbacks(EBayCategoryFragment.this);
                    }
                });
            }
        }
    }

    private GACustomDimension getCD(EBayCategory selectedCategory) {
        return new GACustomDimension("Homepage", selectedCategory);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("category", category);
    }
}

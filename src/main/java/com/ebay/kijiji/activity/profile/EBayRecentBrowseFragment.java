/*
 * Shows the user's recently browsed ads as a grid inside one tab of a sectioned view pager.
 * onCreate registers on the event bus and prepares state, and onViewCreated builds the
 * RecyclerView and adapter. When the RecyclerView reports its height and the list is empty, one
 * background task loads the recent browses and, on finishing, starts a second task that loads
 * watch-list IDs. That second task marks matching ads as favourites, stores the list back and
 * pushes it to the adapter and tab title. mAds is the list handed to the adapter, the detail
 * pager's data manager and EBayAdManager. A bus event sent back from the detail page scrolls the
 * grid to the ad last viewed.
 */
package com.ebay.kijiji.activity.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.ebay.kijiji.Log;
import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.activity.search.EBayRecentSearchActivity;
import com.ebay.kijiji.activity.vip.EBayVIPViewPagerActivity;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.event.BusScrollAdsEvent;
import com.ebay.kijiji.manager.ad.EBayAdManager;
import com.ebay.kijiji.manager.ad.EBayAdsDataFlowManager;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.category.EBayCategoryManager;
import com.ebay.kijiji.manager.job.BusManager;
import com.ebay.kijiji.model.ad.EBayAd;
import com.ebay.kijiji.utils.SpacesItemDecoration;
import com.ebay.kijiji.utils.StringUtils;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.view.EBayPlaceholderView;
import com.ebay.kijiji.view.adapter.EBayAdAdapter;
import com.ebay.kijiji.view.recycleView.EBayRecycleView;
import com.ebay.kijiji.view.sectionedViewPager.SectionedViewPagerContent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.LinkedList;

public class EBayRecentBrowseFragment extends SectionedViewPagerContent {
    /**
     * Mark sent to the detail page as UPDATESCROLLVIEW; onBusScrollAdsEvent only reacts to events
     * carrying this same value, so scroll events meant for other lists are ignored.
     */
    private int updateScrollViewRecentBrowse = 8876;
    private LinkedList<EBayAd> mAds;
    private EBayAdAdapter adGridAdapter;
    private AsyncTask<Void, Void, LinkedList<EBayAd>> recentBrowseAsyncTask;
    private AsyncTask<Void, Void, ArrayList<String>> watchListAsyncTask;
    private EBayRecycleView adRecycleView;

    private EBayAPIRequestManager requestManager;
    /**
     * Prefix joined with an ad id to tag watch-list add requests, e.g. "ADDWATCHLIST_123";
     * DELETEWATCHLIST works the same way for removals.
     */
    public final String ADDWATCHLIST = "ADDWATCHLIST_";
    public final String DELETEWATCHLIST = "DELETEWATCHLIST_";

    private SpacesItemDecoration deco;
    /**
     * Argument key for this fragment's tab index; initData reads it with a default of -1.
     */
    public static final String TABPOSITION = "TABPOSITION";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with unregister in onDestroy; without it the @Subscribe handler never receives
        // BusScrollAdsEvent.
        BusManager.getInstance().register(this);

        // Runs before any view exists, so the request manager used by watch-list clicks and
        // onDestroy is ready before the adapter is built.
        initData();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recycle_grid_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);


        initView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Updates tab titles, then either readjusts the header and footer or, when the adapter has a
     * dummy footer, disables the footer.
     */
    private void refreshData() {
        getSectionedViewPager().refreshTabTitles();
        if (!adGridAdapter.hasDummyFooter()) {
            adGridAdapter.headerFooterViewAdjustment();
        }
        else {
            adGridAdapter.enableFooterView(false);
        }
    }

    /**
     * Loads recent browses off the main thread. In onPostExecute every favourite flag is cleared
     * before the watch-list sync runs, so any flag stored with the recent browses is discarded and
     * only the watch list decides it.
     */
    private void getAds(final Activity activity) {
        recentBrowseAsyncTask = new AsyncTask<Void, Void, LinkedList<EBayAd>>() {
            @Override
            protected LinkedList<EBayAd> doInBackground(Void... params) {
                return EBayAdManager.getInstance().getAllRecentBrowses();
            }

            @Override
            protected void onPostExecute(LinkedList<EBayAd> eBayAds) {
                // Replaces the list reference; the adapter keeps its previous list until setAds is
                // called in syncWithWatchList.
                mAds = eBayAds;
                if (mAds != null) {
                    // reset all the favourite ad to false
                    for (int i = 0; i < mAds.size(); i++) {
                        mAds.get(i).setFavourite(false);
                    }
                }
                syncWithWatchList(activity);
            }
        };

        recentBrowseAsyncTask.execute();
    }

    /**
     * Second background step, always started from getAds. Each watch-list ID is compared against
     * every ad, e.g. IDs [A, C] with ads [A, B, C] leave A and C marked favourite and B not.
     */
    private void syncWithWatchList(final Activity activity) {
        watchListAsyncTask = new AsyncTask<Void, Void, ArrayList<String>>() {
            @Override
            protected ArrayList<String> doInBackground(Void... params) {
                return EBayAdManager.getInstance().getAllWatchListAdsID();
            }

            @Override
            protected void onPostExecute(ArrayList<String> watchListIDs) {
                // set the favourite ad to be true
                if (watchListIDs != null && watchListIDs.size() > 0) {
                    for (int i = 0; i < watchListIDs.size(); i++) {
                        // A null recent-browse result becomes an empty list here, but only when
                        // there are watch-list IDs; with none, this loop is skipped and a null
                        // list stays null.
                        if (mAds == null)
                            mAds = new LinkedList<>();
                        for (int j = 0; j < mAds.size(); j++) {
                            if (mAds.get(j).getId().equals(watchListIDs.get(i))) {
                                mAds.get(j).setFavourite(true);
                            }
                        }
                    }
                }
                // save all the RecentBrowses
                EBayAdManager.getInstance().setAllRecentBrowses(mAds);

                // set adapter
                if (adGridAdapter != null) {
                    adGridAdapter.setAds(mAds);

                    refreshData();
                }
                // Tracking and the tab title update are skipped when the activity passed into
                // getAds is null.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            GA.trackScreenView("MyAdsRecentBrowse", getActivity());
                            setTabTitle();
                        }
                    });
                }

            }
        };

        watchListAsyncTask.execute();
    }

    /**
     * Does nothing unless the RecyclerView sits in a RelativeLayout, since only those layout
     * params are changed.
     */
    private void setRecycleViewMargin(int left, int top, int right, int bottom) {
        if (adRecycleView != null && adRecycleView.getLayoutParams() instanceof RelativeLayout.LayoutParams)
            ((RelativeLayout.LayoutParams) adRecycleView.getLayoutParams()).setMargins(left, top, right, bottom);
    }

    private void setTabTitle() {
        // A null mAds is passed on as a count of 0.
        setTabTitle(mAds != null ? mAds.size() : 0);
    }

    /**
     * resultSize is used only when mAds is non-null, otherwise the count shows as 0; e.g. 5 ads
     * give the RecentBrowse string followed by " (5)".
     */
    private void setTabTitle(int resultSize) {
        String tabTitle = "";
        if (mAds != null) {
            tabTitle = EBayApplication.context.getResources().getString(R.string.RecentBrowse) + " (" + resultSize + ")";
        } else
            tabTitle = EBayApplication.context.getResources().getString(R.string.RecentBrowse) + " (0)";
        getSectionedViewPager().setTabTitle(tabPosition, tabTitle);

    }

    /**
     * Builds the same text as setTabTitle so the pager can ask for the title itself.
     */
    public String getTabTitle() {
        if (mAds != null) {
            return EBayApplication.context.getResources().getString(R.string.RecentBrowse) + " (" + mAds.size() + ")";
        } else
            return EBayApplication.context.getResources().getString(R.string.RecentBrowse) + " (0)";
    }

    /**
     * Called from onCreate and again from refreshAll, so each refresh creates a new request
     * manager. An existing mAds is kept, and tabPosition stays unchanged when there are no
     * arguments.
     */
    private void initData() {
        // initialize the request manager
        requestManager = new EBayAPIRequestManager(getActivity());

        if (mAds == null)
            mAds = new LinkedList<>();

        if (getArguments() != null) {
            tabPosition = getArguments().getInt(TABPOSITION, -1);
        }
    }

    private void initView() {
        initRecycleView();

        initContentAdjustment();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Built as the view the adapter shows for an empty list; its button opens the recent-search
     * screen.
     */
    private EBayPlaceholderView initPlaceHolder() {
        EBayPlaceholderView viewPlaceholder = new EBayPlaceholderView(getActivity());
        //Set the custom image, description and button string
        viewPlaceholder.setPlaceholderImage(R.drawable.zero_snb);
        viewPlaceholder.setPlaceholderDescription(getString(R.string.ZeroRecentBrowseDescription));
        viewPlaceholder.setPlaceholderButtonTitle(getString(R.string.ZeroWatchListButton));

        //Set the button action
        viewPlaceholder.setPlaceholderButtonAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent searchIntent = new Intent(getActivity(), EBayRecentSearchActivity.class);
                startActivity(searchIntent);
            }
        });

        return viewPlaceholder;
    }

    private void initRecycleView() {
        final EBayPlaceholderView viewPlaceholder = initPlaceHolder();

        // 1. find views
        adRecycleView = (EBayRecycleView) getView().findViewById(R.id.resultRecycleView);

        // 2. adjust the space decoration
        if (deco == null) {
            // The spacing argument is 3dp only if ads already exist when the decoration is first
            // made, and 0 otherwise; later view recreations reuse that same instance.
            deco = new SpacesItemDecoration(2, (mAds == null || mAds.size() == 0) ? 0 : (int) UIUtils.dip2px(3), 0);
            adRecycleView.addItemDecoration(deco);
        } else {
            // Removing before adding keeps the one decoration instance from being attached twice
            // to the same RecyclerView.
            adRecycleView.removeItemDecoration(deco);
            adRecycleView.addItemDecoration(deco);
        }

        // 3. New the adapter and initialize the adapter
        adGridAdapter = new EBayAdAdapter("", getContext(), mAds, R.layout.viewholder_ebayad_grid, true, false, viewPlaceholder, null,
                EBayAdAdapter.RecycleType.GridView, adRecycleView.getCustomLayoutManager(adRecycleView.getViewType().toString()), new EBayAdAdapter.EBayAdAdapterViewListener() {
            @Override
            public void onItemClicked(int position, View itemView) {
                // Positions beyond the list, such as header, footer or placeholder rows, are
                // ignored.
                if (mAds.size() <= position)
                    return;
                final EBayAd ad = mAds.get(position);
                goToDetailPage(position);

                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        GA.trackEvent("MyAdsRecentBrowse", "AdClick", getActivity());
                    }
                });

            }

            @Override
            public void onUserImageClicked(final int position) {
                if (mAds.size() <= position)
                    return;
                final EBayAd ad = mAds.get(position);
                Intent profileIntent = new Intent(getActivity(), ProfileActivity.class);
                profileIntent.putExtra("USER_ID", ad.getUserId());
                getActivity().startActivity(profileIntent);

                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        GA.trackEvent("MyAdsRecentBrowse", "AdUserClick", "UserId=" + ad.getUserId(), getActivity());
                    }
                });

            }

            @Override
            public void onRightBottomIconClicked(int position, boolean isHeart) {
                // The action follows the ad's current favourite flag and not isHeart: true sends
                // an add request, false a delete, each tagged with its prefix plus the ad id.
                if (mAds.size() <= position)
                    return;
                EBayAd ad = mAds.get(position);
                if (ad.getFavourite()) {
                    EBayAdManager.getInstance().addWatchListAdsById(ad.getId(), requestManager, ADDWATCHLIST + mAds.get(position).getId());
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            GA.trackEvent("MyAdsRecentBrowse", "WatchlistAdd", getActivity());
                        }
                    });

                } else {
                    EBayAdManager.getInstance().deleteWatchListAdsById(ad.getId(), requestManager, DELETEWATCHLIST + mAds.get(position).getId());
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            GA.trackEvent("MyAdsRecentBrowse", "WatchlistRemove", getActivity());
                        }
                    });
                }
            }

            @Override
            public void onLeftBottomIconClicked(int position) {

            }

            @Override
            public void onCenterBottomIconClicked(int position) {

            }
        });
        // Top padding equals the status bar and toolbar height so the first row starts below them.
        adRecycleView.addRecycleViewPadding(0, ((EBayActivity) getActivity()).getStatusAndToolbarHeight(), 0, 0);
        adRecycleView.initRecycleViewSetting(adGridAdapter, new EBayRecycleView.EBayRecycleViewListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The shared top view moves with the scroll offset only while this tab is current,
                // so scrolling a hidden tab leaves it alone. A positive dy reports scroll-down, a
                // negative one scroll-up, and zero reports neither.
                if (getSectionedViewPager() != null) {
                    int totalScrollHeight = adRecycleView.computeVerticalScrollOffset();
                    if (getSectionedViewPager().getCurrentTab() == tabPosition) {
                        getSectionedViewPager().translateTopView(totalScrollHeight);
                    }

                    if (dy > 0) {
                        getSectionedViewPager().getListener().OnScrollDown();
                    } else if (dy < 0) {
                        getSectionedViewPager().getListener().OnScrollUp();
                    }
                }
            }

            @Override
            public void onLoadMore() {

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }

            @Override
            public void initContentAdjustment(int recycleHeight) {
                if (getActivity() != null && getSectionedViewPager() != null) {
                    // The placeholder height is the RecyclerView height plus 4×DPI, minus the
                    // chrome heights that getCorrespondingRecycleViewHeight subtracts.
                    viewPlaceholder.setLayoutParams(new ViewGroup.LayoutParams(UIUtils.getDeviceWidth(), getCorrespondingRecycleViewHeight(recycleHeight + (int) (UIUtils.getDeviceDPI() * 4))));
                    adGridAdapter.setRecycleViewHeight(getCorrespondingRecycleViewHeight(recycleHeight));
                    // Data is fetched only while the list is empty, so the first layout triggers
                    // loading and later calls just refresh titles and the footer.
                    if (mAds.size() == 0) {
                        getAds(getActivity());
                    } else {
                        getSectionedViewPager().refreshTabTitles();
                        adGridAdapter.headerFooterViewAdjustment();
                    }
                    // 4dp side margins when there are ads and none when empty; updateAd repeats
                    // this rule.
                    setRecycleViewMargin(mAds.size() > 0 ? (int) UIUtils.dip2px(4) : 0, 0, mAds.size() > 0 ? (int) UIUtils.dip2px(4) : 0, 0);
                }
            }
        }, getString(R.string.mostRecentAd));
    }

    /**
     * Height left for content. For example, 1800 minus 200 for status and toolbar, 150 for the
     * action bar, 120 for tabs and 3×3 at a DPI of 3 gives 1321.
     */
    private int getCorrespondingRecycleViewHeight(int recycleViewHeight) {
        return recycleViewHeight - ((EBayActivity) getActivity()).getStatusAndToolbarHeight() - UIUtils.getActionBarHeight() - getSectionedViewPager().getSlidingTabHeight() - (int) (UIUtils.getDeviceDPI() * 3);
    }

    private void goToDetailPage(int position) {
        Intent detailActivity = new Intent(getActivity(), EBayVIPViewPagerActivity.class);
        // The whole list is handed over before launch so the detail pager can page through every
        // ad from the tapped position.
        EBayAdsDataFlowManager.getInstance().setAds(mAds);
        detailActivity.putExtra("EBAYPOSITION", position);
        detailActivity.putExtra("SOURCEVIEW", "RecentBrowse");
        detailActivity.putExtra("UPDATESCROLLVIEW", updateScrollViewRecentBrowse);

        getActivity().startActivity(detailActivity);
    }

    /**
     * Returns "" for non-job ads. For job ads it searches the lowercased title first and the
     * description only when the title yields "". The pattern finds amounts with a period, such as
     * "$15/hr" or "$12 - $15 per hour".
     */
    private String getJobPrice(EBayAd ad) {

        String price = "";
        if (isJobCategory(ad)) {
            String patternStr = "\\$(\\d+(\\.\\d+)?\\s*?-\\s*?\\$?\\d+(\\.\\d+)?|\\d+(\\.\\d+)?)\\s*?(\\/|per)\\s*?(mth|month|monthly|mnth|hr|hour|hourly|daily|day)";

            String titlePrice = StringUtils.findRegularExpression(ad.getTitle().toLowerCase(), patternStr);
            if (!titlePrice.equals("")) {
                price = titlePrice;
            } else {
                String descriptionPrice = StringUtils.findRegularExpression(ad.getDescription().toLowerCase(), patternStr);
                price = descriptionPrice;
            }

        }
        return price;
    }

    /**
     * False for a null ad or an ad without a category.
     */
    private boolean isJobCategory(EBayAd ad) {
        boolean isJobCategory = false;
        if (ad != null && ad.getCategory() != null)
            isJobCategory = EBayCategoryManager.getInstance().isJobCategory(ad.getCategory().getId());
        return isJobCategory;
    }

    @Subscribe
    public void onBusScrollAdsEvent(BusScrollAdsEvent event) {
        // Scrolls to the position reported by the detail page, offset by the top view's current
        // translation. After 500 ms the top view is translated again from the list's actual scroll
        // offset so the two agree.
        if (adRecycleView != null && event.updateScrollViewMark == updateScrollViewRecentBrowse) {
            adRecycleView.scrollToPositionWithOffset(event.position, getSectionedViewPager().getTopViewTranslationY());
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getSectionedViewPager() != null)
                        getSectionedViewPager().translateTopView(adRecycleView.computeVerticalScrollOffset());
                }
            }, 500);
        }
    }

    @Override
    public void OnRefresh() {

    }

    @Override
    public void OnScrollActionDone() {
    }

    @Override
    protected void initContentAdjustment() {

        // One-shot listener: after layout it applies top padding and scroll position, then removes
        // itself. If the pager is still null, it stays registered and tries again on the next
        // layout.
        adRecycleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getSectionedViewPager() != null) {
                    setTopPadding(getSectionedViewPager().getTopViewHeight());
                    adjustContentPosition(getSectionedViewPager().getTabContentMinHeight(), getSectionedViewPager().getTopViewTranslationY());
                    adRecycleView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Reloads data in the background and resets the adapter footer at once; the grid is refilled
     * when the chained tasks finish.
     */
    public void refreshAll(Activity activity) {
        refreshAdsData(activity);
        refreshAdsView();
    }

    private void refreshAdsData(Activity activity) {
        initData();
        // Emptied before the reload; getAds later replaces the reference with the freshly loaded
        // list.
        mAds.clear();
        getAds(activity);
    }

    private void refreshAdsView() {
        if (getActivity() != null) {
            // Skipped when the fragment is detached from its activity.
            adGridAdapter.resetFooterView();
        }
    }

    @Override
    public void setTopPadding(int topPadding) {
        Log.d("TopPadding", "Bottom View Height " + getSectionedViewPager().getBottomViewHeight());
        if (adRecycleView != null) {
            // Keeps the existing bottom padding and sets left and right padding to 0.
            adRecycleView.setPadding(0, topPadding, 0, adRecycleView.getPaddingBottom());
        }
    }

    /**
     * Linear scan that stops at the first ad with a matching id.
     */
    private boolean checkExistAd(String id) {
        boolean exist = false;
        for (int i = 0; i < mAds.size(); i++) {
            if (mAds.get(i).getId().equals(id)) {
                exist = true;
                break;
            }
        }

        return exist;
    }

    /**
     * Sets the flag on every ad with that id, so duplicates stay consistent.
     */
    private void updateFavouriteAd(final String id, boolean favourite) {
        for (int i = 0; i < mAds.size(); i++) {
            if (mAds.get(i).getId().equals(id)) {
                mAds.get(i).setFavourite(favourite);
            }
        }
    }

    /**
     * A non-null adS found in the list is marked favourite. Otherwise a non-null adSID found in
     * the list is unmarked. When both are given, only the first branch runs. The adapter is
     * notified even when nothing matched.
     */
    public void updateFavouriteAdList(EBayAd adS, String adSID) {
        if (mAds != null && adGridAdapter != null) {
            if (adS != null && checkExistAd(adS.getId())) {
                updateFavouriteAd(adS.getId(), true);
            } else if (adSID != null && checkExistAd(adSID)) {
                updateFavouriteAd(adSID, false);
            }

            adGridAdapter.notifyAdsChanged(false);
        }
    }

    @Override
    public void adjustContentPosition(int minHeight, int translate) {
        // Scrolls only when the list's offset is not the negated translation, or when translation
        // is 0. E.g. translate -200 with offset 200 is skipped, while offset 150 scrolls.
        if (adRecycleView != null && (translate * (-1) != adRecycleView.computeVerticalScrollOffset() || translate == 0)) {
            adRecycleView.scrollToWithOffset(translate);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering pairs with the registration in onCreate, and pending API requests are
        // dropped with the fragment.
        BusManager.getInstance().unregister(this);
        if (recentBrowseAsyncTask != null)
            recentBrowseAsyncTask.cancel(true);
        requestManager.removeAllRequest();
    }

    /**
     * Inserts the ad at the front. The adapter is updated only while the fragment has an activity
     * and a view, and the margins are then set to 4dp because the list now holds at least one ad.
     */
    public void updateAd(EBayAd ad) {
        // add ad at very beginning
        mAds.add(0, ad);
        if (getActivity() != null && getView() != null) {
            adGridAdapter.updateAds(mAds);
            refreshData();
        }
        setRecycleViewMargin(mAds.size() > 0 ? (int) UIUtils.dip2px(4) : 0, 0, mAds.size() > 0 ? (int) UIUtils.dip2px(4) : 0, 0);
    }

}

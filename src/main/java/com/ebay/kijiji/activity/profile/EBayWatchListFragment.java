/*
 * Shows a user's ad watch list as a grid inside one tab of a sectioned view pager. Pages are
 * requested through EBayAdManager using the zero-based index pageNum, and every returned ad is
 * flagged favourite. The page then reaches the adapter on the UI thread, and pageNum moves
 * forward. The tab title shows totalNumber, which the server sets and updateFavouriteAdList
 * adjusts when other screens add or remove watched ads. Scrolling the grid moves the pager's
 * shared top view, and bus events from the detail page scroll the grid back to a position. Bus
 * registration happens in onCreate, and onDestroy undoes it and drops the pending requests.
 */
package com.ebay.kijiji.activity.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.ebay.kijiji.Log;
import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.activity.discover.EBayDiscoverActivity;
import com.ebay.kijiji.activity.vip.EBayVIPViewPagerActivity;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.event.BusScrollAdsEvent;
import com.ebay.kijiji.manager.ad.EBayAdManager;
import com.ebay.kijiji.manager.ad.EBayAdsDataFlowManager;
import com.ebay.kijiji.manager.ad.handler.AdResponseHandler;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.category.EBayCategoryManager;
import com.ebay.kijiji.manager.job.BusManager;
import com.ebay.kijiji.model.EBayPage;
import com.ebay.kijiji.model.ad.EBayAd;
import com.ebay.kijiji.model.network.EBayNetworkCache;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.utils.SpacesItemDecoration;
import com.ebay.kijiji.utils.StringUtils;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.view.EBayPlaceholderView;
import com.ebay.kijiji.view.adapter.EBayAdAdapter;
import com.ebay.kijiji.view.recycleView.EBayRecycleView;
import com.ebay.kijiji.view.sectionedViewPager.SectionedViewPagerContent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class EBayWatchListFragment extends SectionedViewPagerContent {

    private String mUserId;
    /**
     * Holds the ads this fragment knows about. It is handed to the adapter in initRecycleView, and
     * the click callbacks index it by adapter position.
     */
    private ArrayList<EBayAd> mAds;
    public static final String USERID = "USERID";
    public static final String TABPOSITION = "TABPOSITION";
    private EBayRecycleView adRecycleView;
    private EBayAdAdapter adGridAdapter;
    /**
     * Zero-based index of the next page to request. It rises by one after each page that reaches
     * updateViewAfterGotAds and is reset to 0 by refreshData, so a value above 0 means at least
     * one page has arrived.
     */
    private int pageNum;
    private int tabPosition;
    /**
     * Set from the server's total on each page and moved by one in updateFavouriteAdList. It feeds
     * the tab title, and onLoadMore compares it with mAds.size() to decide whether to fetch more.
     */
    private int totalNumber;
    private EBayAPIRequestManager requestManager;
    private SpacesItemDecoration deco;
    private int BOTTOM_PADDING_ADJUST = 0;
    /**
     * This prefix and the next one are joined with an ad id to tag watch-list add and delete
     * requests, for example ADDWATCHLIST_ followed by the id.
     */
    public final String ADDWATCHLIST = "ADDWATCHLIST_";
    public final String DELETEWATCHLIST = "DELETEWATCHLIST_";
    /**
     * Marker sent to the detail page as the UPDATESCROLLVIEW extra. onBusScrollAdsEvent reacts
     * only to events whose updateScrollViewMark equals it.
     */
    private int updateScrollViewWatchList = 8875;

    /**
     * The name is joined with the page number to tag list requests, so page 0 is tagged
     * GETWATCHLIST_P0.
     */
    private enum  RequestTag {
        GETWATCHLIST;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets the @Subscribe method receive events, and onDestroy must unregister
        // it.
        BusManager.getInstance().register(this);
        initData();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recycle_grid_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated. If a page has arrived and the list is still empty, the
        // placeholder shows without spacing; if ads are already held, the 4dp side margins are
        // applied at once.
        if(mAds.size() == 0 && pageNum > 0) {
            adGridAdapter.setEmptyView();
            adRecycleView.removeItemDecoration(deco);
        } else if(mAds.size() > 0) {
            setRecycleViewMargin((int) UIUtils.dip2px(4), 0, (int) UIUtils.dip2px(4), 0);
        }
    }

    /**
     * Starts an asynchronous fetch of page pageNum; the results come back through the handler
     * below.
     */
    private void getAds(final Activity activity) {

        // The loading footer is shown only for later pages; the first page relies on the
        // placeholder instead.
        if(pageNum > 0) {
            adGridAdapter.enableFooterView(true);
        }

        EBayAdManager.getInstance().getAdsWatchList(
                new AdResponseHandler<EBayPage<EBayAd>>() {

                    @Override
                    public void onSuccess(EBayPage<EBayAd> response) {

                        // Every ad in the watch list is by definition watched, so each one is
                        // marked favourite before display.
                        ArrayList<EBayAd> ads = response.getList();
                        totalNumber = response.getTotalNumber();
                        for(int i = 0; i < ads.size(); i++) {
                            ads.get(i).setFavourite(true);
                        }
                        // The response may not arrive on the UI thread; updateViewAfterGotAds
                        // posts its view work there itself.
                        updateViewAfterGotAds(activity, ads);

                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    GA.trackScreenView("MyAdsWatchList", getActivity());
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(EBayResponseException e) {
                        // On failure only the footer is hidden. pageNum is unchanged, so the next
                        // load asks for the same page again.
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (adGridAdapter != null) adGridAdapter.enableFooterView(false);
                                }
                            });
                        }
                    }
                }, mUserId, pageNum, EBayAdManager.getInstance().getDefaultPageSize(), new EBayNetworkCache(false,0),
                requestManager, RequestTag.GETWATCHLIST.toString() + "_P" + pageNum);
    }

    /**
     * Has no effect unless the recycler view sits in a RelativeLayout.
     */
    private void setRecycleViewMargin(int left, int top, int right, int bottom) {
        if(adRecycleView != null && adRecycleView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) adRecycleView.getLayoutParams()).setMargins(left, top, right, bottom);
        }
    }

    /**
     * With a null activity nothing runs, so the page is dropped and pageNum is not advanced.
     */
    private void updateViewAfterGotAds(Activity activity, final ArrayList<EBayAd> ads) {
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    setRecycleViewMargin((int) UIUtils.dip2px(4), 0, (int) UIUtils.dip2px(4), 0);

                    if(adRecycleView != null) {
                        // Removing before adding keeps the decoration from being attached twice;
                        // an empty page leaves it off, so the placeholder shows without spacing.
                        adRecycleView.removeItemDecoration(deco);
                        if(ads != null && ads.size() > 0) {
                            adRecycleView.addItemDecoration(deco);
                        }
                    }

                    if(adGridAdapter != null) {

                        adGridAdapter.setAds(ads);
                        adGridAdapter.enableFooterView(false);

                        pageNum ++;
                    } else {
                        // If the adapter does not exist yet, the page is stored so initRecycleView
                        // builds the adapter from it.
                        mAds = ads;
                        pageNum ++;
                    }

                    setTabTitle();
                }

            });
        }
    }

    private void setTabTitle() {
        // Gives the Watchlist string followed by the count, e.g. " (12)" when totalNumber is 12;
        // while mAds is null it is always " (0)".
        String tabTitle = (mAds != null ? EBayApplication.context.getResources().getString(R.string.Watchlist) + " (" + totalNumber + ")"
                : EBayApplication.context.getResources().getString(R.string.Watchlist) + " (0)" );

        getSectionedViewPager().setTabTitle(tabPosition, tabTitle);
    }

    public String getTabTitle() {
        return (mAds != null ? EBayApplication.context.getResources().getString(R.string.Watchlist) + " (" + totalNumber + ")"
                : EBayApplication.context.getResources().getString(R.string.Watchlist) + " (0)" );
    }

    private void initData() {

        // Requests are made through this manager so onDestroy can drop them all together.
        requestManager = new EBayAPIRequestManager(getActivity());

        // An existing list is kept, so calling this again from refreshInit does not discard held
        // ads.
        if(mAds == null) {
            mAds = new ArrayList<EBayAd>();
        }
    }

    private void initView() {
        // Arguments come first so mUserId and tabPosition are set before the list is built.
        // Content adjustment comes last because it attaches a listener to adRecycleView.
        initArguments();
        initRecycleView();
        initContentAdjustment();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    private void initArguments() {
        // Without arguments, mUserId stays null and tabPosition stays 0. With arguments but no tab
        // key, tabPosition becomes -1.
        if (getArguments() != null) {
            mUserId = getArguments().getString(USERID);
            tabPosition = getArguments().getInt(TABPOSITION, -1);
        }
    }

    private EBayPlaceholderView initPlaceHolder() {

        EBayPlaceholderView placeholderView = new EBayPlaceholderView(getActivity());
        placeholderView.setPlaceholderImage(R.drawable.zero_watchlist);
        placeholderView.setPlaceholderDescription(getString(R.string.ZeroWatchListDescription));
        placeholderView.setPlaceholderButtonTitle(getString(R.string.ZeroWatchListButton));
        // The placeholder button opens the discover screen.
        placeholderView.setPlaceholderButtonAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent discoverIntent = new Intent(getContext(), EBayDiscoverActivity.class);
                startActivity(discoverIntent);
            }
        });

        return placeholderView;
    }

    private void initRecycleView() {
        final EBayPlaceholderView placeholderView = initPlaceHolder();
        adRecycleView = (EBayRecycleView) getView().findViewById(R.id.resultRecycleView);

        // On the first call the decoration is created and attached. Later calls, for example from
        // refreshView, detach it and re-attach it only when ads exist.
        if(deco == null) {
            deco = new SpacesItemDecoration(2,(int) UIUtils.dip2px(3),0);
            adRecycleView.addItemDecoration(deco);

        } else {
            adRecycleView.removeItemDecoration(deco);

            if(mAds != null && mAds.size() > 0) {
                adRecycleView.addItemDecoration(deco);
            }

        }

        // The adapter is built on mAds and receives the placeholder, so an empty list can show the
        // zero-watchlist view.
        adGridAdapter = new EBayAdAdapter("", getContext(), mAds, R.layout.viewholder_ebayad_grid, true, false, placeholderView, null,
                EBayAdAdapter.RecycleType.GridView, adRecycleView.getCustomLayoutManager(adRecycleView.getViewType().toString()),
                new EBayAdAdapter.EBayAdAdapterViewListener() {
                    @Override
                    public void onItemClicked(int position, View view) {
                        //give it to VIPViewPager page

                        goToDetailPage(position);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                GA.trackEvent("MyAdsWatchList", "AdClick", getActivity());
                            }
                        });
                    }

                    @Override
                    public void onUserImageClicked(int position) {
                        // Reads mAds by adapter position, so the position must be within the
                        // current list.
                        final String userId = mAds.get(position).getUserId();

                        Intent intent = new Intent(getActivity(), ProfileActivity.class);
                        intent.putExtra("USER_ID", userId);
                        getActivity().startActivity(intent);

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                GA.trackEvent("MyAdsWatchList", "AdUserClick", "UserId=" + userId, getActivity());
                            }
                        });
                    }

                    @Override
                    public void onRightBottomIconClicked(final int position, boolean isSelected) {
                        EBayAd ad = mAds.get(position);
                        // The request follows the ad's favourite flag at click time: if set, an
                        // add request is sent; if cleared, a delete request is sent, tagged with
                        // the matching prefix plus the id.
                        if(ad.getFavourite()) {
                            EBayAdManager.getInstance().addWatchListAdsById(ad.getId(), requestManager, ADDWATCHLIST + mAds.get(position).getId());

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    GA.trackEvent("MyAdsWatchList", "WatchlistAdd", getActivity());
                                }
                            });
                        } else {

                            EBayAdManager.getInstance().deleteWatchListAdsById(ad.getId(), requestManager, DELETEWATCHLIST + mAds.get(position).getId());

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    GA.trackEvent("MyAdsWatchList", "WatchlistRemove", getActivity());
                                }
                            });
                        }

                    }

                    @Override
                    public void onCenterBottomIconClicked(int position) {

                    }

                    @Override
                    public void onLeftBottomIconClicked(int position) {

                    }
                });

        // Margins stay at zero until data arrives. The top padding equals the activity's status
        // and toolbar height.
        setRecycleViewMargin(0, 0, 0, 0);
        adRecycleView.addRecycleViewPadding(0,((EBayActivity)getActivity()).getStatusAndToolbarHeight(), 0, 0);
        adRecycleView.initRecycleViewSetting(adGridAdapter, new EBayRecycleView.EBayRecycleViewListener() {
            @Override
            public void onScrolled(RecyclerView rec, int dx, int dy) {

                if(getSectionedViewPager() != null) {

                    // The shared top view follows the scroll offset only when this tab is the
                    // current one, so scrolling a hidden tab cannot move the header.
                    int offset = adRecycleView.computeVerticalScrollOffset();
                    if (getSectionedViewPager().getCurrentTab() == tabPosition) {
                        getSectionedViewPager().translateTopView(offset);
                    }

                    // A zero dy fires neither callback.
                    if(dy > 0) {
                        getSectionedViewPager().getListener().OnScrollDown();
                    } else if(dy < 0) {
                        getSectionedViewPager().getListener().OnScrollUp();
                    }

                }

            }

            @Override
            public void onScrollStateChanged(final RecyclerView v, int newState) {


            }

            @Override
            public void initContentAdjustment(int totalHeight) {
                if(getActivity() != null && getSectionedViewPager() != null) {
                    // The placeholder is 4×DPI taller than the height the adapter receives. Both
                    // values are reduced by getCorrespondingRecycleViewHeight.
                    placeholderView.setLayoutParams(new ViewGroup.LayoutParams(UIUtils.getDeviceWidth()
                            , getCorrespondingRecycleViewHeight(totalHeight + ((int) (4 * UIUtils.getDeviceDPI())))));
                    adGridAdapter.setRecycleViewHeight(getCorrespondingRecycleViewHeight(totalHeight));
                }
            }

            @Override
            public void onLoadMore() {

                // Does nothing while the list is empty. With 40 of 55 loaded it fetches the next
                // page; with 55 of 55 it only adjusts the header and footer.
                if (mAds.size() > 0) {

                    if (mAds.size() < totalNumber) {
                        getAds(getActivity());
                        adGridAdapter.enableFooterView(true);

                    } else {
                        adGridAdapter.headerFooterViewAdjustment();
                    }
                }

            }
        }, getString(R.string.mostRecentAd));

    }

    /**
     * Called with either an ad to add or an id to remove. When another tab is showing, the list is
     * edited directly: an added ad goes to the top, and a removed ad is deleted. When this tab is
     * showing, a removed ad is only unflagged and stays in the grid, while totalNumber still
     * moves. In that case the count also rises when an added ad is already listed and only has its
     * flag set again.
     */
    public void updateFavouriteAdList(EBayAd ad, String removeAdId) {

        if(getSectionedViewPager().getCurrentTab() != tabPosition) {
            if (ad != null && !checkExistAd(ad.getId())) {
                ad.setFavourite(true);
                totalNumber++;
                mAds.add(0, ad);
            } else if (removeAdId != null && checkExistAd(removeAdId)) {
                totalNumber--;
                removeAdByAdID(removeAdId);
            }

            // An emptied list switches to the placeholder and drops the spacing. The list is then
            // scrolled to match the header's current translation.
            if (mAds.size() == 0) {
                adGridAdapter.setEmptyView();
                adRecycleView.removeItemDecoration(deco);
                adRecycleView.scrollToWithOffset(getSectionedViewPager().getTopViewTranslationY());

            } else if (adGridAdapter.hasDummyFooter()) {
                adGridAdapter.enableFooterView(true);
                adRecycleView.scrollToWithOffset(getSectionedViewPager().getTopViewTranslationY());
            } else {
                adGridAdapter.enableFooterView(false);
            }

            // The adapter is notified whichever branch ran above.
            adGridAdapter.notifyAdsChanged(false);

        } else {
            if(ad != null) {
                totalNumber++;
                if(!checkExistAd(ad.getId())){
                    ad.setFavourite(true);
                    mAds.add(0, ad);
                    adGridAdapter.notifyAdsChanged(false);
                } else {
                    updateFavouriteAd(ad.getId(), true);
                }

            } else if(removeAdId != null && checkExistAd(removeAdId)) {
                totalNumber --;
                if(checkExistAd(removeAdId)) {
                    updateFavouriteAd(removeAdId, false);

                }
            }

        }

    }

    private void updateFavouriteAd(String adId, boolean isFavourite) {
        // Every entry with the id is updated because the loop does not stop at the first match.
        // The adapter is then notified.
        for(int i = 0; i < mAds.size(); i++) {
            if(mAds.get(i).getId().equals(adId)) {
                mAds.get(i).setFavourite(isFavourite);
            }
        }

        adGridAdapter.notifyAdsChanged(false);
    }

    private boolean checkExistAd(String adId) {
        boolean isExist = false;
        // Linear scan that stops at the first matching id.
        for(int i = 0; i < mAds.size(); i++) {
            if(mAds.get(i).getId().equals(adId)) {
                isExist = true;
                break;
            }
        }

        return isExist;
    }

    private void removeAdByAdID(String adId) {
        // Removes only the first entry with the id.
        for(int i = 0; i < mAds.size(); i++) {
            if(mAds.get(i).getId().equals(adId)) {
                mAds.remove(i);
                break;
            }
        }
    }

    /**
     * Subtracts the screen chrome from totalHeight. For example, 1920 − 200 status/toolbar − 168
     * action bar − 144 tabs − 9 (DPI 3) gives 1399.
     */
    private int getCorrespondingRecycleViewHeight(int totalHeight) {
        return totalHeight - ((EBayActivity)getActivity()).getStatusAndToolbarHeight()
                - UIUtils.getActionBarHeight() - getSectionedViewPager().getSlidingTabHeight()
                - (int)(3 * UIUtils.getDeviceDPI());
    }

    private void goToDetailPage(int position) {
        Intent intent = new Intent(getActivity(), EBayVIPViewPagerActivity.class);
        // The whole list goes through the shared data-flow manager rather than the intent, and the
        // intent carries only the position.
        EBayAdsDataFlowManager.getInstance().setAds(mAds);
        intent.putExtra("EBAYPOSITION", position);
        // Matches the marker that onBusScrollAdsEvent checks.
        intent.putExtra("UPDATESCROLLVIEW", updateScrollViewWatchList);
        intent.putExtra("SOURCEVIEW", "WatchList");
        getActivity().startActivity(intent);
    }

    // Looks for a pay rate such as "$15/hr" in the title first, then in the description
    private String getJobPrice(EBayAd ad){
        // For a non-job ad the result is the empty string and no pattern search is made.
        if (isJobCategory(ad)) {
            // The text is lowercased, so "$12 - $15 Per Hour" matches as a range followed by "per
            // hour". An empty result from the title falls back to the description.
            String price = StringUtils.findRegularExpression(ad.getTitle().toLowerCase(),
                    "\\$(\\d+(\\.\\d+)?\\s*?-\\s*?\\$?\\d+(\\.\\d+)?|\\d+(\\.\\d+)?)\\s*?(\\/|per)\\s*?(mth|month|monthly|mnth|hr|hour|hourly|daily|day)");
            if (price.equals("")) {
                price = StringUtils.findRegularExpression(ad.getDescription().toLowerCase(),
                        "\\$(\\d+(\\.\\d+)?\\s*?-\\s*?\\$?\\d+(\\.\\d+)?|\\d+(\\.\\d+)?)\\s*?(\\/|per)\\s*?(mth|month|monthly|mnth|hr|hour|hourly|daily|day)");
            }
            return price;
        }
        return "";
    }

    private boolean isJobCategory(EBayAd ad){
        // A null ad or an ad without a category counts as not a job.
        if (ad == null || ad.getCategory() == null){
            return false;
        }
        return EBayCategoryManager.getInstance().isJobCategory(ad.getCategory().getId());
    }

    @Subscribe
    public void onBusScrollAdsEvent(BusScrollAdsEvent event) {
        // Ignores events with other markers and any event arriving before the list view exists.
        if(adRecycleView != null && event.updateScrollViewMark == updateScrollViewWatchList) {
            adRecycleView.scrollToPositionWithOffset(event.position, getSectionedViewPager().getTopViewTranslationY());
            // After 500 ms the header is re-synced to whatever scroll offset the jump produced.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getSectionedViewPager() != null) {
                        getSectionedViewPager().translateTopView(adRecycleView.computeVerticalScrollOffset());

                    }
                }
            }, 500);

        }
    }

    @Override
    protected void initContentAdjustment() {
        // One-shot listener that waits for the first layout pass to apply header padding and
        // position.
        adRecycleView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        if (getSectionedViewPager() != null) {
                            setTopPadding(getSectionedViewPager().getTopViewHeight());
                            adjustContentPosition(getSectionedViewPager().getTabContentMinHeight()
                            ,getSectionedViewPager().getTopViewTranslationY());
                            // The listener is removed only once the pager is available, so it
                            // keeps firing on every layout until then.
                            adRecycleView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        }
                    }
                });

    }

    @Override
    public void OnRefresh() {

    }


    /**
     * Reloads from page 0 and then rebuilds the views. The order matters because refreshData may
     * be the step that creates mAds.
     */
    public void refreshAll(Activity activity) {

        refreshData(activity);
        refreshView();
    }

    private void refreshInit() {

        // Only a fragment with no list yet gets its data and arguments initialised here.
        if(mAds == null) {
            initData();
            initArguments();
        }


    }

    private void refreshData(Activity activity) {

        refreshInit();

        // Held ads are cleared and the page index is reset before asking for the first page again.
        mAds.clear();

        pageNum = 0;
        getAds(activity);


    }

    private void refreshView() {

        // Views are rebuilt only while the fragment is attached.
        if(getActivity() != null) {
            initView();
            adGridAdapter.resetFooterView();
        }
    }

    @Override
    public void OnScrollActionDone() {

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void setTopPadding(int px) {
        Log.d("TopPadding", "Bottom View Height " +getSectionedViewPager().getBottomViewHeight());
        if(adRecycleView != null) {
            // Only the top padding changes; the current bottom padding is kept.
            adRecycleView.setPadding(0, px, 0, adRecycleView.getPaddingBottom());
        }
    }

    @Override
    public void adjustContentPosition(int keepSpace, int translation) {

        // Scrolls only when the offset differs from the negated header translation. For example, a
        // translation of −120 with an offset of 120 does nothing.
        if(adRecycleView != null && translation*(-1) != adRecycleView.computeVerticalScrollOffset()) {
            adRecycleView.scrollToWithOffset(translation);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering and dropping the requests made through requestManager stop any later
        // events or responses from reaching this fragment.
        BusManager.getInstance().unregister(this);
        requestManager.removeAllRequest();
    }
}

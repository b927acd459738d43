/*
 * Shows one page-by-page list of ad search results in a recycler view, marks ads that are on the
 * watch list, and moves the toolbar or the pager's top view as the list scrolls. onCreate
 * registers on the bus and reads the argument bundle. onActivityCreated then resets the state,
 * builds the adapter over mAds, asks EBayAdManager for page 0 and loads the watch-list IDs in the
 * background. Each successful page passes through updateViewAfterGotAds on the UI thread, which
 * marks favourites, hands the page to the adapter, posts a BusUpdateAdsEvent and advances pageNum.
 * Scrolling to the end calls onLoadMore, which asks for the next page the same way. Bus events and
 * refreshAll change the same mAds, pageNum and requestManager state.
 */
package com.ebay.kijiji.activity.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ebay.kijiji.Log;
import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.activity.discover.EBayDiscoverActivity;
import com.ebay.kijiji.activity.profile.ProfileActivity;
import com.ebay.kijiji.activity.vip.EBayVIPViewPagerActivity;
import com.ebay.kijiji.activity.vip.EBayViewItemPageActivity;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.event.BusLoginEvent;
import com.ebay.kijiji.event.BusScrollAdsEvent;
import com.ebay.kijiji.event.BusUpdateAdsEvent;
import com.ebay.kijiji.event.BusUpdateRefreshEvent;
import com.ebay.kijiji.event.BusUpdateWatchListAdEvent;
import com.ebay.kijiji.manager.ad.EBayAdManager;
import com.ebay.kijiji.manager.ad.EBayAdsDataFlowManager;
import com.ebay.kijiji.manager.ad.handler.AdResponseHandler;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.category.EBayCategoryManager;
import com.ebay.kijiji.manager.job.BusManager;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.model.EBayPage;
import com.ebay.kijiji.model.ad.EBayAd;
import com.ebay.kijiji.model.category.EBayCategory;
import com.ebay.kijiji.model.network.EBayNetworkCache;
import com.ebay.kijiji.model.search.EBaySearchQuery;
import com.ebay.kijiji.network.error.EBayAPIResponseError;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.utils.CriteoHelper;
import com.ebay.kijiji.utils.FunctionUtils;
import com.ebay.kijiji.utils.MemoryUtils;
import com.ebay.kijiji.utils.QuickApplyUtil;
import com.ebay.kijiji.utils.SocialUtils;
import com.ebay.kijiji.utils.SpacesItemDecoration;
import com.ebay.kijiji.utils.StringUtils;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.view.EBayPlaceholderView;
import com.ebay.kijiji.view.adapter.EBayAdAdapter;
import com.ebay.kijiji.view.recycleView.EBayRecycleView;
import com.ebay.kijiji.view.sectionedViewPager.SectionedViewPagerContent;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class EBayAdsResultFragment extends SectionedViewPagerContent {
    /**
     * Looked up once in initRecycleView and kept, so a refresh reuses the same view and its item
     * decoration.
     */
    private EBayRecycleView adRecycleView;
    /**
     * List the adapter is built on; the click callbacks index it by adapter position, and it is
     * handed to the item pager when an ad is opened.
     */
    private ArrayList<EBayAd> mAds;
    /**
     * Watch-list ad IDs. It starts empty in initData and is replaced when the background task
     * finishes, so pages that arrive before then are marked with no favourites.
     */
    private ArrayList<String> favouriteAdsID;
    /**
     * Only the latest task is kept; onDestroy cancels it.
     */
    private AsyncTask<Void, Void, ArrayList<String>> watchListIDAsyncTask;
    private EBayAdAdapter adGridAdapter;
    private EBayAPIRequestManager requestManager;
    /**
     * Zero-based index of the next page to request. It goes up only after a page has been shown,
     * so a failed request leaves it unchanged, and pageNum == 0 gates first-page-only work.
     */
    private int pageNum;
    private ToolbarStyle style;
    private boolean showResultNumber, isJobCateogry;
    /**
     * Set by initArguments, defaulting to SINGLE. It decides what OnRefresh does and sets one flag
     * passed to search.
     */
    private PageType pageType;
    /**
     * When true, a category header row is shown above the results, which adds extra top padding
     * and extra toolbar travel.
     */
    private boolean showCategoryItem, showTopic;
    /**
     * Total reported by the server with the last page. onLoadMore stops requesting once mAds has
     * this many ads.
     */
    private int totalNum;

    /**
     * Prefixes for request tags given to requestManager.
     */
    private enum RequestTag {
        GETAD,
        GETWATCHLIST,
    }

    /**
     * Prefixed to an ad ID to tag that ad's watch-list add or delete request.
     */
    public final String ADDWATCHLIST = "ADDWATCHLIST_";
    public final String DELETEWATCHLIST = "DELETEWATCHLIST_";
    /**
     * Used as an argument key and as an intent extra. The int it carries tags this fragment, so
     * scroll events from other lists are ignored.
     */
    public final String UPDATESCROLLVIEW = "UPDATESCROLLVIEW";

    /**
     * Argument keys that initArguments reads from the fragment's bundle.
     */
    public static final String QUERY = "QUERY";
    public static final String SCREENTYPE = "SCREENTYPE";
    public static final String TYPE = "TYPE";
    public static final String SHOWRESULTNUMBER = "SHOWRESULTNUMBER";
    public static final String SHOWTOPIC = "SHOWTOPIC";
    public static final String PAGEPOSITION = "PAGEPOSITION";
    public static final String PAGETYPE = "PAGETYPE";
    public static final String SHOWCATEGORYITEM = "SHOWCATEGORYITEM";

    private EBaySearchQuery mQuery = new EBaySearchQuery();
    /**
     * Total vertical scroll, clamped in onScrolled and used to move the toolbar or the pager's top
     * view.
     */
    private int mTranslateY = 0;
    private int mCatTranslateY1;
    private int mCatTranslateY2;

    /**
     * Tab index this fragment fills in the sectioned pager. Only the tab that is currently shown
     * moves the shared top view.
     */
    private int viewPagePosition = -1;
    private String mScreenName;

    private int updateScrollViewMark;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole life of the fragment until onDestroy, so the subscribers also
        // get events while the fragment is not in front.
        BusManager.getInstance().register(this);
        // Needs an argument bundle; getArguments() is dereferenced without a check.
        initArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout must contain adResultRecycleView, which initRecycleView looks up.
        View view = inflater.inflate(R.layout.fragment_search_result, container, false);
        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: initData creates mAds and requestManager, initRecycleView builds the
        // adapter over them, and search's callbacks use both.
        initData();
        initView();
        search();
        // The watch-list IDs load in parallel with the first page. If the IDs come first,
        // updateViewAfterGotAds applies them. If the ads come first, refreshFavView re-marks them.
        getFavouriteAdsInBg();
        popJobsPromotion();
    }

    private void getFavouriteAdsInBg() {
        // doInBackground runs off the main thread; onPostExecute runs on the main thread.
        watchListIDAsyncTask = new AsyncTask<Void, Void, ArrayList<String>>() {
            @Override
            protected ArrayList<String> doInBackground(Void... voids) {
                return EBayAdManager.getInstance().getAllWatchListAdsID();
            }

            @Override
            protected void onPostExecute(ArrayList<String> watchlistIDs) {
                // Replacing the reference means every page that arrives later is also marked
                // against these IDs.
                favouriteAdsID = watchlistIDs;
                refreshFavView();
            }
        };
        watchListIDAsyncTask.execute();
    }

    /**
     * Re-marks ads only when some are loaded. It only ever sets ads to favourite, never clears
     * them.
     */
    private void refreshFavView() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAds != null && mAds.size() > 0) {
                        setFavouriteAdsFromIDs(mAds);
                        adGridAdapter.notifyAdsChanged(false);
                    }
                }
            });
        }

    }

    // Prompts for the jobs app at most once a day when browsing a job category
    private void popJobsPromotion() {
        // Runs 2000 ms after start-up. A negative stored time is treated as never shown.
        // 24*3600*1000 = 86,400,000 ms, so if the prompt was last shown at time t, it can show
        // again from t + 86,400,001.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                long currentTime = Calendar.getInstance().getTimeInMillis();
                if (getActivity() instanceof EBaySearchResultActivity && isJobCategory() && (MemoryUtils.getLongData("KEY_POPUP_JOBSAPP") < 0
                        || currentTime - MemoryUtils.getLongData("KEY_POPUP_JOBSAPP") > 24 * 3600 * 1000)) {
                    // The time is saved only when the dialog is shown, so having the app installed
                    // never starts the daily wait.
                    if (!FunctionUtils.checkInstalledApp("com.gumtreejobs.sg")) {
                        ((EBaySearchResultActivity) getActivity()).popUpDialog();
                        MemoryUtils.saveData("KEY_POPUP_JOBSAPP", currentTime);
                    }
                }

            }
        }, 2000);
    }

    /**
     * Requests page pageNum at the manager's default page size. Each tag joins GETAD, a random int
     * and the page number so that separate requests get separate tags. On the search activity the
     * category header is hidden until a result shows there are ads.
     */
    private void search() {

        final Activity activity = getActivity();
        if (activity != null && getActivity() instanceof EBaySearchResultActivity) {
            ((EBaySearchResultActivity) activity).setCatLtyVisibility(View.GONE);
        }

        EBayAdManager.getInstance().search(new AdResponseHandler<EBayPage<EBayAd>>() {
                                               @Override
                                               public void onSuccess(EBayPage<EBayAd> response) {
                                                   // Set before the view update so that the header text
                                                   // and the load-more limit use the new total.
                                                   totalNum = response.getTotalNumber();
                                                   updateViewAfterGotAds(activity, response);
                                                   GA.trackScreenView(mScreenName,
                                                           getActivity());

                                                   try {
                                                       ArrayList<EBayAd> ads = response.getList();
                                                       // For the first page only, the IDs of up to three
                                                       // leading ads are tracked. allJobsAds stays true
                                                       // only if each of them is a job ad, so an empty page
                                                       // gives an empty list and true.
                                                       if (pageNum == 0 && ads != null) {
                                                           List<String> adIDs= new ArrayList<>();
                                                           boolean allJobsAds=true;
                                                           for (int i = 0; i < ads.size() && i<3;i++) {
                                                               adIDs.add(ads.get(i).getId());
                                                               if (!ads.get(i).isJobAd()) {
                                                                   allJobsAds=false;
                                                               }
                                                           }
                                                           // Passes the profile ID when logged in, otherwise
                                                           // null. Any exception in this block is swallowed, so
                                                           // tracking cannot stop the page from showing.
                                                           CriteoHelper.trackViewListing(adIDs,
                                                                   (EBayProfileManager.getInstance().isLogged())? EBayProfileManager.getInstance().getLoggedProfile().getId():null,
                                                                           allJobsAds);
                                                       }

                                                   } catch (Exception e) {

                                                   }


                                               }

                                               @Override
                                               public void onFailure(EBayResponseException error) {
                                                   // Failures are dropped when the fragment is detached
                                                   // or the error is null.
                                                   if (getActivity() != null && error != null)
                                                       retrySetting(error);
                                               }
                                           },
                mQuery, pageNum, EBayAdManager.getInstance().getDefaultPageSize(), pageType==null || !pageType.equals(PageType.SINGLE),
                new EBayNetworkCache(true, 300), requestManager,
                RequestTag.GETAD.toString() + new Random().nextInt() + pageNum);
    }

    /**
     * Acts only when the first error is a connection timeout or no network. It stops the loading
     * state and shows an indefinite Snackbar whose Retry reloads from page 0 through refreshAll.
     * Other errors leave the adapter as it is.
     */
    private void retrySetting(final EBayResponseException error) {
        if (getActivity() != null)
            if (error.getResponseErrorList() != null && error.getResponseErrorList().size() > 0 && (error.getResponseErrorList().get(0).getErrorCode().equals(EBayAPIResponseError.Type.ConnectionTimeout) || error.getResponseErrorList().get(0).getErrorCode().equals(EBayAPIResponseError.Type.NoNetworkConnection))) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adGridAdapter.setLoading(false);
                        adGridAdapter.notifyAdsChanged(false);
                        if (getActivity() != null) {
                            Snackbar.make(getActivity().findViewById(android.R.id.content), error.getResponseErrorList().get(0).getErrorTitle(), Snackbar.LENGTH_INDEFINITE)
                                    .setAction("Retry", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (getActivity() != null)
                                                refreshAll();
                                        }
                                    })
                                    .show();
                        }
                    }
                });
            }
    }

    /**
     * Applied only when the recycler sits in a RelativeLayout; otherwise nothing changes.
     */
    private void setRecycleViewMargin(int left, int top, int right, int bottom) {
        if (adRecycleView != null && adRecycleView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) adRecycleView.getLayoutParams()).setMargins(left, top, right, bottom);
        }
    }

    /**
     * All view changes are posted to the UI thread, because the callback thread is not known here.
     */
    public void updateViewAfterGotAds(final Activity activity, final EBayPage<EBayAd> result) {
        final ArrayList<EBayAd> ads = result.getList();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adRecycleView != null && pageNum == 0 && showCategoryItem) {
                        // Top padding depends on the header's row count from getColumnNumber: more
                        // than one row gives 20dp + width/4 + 35dp, one row gives 35dp + width/4,
                        // and none gives 22dp. For example, 6 subcategories make 2 rows, so the
                        // padding is 55dp + width/4.
                        adRecycleView.addRecycleViewPadding(0, getColumnNumber() > 0 ? (getColumnNumber() > 1 ? ((int) UIUtils.dip2px(20) + UIUtils.getDeviceWidth() / 4) + (int) UIUtils.dip2px(35) : (int) UIUtils.dip2px(35) + UIUtils.getDeviceWidth() / 4) : (int) UIUtils.dip2px(22), 0, 0);
                        adRecycleView.scrollToPosition(0);
                    }
                    if (!isJobCategory()) {
                        setRecycleViewMargin(0, 0, 0, 0);
                    }

                    if (showCategoryItem) {
                        // Adds " in <category>" only when the first category ID resolves to a
                        // category.
                        String catString = (mQuery.getCategoryIdList() != null && mQuery.getCategoryIdList().size() > 0) && EBayCategoryManager.getInstance().getCategoryById(mQuery.getCategoryIdList().get(0)) != null ? " in " + EBayCategoryManager.getInstance().getCategoryById(mQuery.getCategoryIdList().get(0)).getLocalizedName() : "";
                        // For example, totalNum 12345 with keyword bike gives "12,345 <string> for
                        // "bike"" plus the category part. An empty or null keyword leaves out the
                        // "for" part.
                        String totalNumber = totalNumFilter() + " " + activity.getString(R.string.TotalAdNumberResultWithCat) + (mQuery.getKeyword() != null && !mQuery.getKeyword().equals("") ? " for \"" + mQuery.getKeyword() + "\"" : "") + catString;
                        if (activity instanceof EBaySearchResultActivity) {
                            // With zero results the header stays hidden from search, and the
                            // padding falls back to the toolbar-based value used in
                            // initRecycleView.
                            if (totalNum > 0) {
                                ((EBaySearchResultActivity) activity).setTotalAdNumberFromCatItem(totalNumber);
                                ((EBaySearchResultActivity) activity).setCatLtyVisibility(View.VISIBLE);
                            } else {
                                if(style!=null) {
                                    adRecycleView.resetRecycleViewPadding();
                                    adRecycleView.addRecycleViewPadding(0, ((EBayActivity) activity).getStatusAndToolbarHeight() + (style.equals(ToolbarStyle.TRANSLATEOFFSET) ? (int) (UIUtils.getDeviceDPI() * 50) : 0), 0, 0);
                                }
                            }
                        }
                    }

                    // Favourites are marked before the adapter receives the page, so the page
                    // appears already marked.
                    setFavouriteAdsFromIDs(ads);
                    adGridAdapter.enableFooterView(false);
                    adGridAdapter.setAds(ads);
                    // No ads at all show the placeholder built in initRecycleView.
                    if (mAds.isEmpty()) {
                        adGridAdapter.setEmptyView();
                    }
                    // Carries this page's ads and this fragment's mark to other subscribers.
                    BusManager.getInstance().post(new BusUpdateAdsEvent(ads, updateScrollViewMark));
                    pageNum++;
                }
            });
        }

    }

    /**
     * Puts one separator before the last three digits and zero-pads that group. For example, 1005
     * gives "1,005" and 12345 gives "12,345". Only the last group is split, so 1234567 gives
     * "1234,567". Values of 999 or less are unchanged.
     */
    private String totalNumFilter() {
        return totalNum > 999 ? (totalNum / 1000) + "," + (totalNum % 1000 < 10 ? "00" : totalNum % 1000 < 100 ? "0" : "") + totalNum % 1000 : totalNum + "";
    }


    /**
     * Compares every ad with every ID and only sets the flag to true. Duplicate IDs do no harm.
     */
    private void setFavouriteAdsFromIDs(ArrayList<EBayAd> ads) {
        for (int i = 0; i < ads.size(); i++) {
            for (int k = 0; k < favouriteAdsID.size(); k++) {
                if (favouriteAdsID.get(k).equals(ads.get(i).getId()))
                    ads.get(i).setFavourite(true);
            }
        }
    }

    /**
     * Rows of four: ceil(children / 4). For example, 9 children give 2 + 1 = 3. It returns 0 with
     * no category, an unknown category or no child list.
     */
    private int getColumnNumber() {
        if (mQuery != null && mQuery.getCategoryIdList() != null && mQuery.getCategoryIdList().size() > 0) {
            EBayCategory cat = EBayCategoryManager.getInstance().getCategoryById(mQuery.getCategoryIdList().get(0));
            if (cat != null) {
                List<EBayCategory> child = cat.getChildren();
                if (child != null) {
                    return child.size() / 4 + (child.size() % 4 != 0 ? 1 : 0);
                }
            }
        }
        return 0;
    }

    /**
     * Returns 0 before the view exists.
     */
    public int getScrollPosition() {
        if (adRecycleView != null)
            return adRecycleView.computeVerticalScrollOffset();
        else
            return 0;
    }

    private void initView() {
        initRecycleView();
    }

    /**
     * Also used by refreshAll. It resets paging to page 0, creates a new request manager and
     * replaces both lists, so anything still holding the old mAds keeps the old list.
     */
    private void initData() {
        pageNum = 0;
        requestManager = new EBayAPIRequestManager(getActivity());
        mAds = new ArrayList<>();
        favouriteAdsID = new ArrayList<>();
        isJobCateogry = isJobCategory();
    }

    public static enum ToolbarStyle {
        TRANSLUCENT,
        TRANSLATEOFFSET,
    }

    public static enum PageType {
        SINGLE,
        MUITIPLE,
    }

    /**
     * Defaults: any TYPE other than TRANSLUCENT becomes TRANSLATEOFFSET, PAGEPOSITION is 0,
     * SHOWTOPIC is true, PAGETYPE is SINGLE and SHOWCATEGORYITEM is false.
     */
    private void initArguments() {
        mQuery = (EBaySearchQuery) getArguments().getSerializable(QUERY);
        updateScrollViewMark = getArguments().getInt(UPDATESCROLLVIEW);
        mScreenName = getArguments().getString(SCREENTYPE);
        if (getArguments().getSerializable(TYPE) != null && getArguments().getSerializable(TYPE).equals(ToolbarStyle.TRANSLUCENT)) {
            style = ToolbarStyle.TRANSLUCENT;
        } else {
            style = ToolbarStyle.TRANSLATEOFFSET;
        }
        // Only a true value is stored; otherwise the field keeps its default of false.
        if (getArguments().getBoolean(SHOWRESULTNUMBER, false)) {
            showResultNumber = getArguments().getBoolean(SHOWRESULTNUMBER, false);
        }
        viewPagePosition = getArguments().getInt(PAGEPOSITION, 0);
        showTopic = getArguments().getBoolean(SHOWTOPIC, true);
        pageType = getArguments().getSerializable(PAGETYPE) == null ? PageType.SINGLE:(PageType)getArguments().getSerializable(PAGETYPE);
        showCategoryItem = getArguments().getBoolean(SHOWCATEGORYITEM, false);
    }

    /**
     * Builds the empty-result placeholder and a new adapter each time it is called. The spacing
     * decoration is added only when the view is first found, so refreshes do not stack
     * decorations. Job categories get a list layout; all others get a grid.
     */
    private void initRecycleView() {

        EBayPlaceholderView placeholder = new EBayPlaceholderView(getActivity());
        placeholder.setPlaceholderImage(R.drawable.zero_nouserfound);
        placeholder.setPlaceholderTitleEnable(true);
        placeholder.setPlaceholderTitle(getActivity().getString(R.string.ZeroNoAdsFoundTitle));
        placeholder.setPlaceholderDescription(getActivity().getString(R.string.ZeroNoAdsFoundDescription));
        placeholder.enablePlaceholderButton(false);

        if (adRecycleView == null) {
            adRecycleView = (EBayRecycleView) getView().findViewById(R.id.adResultRecycleView);
            if (!isJobCategory())
                adRecycleView.addItemDecoration(new SpacesItemDecoration(2, (int) UIUtils.dip2px(3), 0));
        }

        adRecycleView.setViewType(isJobCategory() ? EBayRecycleView.ViewType.ListView : EBayRecycleView.ViewType.GridView);
        adRecycleView.setLayoutManager(adRecycleView.getCustomLayoutManager(adRecycleView.getViewType().toString()));

        // The keyword is prefixed with the localized name of the first category when that category
        // resolves.
        String query = mQuery.getKeyword();

        if (mQuery.getCategoryIdList() != null && mQuery.getCategoryIdList().size() > 0) {
            EBayCategory category = EBayCategoryManager.getInstance().getCategoryById(mQuery.getCategoryIdList().get(0));
            if (category != null) {
                query = category.getLocalizedName() + " " + mQuery.getKeyword();
            }
        }


        Log.d("googleAdQuery: " + query);

        adGridAdapter = new EBayAdAdapter(query, getContext(), mAds, isJobCategory() ? R.layout.viewholder_ebayad_job_list : R.layout.viewholder_ebayad_grid, true, false, placeholder, null, isJobCategory() ? EBayAdAdapter.RecycleType.ListView : EBayAdAdapter.RecycleType.GridView, adRecycleView.getCustomLayoutManager(adRecycleView.getViewType().toString()), new EBayAdAdapter.EBayAdAdapterViewListener() {
            @Override
            public void onItemClicked(int position, View v) {
                EBayAd ad = mAds.get(position);
                goToDetailPage(ad, v, position, true);
                GA.trackEvent(mScreenName, "AdClick",
                        getActivity());
            }

            @Override
            public void onUserImageClicked(int position) {
                String userId = mAds.get(position).getUserId();
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                intent.putExtra("USER_ID", userId);
                getActivity().startActivity(intent);
                GA.trackEvent(mScreenName, "UserClick",
                        getActivity());
            }

            @Override
            public void onRightBottomIconClicked(int position, boolean favourite) {
                EBayAd ad = mAds.get(position);
                // Branches on the ad's current favourite flag, not on the favourite argument. Each
                // request is tagged with the prefix plus the ad ID.
                if (ad.getFavourite()) {
                    EBayAdManager.getInstance().addWatchListAdsById(ad.getId(), requestManager, ADDWATCHLIST+mAds.get(position).getId());
                    GA.trackEvent(mScreenName,
                            "WatchlistAdd",
                            getActivity());

                } else {
                    EBayAdManager.getInstance().deleteWatchListAdsById(ad.getId(), requestManager, DELETEWATCHLIST+mAds.get(position).getId());
                    GA.trackEvent(mScreenName,
                            "WatchlistRemove",
                            getActivity());
                }
            }

            @Override
            public void onCenterBottomIconClicked(int position) {
                EBayAd ad = mAds.get(position);
                SocialUtils.openShareDialog(getActivity(), ad.getTitle(), ad.getSelfPublicWebsiteLink());
                GA.trackEvent(mScreenName,
                        "ShareAdBegin",
                        getActivity());
            }

            @Override
            public void onLeftBottomIconClicked(int position) {
                // Users who are not logged in are sent to sign-in instead of the apply dialog. The
                // event is tracked in both cases.
                if (EBayProfileManager.getInstance().isLogged()) {
                    EBayAd ad = mAds.get(position);
                    final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(getActivity()).create();
                    alertDialog.setView(QuickApplyUtil.createApplyJobView(alertDialog, getContext(), getActivity(), "HomePage", ad, requestManager));
                    alertDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
                    alertDialog.show();
                } else {
                    ((EBayActivity) getActivity()).startSignInActivity(null, 0);
                }
                GA.trackEvent(mScreenName, "R2SChatBegin", getActivity());
            }
        });

        // The top padding is the status bar plus toolbar height, plus 50 times the device DPI for
        // TRANSLATEOFFSET.
        if(style!=null) {
            adRecycleView.resetRecycleViewPadding();
            adRecycleView.addRecycleViewPadding(0, ((EBayActivity) getActivity()).getStatusAndToolbarHeight() + (style.equals(ToolbarStyle.TRANSLATEOFFSET) ? (int) (UIUtils.getDeviceDPI() * 50) : 0), 0, 0);
        }

        adRecycleView.initRecycleViewSetting(adGridAdapter, new EBayRecycleView.EBayRecycleViewListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // State 0 is RecyclerView's idle state. Image loads tagged with this context
                // resume when the list stops and pause while it is dragged or settling.
                Picasso picasso =  adGridAdapter.picasso;
                if(newState ==0){
                    picasso.resumeTag(getContext());
                    Log.d("state resume");
                }else{
                    picasso.pauseTag(getContext());
                    Log.d("state pause");
                }
                if (getActivity() instanceof EBaySearchResultActivity) {
                    ((EBaySearchResultActivity) getActivity()).enableMoreBtn(false);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // For TRANSLUCENT, mTranslateY is clamped to [0, action bar height + offset],
                // where offset counts only when the header shows. For example, with a 56 px bar
                // and a 200 px offset, mTranslateY 230 moves the header up 230 and the toolbar up
                // 30.
                mTranslateY += dy;
                mCatTranslateY1 += dy;
                if (style != null && style.equals(ToolbarStyle.TRANSLUCENT)) {
                    int offset = (int) UIUtils.dip2px(55) + UIUtils.getDeviceWidth() / 4;
                    mTranslateY = mTranslateY >= UIUtils.getActionBarHeight() + (showCategoryItem ? offset : 0) ? UIUtils.getActionBarHeight() + (showCategoryItem ? offset : 0) : mTranslateY <= 0 ? 0 : mTranslateY;
                    SwipeRefreshLayout layout = ((SwipeRefreshLayout) (getActivity().findViewById(R.id.search_refresh_layout)));
                    if (layout != null) {
                        // Pull-to-refresh is enabled only when the list is at its very top.
                        if (recyclerView.computeVerticalScrollOffset() <= 0 && layout != null) {
                            layout.setEnabled(true);
                        } else if (layout != null) {
                            layout.setEnabled(false);
                        }
                    }
                    EBayActivity activity = (EBayActivity) getActivity();
                    if (!showCategoryItem) {
                        activity.getToolBar().setTranslationY(-mTranslateY);
                    } else {
                        activity.getToolBar().setTranslationY(-(mTranslateY > offset ? mTranslateY - offset : 0));
                        LinearLayout catLty = ((EBaySearchResultActivity) activity).getCatLty();
                        if (catLty != null)
                            catLty.setTranslationY(-mTranslateY);

                    }
                } else if (style != null && style.equals(ToolbarStyle.TRANSLATEOFFSET)) {
                    // For TRANSLATEOFFSET, mTranslateY is clamped to [0, action bar height].
                    // Refresh is turned off on every scroll and turned back on only when scrolling
                    // up reaches the top.
                    mTranslateY = mTranslateY >= UIUtils.getActionBarHeight() ? UIUtils.getActionBarHeight() : mTranslateY <= 0 ? 0 : mTranslateY;
                    if (sectionedViewPager != null) {
                        if (viewPagePosition == sectionedViewPager.getCurrentTab()) {
                            sectionedViewPager.translateTopView(mTranslateY, true);
                        }
                        sectionedViewPager.setRefreshable(false);
                        if (dy > 0) {
                            sectionedViewPager.getListener().OnScrollDown();

                        } else if (dy < 0) {
                            if (recyclerView.computeVerticalScrollOffset() <= 0) {
                                sectionedViewPager.setRefreshable(true);
                            }
                            sectionedViewPager.getListener().OnScrollUp();
                        }
                    }
                }
            }

            @Override
            public void onLoadMore() {
                Log.d("state load more");
                // Requests the next page only when no request is in flight and fewer ads than
                // totalNum are loaded, so fast scrolling cannot fetch the same page twice.
                if (requestManager.getRequestNumer() < 1 && mAds.size() < totalNum) {
                    search();
                    adGridAdapter.enableFooterView(true);
                }
            }

            @Override
            public void initContentAdjustment(int heightWithoutStatusAndToolBar) {
                // The placeholder and the adapter both get the height that is left below the
                // status bar and toolbar.
                int top = ((EBayActivity) getActivity()).getStatusAndToolbarHeight();
                placeholder.setLayoutParams(new ViewGroup.LayoutParams(UIUtils.getDeviceWidth(), heightWithoutStatusAndToolBar - top));
                adGridAdapter.setRecycleViewHeight(heightWithoutStatusAndToolBar - top);

            }
        }, getString(R.string.mostRecentAd));
    }

    /**
     * For job categories, searches the lowercased title and then the description for a pay pattern
     * such as "$15/hr" or "$2000 - $3000 per month". It returns "" when nothing matches or the
     * category is not a job category.
     */
    private String getJobPrice(EBayAd ad) {
        String price = "";
        if (isJobCategory()) {
            price = StringUtils.findRegularExpression(ad.getTitle().toLowerCase(), "\\$(\\d+(\\.\\d+)?\\s*?-\\s*?\\$?\\d+(\\.\\d+)?|\\d+(\\.\\d+)?)\\s*?(\\/|per)\\s*?(mth|month|monthly|mnth|hr|hour|hourly|daily|day)");
            price = price.equals("") ? StringUtils.findRegularExpression(ad.getDescription().toLowerCase(), "\\$(\\d+(\\.\\d+)?\\s*?-\\s*?\\$?\\d+(\\.\\d+)?|\\d+(\\.\\d+)?)\\s*?(\\/|per)\\s*?(mth|month|monthly|mnth|hr|hour|hourly|daily|day)") : price;
        }
        return price;
    }


    /**
     * With hasData false, one ad is opened on its own. Otherwise a pager over the shared list is
     * opened at position. SOURCEVIEW is DiscoverAds in the discover activity, Search when there is
     * a non-empty keyword, and Browse otherwise.
     */
    private void goToDetailPage(EBayAd ad, View v, int position, boolean hasData) {
        if (!hasData) {
            Intent intent = new Intent(getActivity(), EBayViewItemPageActivity.class);
            intent.putExtra("EBAYAD", ad);
            intent.putExtra("PRICE", getJobPrice(ad));
            getActivity().startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), EBayVIPViewPagerActivity.class);
            // The list is handed over through the singleton rather than the intent, and must be
            // set before the activity starts.
            EBayAdsDataFlowManager.getInstance().setAds(mAds);
            intent.putExtra("EBAYPOSITION", position);
            if (getActivity() instanceof EBayDiscoverActivity) {
                intent.putExtra("SOURCEVIEW", "DiscoverAds");
            } else {
                intent.putExtra("SOURCEVIEW", mQuery != null && mQuery.getKeyword() != null && !mQuery.getKeyword().equals("") ? "Search" : "Browse");
            }
            intent.putExtra(UPDATESCROLLVIEW, updateScrollViewMark);
            intent.putExtra("PRICE", getJobPrice(ad));
            getActivity().startActivity(intent);
        }
    }

    /**
     * Order matters: clear the shown ads and drop pending requests on the old manager before
     * initData replaces it. Then rebuild the adapter on the new list, request page 0 and reload
     * the watch-list IDs.
     */
    public void refreshAll() {
        mAds.clear();
        requestManager.removeAllRequest();
        adGridAdapter.setLoading(true);
        adGridAdapter.notifyAdsChanged(false);
        adGridAdapter.resetFooterView();
        initData();
        initRecycleView();
        search();
        getFavouriteAdsInBg();
    }


    /**
     * Only the first category ID in the query decides this.
     */
    private boolean isJobCategory() {
        if (mQuery != null && mQuery.getCategoryIdList() != null && mQuery.getCategoryIdList().size() > 0) {
            return EBayCategoryManager.getInstance().isJobCategory(mQuery.getCategoryIdList().get(0));
        }
        return false;
    }

    /**
     * Applies only while the fragment is not resumed. mFavouriteAd takes priority over
     * mRemoveAdID, and only the first ad with a matching ID is changed.
     */
    @Subscribe
    public void onBusUpdateWatchListAd(BusUpdateWatchListAdEvent event) {
        if (!isResumed()) {
            if (event.mFavouriteAd != null) {
                for (int i = 0; i < mAds.size(); i++) {
                    if (mAds.get(i).getId().equals(event.mFavouriteAd.getId())) {
                        mAds.get(i).setFavourite(true);
                        break;
                    }
                }
            } else if (event.mRemoveAdID != null) {
                for (int i = 0; i < mAds.size(); i++) {
                    if (mAds.get(i).getId().equals(event.mRemoveAdID)) {
                        mAds.get(i).setFavourite(false);
                        break;
                    }
                }
            }

            adGridAdapter.notifyAdsChanged(false);
        }
    }

    /**
     * Stops the background ID load, stops bus delivery and drops pending requests, in that order.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        watchListIDAsyncTask.cancel(true);
        BusManager.getInstance().unregister(this);
        requestManager.removeAllRequest();
    }

    @Override
    protected void initContentAdjustment() {

    }

    /**
     * A SINGLE page reloads itself. A MUITIPLE page posts a refresh event instead of reloading
     * here.
     */
    @Override
    public void OnRefresh() {
        if(pageType.equals(PageType.SINGLE)) {
            refreshAll();
        }else if(pageType.equals(PageType.MUITIPLE)){
            BusManager.getInstance().post(new BusUpdateRefreshEvent(true));
        }
    }

    @Override
    public void OnScrollActionDone() {
    }

    @Override
    public void setTopPadding(int heightNoStatusBar) {

    }

    /**
     * topViewTopPosition is negative when the top view has moved up. For example, -120 with a
     * current offset of 80 scrolls the list to match; -80 leaves it as it is.
     */
    @Override
    public void adjustContentPosition(int sectionedViewTopPosition, int topViewTopPosition) {
        if (adRecycleView != null && topViewTopPosition * -1 != adRecycleView.computeVerticalScrollOffset()) {
            adRecycleView.scrollToWithOffset(topViewTopPosition);
        }
    }

    /**
     * A successful login reloads the watch-list IDs. Any other result clears every favourite flag
     * and redraws the list.
     */
    @Subscribe
    public void onBusLoginEvent(BusLoginEvent event) {
        if (event.result && getActivity() != null) {
            getFavouriteAdsInBg();
        } else if (getActivity() != null) {
            for (int i = 0; i < mAds.size(); i++) {
                mAds.get(i).setFavourite(false);
            }
            adGridAdapter.notifyAdsChanged(false);
        }
    }


    /**
     * Only events carrying this fragment's mark scroll it, offset by the current toolbar
     * translation.
     */
    @Subscribe
    public void onBusScrollAdsEvent(BusScrollAdsEvent event) {
        if (adRecycleView != null && event.updateScrollViewMark == updateScrollViewMark) {
            adRecycleView.scrollToPositionWithOffset(event.position, -mTranslateY);
        }
    }
}

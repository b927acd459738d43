/*
 * Shows a paged list of user profiles matching a search keyword in a RecyclerView, either inside a
 * sectioned view pager or on its own. onCreate registers on the event bus and builds the request
 * and profile managers. onViewCreated reads the arguments and builds the adapter, and
 * onActivityCreated then starts the first fetch. Each fetch asks for page pageNum of PAGE_SIZE
 * profiles. A successful fetch hands the profiles to the adapter on the UI thread and advances
 * pageNum, and onLoadMore requests further pages while fewer than totalNumber are loaded.
 * mProfiles is the list given to the adapter, and the click handlers and load-more checks read it,
 * so every refresh path clears it and resets pageNum to zero before fetching.
 */
package com.ebay.kijiji.activity.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.activity.discover.EBayDiscoverActivity;
import com.ebay.kijiji.activity.vip.EBayVIPViewPagerActivity;
import com.ebay.kijiji.activity.vip.EBayViewItemPageActivity;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.event.BusLoginEvent;
import com.ebay.kijiji.event.BusUpdateRefreshEvent;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.job.BusManager;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.manager.profile.handler.ProfileResponseHandler;
import com.ebay.kijiji.model.ad.EBayAd;
import com.ebay.kijiji.model.profile.EBayProfile;
import com.ebay.kijiji.model.profile.EBayUserProfileList;
import com.ebay.kijiji.model.search.EBaySearchQuery;
import com.ebay.kijiji.network.error.EBayAPIResponseError;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.utils.ConstantUtils;
import com.ebay.kijiji.utils.FunctionUtils;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.view.EBayPlaceholderView;
import com.ebay.kijiji.view.adapter.EBayUserAdapter;
import com.ebay.kijiji.view.recycleView.EBayRecycleView;
import com.ebay.kijiji.view.sectionedViewPager.SectionedViewPagerContent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class EBayProfileResultFragment extends SectionedViewPagerContent {

    /**
     * Number of profiles asked for per request; pageNum counts pages, so with pageNum 2 the
     * request asks for page 2 of size 20.
     */
    private final static int PAGE_SIZE = 20;
    /**
     * Argument keys read by initArguments; the QUERY value is cast to EBaySearchQuery.
     */
    public final static String QUERY = "QUERY";
    public final static String SCREENTYPE = "SCREENTYPE";
    public final static String PAGEPOSITION = "PAGEPOSITION";
    public final static String PAGETYPE = "PAGETYPE";
    public final static String SHOWRESULTNUMBER = "SHOWRESULTNUMBER";

    /**
     * SINGLE sets the action bar title and refreshes itself; MUITIPLE adds extra top padding and
     * hands refresh to the bus.
     */
    public enum PageType {SINGLE, MUITIPLE}

    private EBayRecycleView profileRecycleView;
    private int BOTTOM_PADDING_ADJUST = 0;
    private String mUserEmail, mScreenName, userName;
    /**
     * totalNumber comes from the last successful response, pageNum is the next page to request,
     * and pagePosition is the pager tab index that translateOffset compares with the current tab.
     */
    private int totalNumber, pageNum, pagePosition;
    /**
     * True while a profile request is outstanding; refreshFollowerList skips adapter notifications
     * while it is set.
     */
    private boolean loading = false;
    private int type = -1;
    private ArrayList<EBayProfile> mProfiles;
    private EBayUserAdapter profileListAdapter;
    private EBayAPIRequestManager requestManager;
    private EBayProfileManager profileManager;
    private PageType pageType;
    private boolean showResultNumber;
    /**
     * Accumulated header offset, kept between 0 and the action bar height by translateOffset.
     */
    private int scrollY = 0;


    /**
     * Tag attached to every profile request sent through requestManager.
     */
    private enum RequestTag {
        GETDISCOVERUSERS
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here lets onBusLogin receive events from creation on; onDestroy unregisters.
        BusManager.getInstance().register(this);
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recycle_list_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fetches only when no page has been requested and the list is empty, so a rebuilt view
        // that still holds data does not fetch again.
        if (pageNum == 0 && mProfiles.size() == 0) {
            getProfilesAction();
            if (EBayProfileManager.getInstance().isLogged()) {
                // getProfilesAction has just set loading, so the follower cache reaches the
                // adapter without an immediate notify.
                refreshFollowerList(EBayProfileManager.getInstance().getFollowerCache());
            }
        }
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }


    /**
     * Description: refresh follower list.
     *
     * @param followed
     */
    public void refreshFollowerList(final ArrayList<EBayProfile> followed) {
        // A login event can arrive after onCreate but before initRecycleView builds the adapter;
        // such an event is dropped.
        if (profileListAdapter != null) {
            profileListAdapter.setFollowerProfile(followed);
            // While a page is loading the notify is deferred, and the adapter is refreshed when
            // the new page is applied.
            if (!loading) {
                profileListAdapter.notifyAdsChanged(false);
            }
        }
    }

    /**
     * Description: get Profiles Action.
     */
    private void getProfilesAction() {
        // Set before the request goes out so that follower updates arriving meanwhile do not
        // redraw the list.
        loading = true;
        profileManager.getProfile(
                userName,
                pageNum,
                PAGE_SIZE,
                new ProfileResponseHandler<EBayUserProfileList>() {

                    @Override
                    public void onSuccess(EBayUserProfileList result) {
                        // onLoadMore compares the loaded count with this total to decide whether
                        // more pages exist.
                        totalNumber = result.getTotalNum();
                        loading = false;
                        updateViewAfterGotProfiles(getActivity(), result.getProfilesList());
                        GA.trackScreenView(mScreenName, getActivity());
                    }

                    @Override
                    public void onFailure(EBayResponseException exception) {
                        // Nothing is done if the fragment is no longer attached to an activity.
                        if (getActivity() != null) {
                            // Only connection errors get a retry prompt; for other errors the
                            // footer spinner is just hidden.
                            retrySetting(exception);
                            loading = false;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    profileListAdapter.enableFooterView(false);
                                }
                            });
                        }
                    }
                }, requestManager, RequestTag.GETDISCOVERUSERS.toString());
    }

    private void retrySetting(final EBayResponseException exception) {
        if (getActivity() != null) {
            // Only the first error in the list is checked, and an empty error list shows no
            // prompt.
            if (exception.getResponseErrorList().size() > 0 && (exception.getResponseErrorList().get(0).getErrorCode().equals(EBayAPIResponseError.Type.ConnectionTimeout) || exception.getResponseErrorList().get(0).getErrorCode().equals(EBayAPIResponseError.Type.NoNetworkConnection))) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list is switched to its empty state and an indefinite Snackbar with
                        // a Retry action is shown, which calls snackBarRefresh.
                        profileListAdapter.setEmptyView();
                        Snackbar.make(getActivity().findViewById(android.R.id.content), exception.getResponseErrorList().get(0).getErrorTitle(), Snackbar.LENGTH_INDEFINITE).setAction("Retry", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                snackBarRefresh();
                            }
                        }).show();
                    }
                });
            }
        }
    }

    /**
     * Restarts paging from the first page, so the next successful response becomes page 0 of a
     * cleared list.
     */
    private void snackBarRefresh() {
        profileListAdapter.setLoading(true);
        profileListAdapter.notifyAdsChanged(false);
        mProfiles.clear();
        pageNum = 0;
        getProfilesAction();
    }

    public void updateViewAfterGotProfiles(final Activity activity,final ArrayList<EBayProfile> profiles) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With totalNumber 42 and userName "bob", the header reads 42, the result
                    // string, then for "bob"; a null or empty userName drops the for suffix.
                    if (showResultNumber) {
                        String sb = totalNumber +
                                " " +
                                getString(R.string.TotalAdNumberResultWithCat) +
                                (userName == null || userName.equals("") ? "" : " for \"" + userName + "\"");
                        profileListAdapter.setTotalResultNumerText(sb);
                    } else if (pageType.equals(PageType.SINGLE)) {
                        ((EBayActivity) activity).getSupportActionBar().setTitle("Result (" + totalNumber + ")");
                    }
                    // The new page goes to the adapter and the load-more footer is removed.
                    profileListAdapter.setUsers(profiles);
                    profileListAdapter.enableFooterView(false);
                    // pageNum is incremented inside the UI runnable, so it advances only after the
                    // page is applied and stays unchanged if the fragment is detached.
                    pageNum++;
                }
            });

        }

    }

    private void initData() {
        pageNum = 0;
        // Each fragment gets its own request manager, which onDestroy empties. An existing
        // mProfiles list is kept.
        requestManager = new EBayAPIRequestManager(getActivity());
        if (mProfiles == null) {
            mProfiles = new ArrayList<EBayProfile>();
        }
        // This instance performs the paged fetch, while login state and the follower cache come
        // from the shared getInstance singleton.
        profileManager = new EBayProfileManager(getActivity());
    }

    private void initView() {
        // Arguments must be read first because initRecycleView uses pageType, mScreenName and
        // showResultNumber.
        initArguments();
        initRecycleView();
        initContentAdjustment();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void initArguments() {
        if (getArguments() != null) {
            mScreenName = getArguments().getString(SCREENTYPE);
            pagePosition = getArguments().getInt(PAGEPOSITION);
            // A missing PAGETYPE argument means SINGLE.
            pageType = (getArguments().getSerializable(PAGETYPE) == null ? PageType.SINGLE : (PageType) getArguments().getSerializable(PAGETYPE));
            // The query keyword becomes the user name searched for. Without a query, userName
            // stays null and the header omits the suffix.
            EBaySearchQuery mBaseQuery = (EBaySearchQuery) getArguments().getSerializable(QUERY);
            if (mBaseQuery != null) {
                userName = mBaseQuery.getKeyword();
            }
            if (getArguments().getBoolean(SHOWRESULTNUMBER, false)) {
                showResultNumber = getArguments().getBoolean(SHOWRESULTNUMBER, false);
            }
        }
    }

    /**
     * Builds the no-users view that the adapter shows for an empty result.
     */
    private EBayPlaceholderView initPlaceHolder() {
        final EBayPlaceholderView placeHolder = new EBayPlaceholderView(getActivity());
        placeHolder.setPlaceholderImage(R.drawable.zero_nouserfound);
        placeHolder.setPlaceholderTitleEnable(true);
        placeHolder.setPlaceholderTitle(getActivity().getString(R.string.ZeroNoUserFoundTitle));
        placeHolder.setPlaceholderDescription(getActivity().getString(R.string.ZeroNoUserFoundDescription));
        placeHolder.enablePlaceholderButton(false);
        return placeHolder;
    }

    /**
     * Description: initialize result recycle view.
     */
    private void initRecycleView() {
        final EBayPlaceholderView placeHolder = initPlaceHolder();
        profileRecycleView = ((EBayRecycleView) getView().findViewById(R.id.resultRecycleView));
        // Positions passed to the listener callbacks index mProfiles, the same list given to the
        // adapter here.
        profileListAdapter = new EBayUserAdapter(mProfiles, R.layout.viewholder_ebayprofile_list, true, true, false, placeHolder, null, EBayUserAdapter.RecycleType.ListView, profileRecycleView.getCustomLayoutManager(profileRecycleView.getViewType().toString()), type, requestManager, new EBayUserAdapter.EBayProfileAdapterViewListener() {
            @Override
            public void onItemClicked(int postion, View view) {
                EBayProfile profileItem = mProfiles.get(postion);
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                intent.putExtra("USER_ID", profileItem.getId());
                getActivity().startActivity(intent);
                GA.trackEvent(mScreenName, "UserClick", "UserId=" + profileItem.getId(), getActivity());
            }

            @Override
            public void onUserImageClicked(int postion) {
                EBayProfile profileItem = mProfiles.get(postion);
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                intent.putExtra("USER_ID", profileItem.getId());
                getActivity().startActivity(intent);
                GA.trackEvent(mScreenName, "UserClick", "UserId=" + profileItem.getId(), getActivity());
            }

            @Override
            public void onAdsClicked(int postion, int adPostion, View ad) {
                // Opens a pager over all of the profile's ad ids, starting at the tapped one. For
                // a profile with 3 ids, adPostion 2 opens the third ad, and adPostion 3 or null
                // ids do nothing.
                EBayProfile profileItem = mProfiles.get(postion);
                ArrayList<String> ids = profileItem.getAdIds();
                ArrayList<String> images = profileItem.getImageUrl();
                if (ids != null && adPostion < ids.size()) {
                    String itemId = ids.get(adPostion);
                    Intent intent = new Intent(getActivity(), EBayVIPViewPagerActivity.class);
                    intent.putExtra("EBAYAD_IDS", ids);
                    intent.putExtra("EBAYIMAGES", images);
                    intent.putExtra("EBAYPOSITION", adPostion);
                    // SOURCEVIEW records whether the ad was opened from the discover screen or
                    // from search.
                    if (getActivity() instanceof EBayDiscoverActivity) {
                        intent.putExtra("SOURCEVIEW", "DiscoverUsers");
                    } else {
                        intent.putExtra("SOURCEVIEW", "Search");
                    }
                    startActivity(intent);
                    GA.trackEvent(mScreenName, "UserAdClick", "UserId=" + profileItem.getId(), getActivity());
                }
            }

            @Override
            public void onFavouriteIconClicked(int postion) {
            }
        });
        profileListAdapter.setTrackingView(mScreenName);
        profileListAdapter.setEnableResultNumberLty(showResultNumber);
        // Top padding is the status bar plus toolbar height, plus 50 times the device DPI in
        // MUITIPLE mode; at DPI 3 that adds 150 px.
        profileRecycleView.addRecycleViewPadding(0, ((EBayActivity) getActivity()).getStatusAndToolbarHeight() + ((pageType.equals(PageType.SINGLE) ? 0 : (int) (50 * UIUtils.getDeviceDPI()))), 0, 0);
        profileRecycleView.initRecycleViewSetting(profileListAdapter, new EBayRecycleView.EBayRecycleViewListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Inside a pager, scrolling moves the shared header, reports its direction, and
                // allows pull-to-refresh only at the very top. Outside a pager, the activity's
                // SwipeRefreshLayout is toggled the same way.
                if (sectionedViewPager != null) {
                    translateOffset(dy);
                    if (dy > 0) {
                        sectionedViewPager.getListener().OnScrollDown();
                    } else if (dy < 0) {
                        if (recyclerView.computeVerticalScrollOffset() <= 0) {
                            sectionedViewPager.setRefreshable(true);
                        } else {
                            sectionedViewPager.setRefreshable(false);
                        }
                        sectionedViewPager.getListener().OnScrollUp();
                    }
                } else {
                    SwipeRefreshLayout mSwipeLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.search_refresh_layout);
                    if (mSwipeLayout != null) {
                        if (recyclerView.computeVerticalScrollOffset() <= 0) {
                            mSwipeLayout.setEnabled(true);
                        } else {
                            mSwipeLayout.setEnabled(false);
                        }

                    }
                }

            }

            @Override
            public void initContentAdjustment(int navigationBarHeight) {
                // The placeholder and the adapter both get the navigation bar height minus the
                // action bar and status bar heights.
                placeHolder.setLayoutParams(new ViewGroup.LayoutParams(UIUtils.getDeviceWidth(), navigationBarHeight - UIUtils.getActionBarHeight() - UIUtils.getStatusBarHeight()));
                profileListAdapter.setRecycleViewHeight(navigationBarHeight - UIUtils.getActionBarHeight() - UIUtils.getStatusBarHeight());
            }

            @Override
            public void onLoadMore() {
                // A shown footer marks a page already in flight. With 40 loaded and a total of 55
                // the next page is requested; with 60 of 60, the footer is adjusted instead.
                if (mProfiles.size() > 0 && !profileListAdapter.isFooterSet()) {
                    if (mProfiles.size() < totalNumber) {
                        getProfilesAction();
                        profileListAdapter.enableFooterView(true);
                    } else {
                        profileListAdapter.headerFooterViewAdjustment();
                    }
                }
            }
        }, this.getString(R.string.mostRecentUser));
    }

    private void translateOffset(int dy) {
        // Only the visible tab moves the header, so scrolls in off-screen tabs do not shift it.
        if (sectionedViewPager.getCurrentTab() == pagePosition) {
            scrollY += dy;
            // With an action bar of 56 and scrollY 50, dy 10 gives 60, which is clamped to 56; a
            // following dy of -70 is clamped to 0.
            if (scrollY >= UIUtils.getActionBarHeight()) {
                scrollY = UIUtils.getActionBarHeight();
            } else if (scrollY <= 0) {
                scrollY = 0;
            }
            sectionedViewPager.translateTopView(scrollY, true);
        }
    }

    /**
     * Description: go to detail page.
     *
     * @param item, the ebayAd item.
     */

    private void goToDetailPage(EBayAd item, View itemView) {
        // On the newer path, the card view and its image are paired with the shared-element names
        // so the detail screen can animate from them.
        if (FunctionUtils.isSDKVersion(android.os.Build.VERSION_CODES.LOLLIPOP)) {
            Intent intent = new Intent(getActivity(), EBayViewItemPageActivity.class);
            intent.putExtra("EBAYAD", item);
            Pair<View, String> pair1 = Pair.create(itemView, ConstantUtils.ADCARDVIEW);
            Pair<View, String> pair2 = Pair.create((ImageView) itemView.findViewById(R.id.eBayAdGridViewImage), ConstantUtils.ADIMAGEVIEW);
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), pair1, pair2);
            getActivity().startActivity(intent, options.toBundle());
        } else {
            getActivity().startActivity(new Intent(getActivity(), EBayViewItemPageActivity.class));
        }
    }


    /**
     * Performs a full reset: clears the data, returns to page 0, shows the loading state, resets
     * the footer and fetches again.
     */
    public void refreshAll() {
        mProfiles.clear();
        pageNum = 0;
        profileListAdapter.setEmptyView();
        profileListAdapter.setLoading(true);
        profileListAdapter.notifyAdsChanged(false);
        profileListAdapter.resetFooterView();
        getProfilesAction();
    }

    @Override
    protected void initContentAdjustment() {

    }


    @Override
    public void OnScrollActionDone() {

    }

    @Override
    public void OnRefresh() {
        // A SINGLE page reloads itself; a MUITIPLE page posts a BusUpdateRefreshEvent for its
        // subscribers to handle.
        if (pageType.equals(PageType.SINGLE)) {
            refreshAll();
        } else if (pageType.equals(PageType.MUITIPLE)) {
            BusManager.getInstance().post(new BusUpdateRefreshEvent(true));
        }
    }

    @Override
    public void setTopPadding(int padding) {
    }


    @Override
    public void adjustContentPosition(final int position, int padding) {
        if (profileRecycleView != null) {
            // padding is the negated scroll offset, so with padding -100 and an offset already at
            // 100 no scroll happens.
            if (padding * -1 != profileRecycleView.computeVerticalScrollOffset()) {
                profileRecycleView.scrollToWithOffset(padding);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After unregistering from the bus, pending requests are removed from requestManager.
        BusManager.getInstance().unregister(this);
        requestManager.removeAllRequest();
    }

    @Subscribe
    public void onBusLogin(BusLoginEvent e) {
        // A successful login applies the cached followers, and any other result clears follow
        // state with an empty list.
        if (e.result == true) {
            refreshFollowerList(EBayProfileManager.getInstance().getFollowerCache());
        } else {
            refreshFollowerList(new ArrayList<EBayProfile>());
        }
    }


}

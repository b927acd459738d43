/*
 * Shows one user's ads as a paged two-column grid inside a tab of a sectioned view pager. It shows
 * the logged-in user's own ads, fetched by owner email, or another user's ads, fetched by user id.
 * getAds asks for page pageNum, the success callback records totalNumber, and
 * updateViewAfterGotAds then hands the page to the adapter on the UI thread, advances pageNum and
 * retitles the tab. The recycler's onLoadMore calls getAds again while fewer ads are loaded than
 * the total, and refreshAll starts over from page zero. Own ads get an edit, delete and sold menu,
 * and other users' ads get a watchlist toggle. Scrolling is kept in step with the pager's shared
 * top view, including after returning from the detail pager through a bus event.
 */
package com.ebay.kijiji.activity.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.activity.postad.PostAdActivity;
import com.ebay.kijiji.activity.vip.EBayVIPViewPagerActivity;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.event.BusScrollAdsEvent;
import com.ebay.kijiji.manager.ad.EBayAdManager;
import com.ebay.kijiji.manager.ad.EBayAdsDataFlowManager;
import com.ebay.kijiji.manager.ad.handler.AdResponseHandler;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.category.EBayCategoryManager;
import com.ebay.kijiji.manager.handler.ObjectResponseHandler;
import com.ebay.kijiji.manager.job.BusManager;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.model.EBayPage;
import com.ebay.kijiji.model.ad.EBayAd;
import com.ebay.kijiji.model.network.EBayNetworkCache;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.network.error.manager.EBayResponseManager;
import com.ebay.kijiji.utils.SpacesItemDecoration;
import com.ebay.kijiji.utils.StringUtils;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.utils.handler.DialogResponseHandler;
import com.ebay.kijiji.view.EBayPlaceholderView;
import com.ebay.kijiji.view.adapter.EBayAdAdapter;
import com.ebay.kijiji.view.recycleView.EBayRecycleView;
import com.ebay.kijiji.view.sectionedViewPager.SectionedViewPagerContent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

/**
 * A pager page: the sectioned view pager drives it through setTopPadding, adjustContentPosition
 * and initContentAdjustment, and this class reads the pager's tab, header height and translation
 * back.
 */
public class EBayMyAdsFragment extends SectionedViewPagerContent {
    /**
     * The list given to the adapter when it is built; click handlers, deleteAd, goToDetailPage and
     * onLoadMore all index or count it, so adapter positions must match its indices.
     */
    private ArrayList<EBayAd>       mAds                    ;
    private EBayAdAdapter           adGridAdapter           ;
    private EBayRecycleView         adRecycleView           ;
    /**
     * Argument keys read by initArguments; TABPOSITION falls back to -1 when absent.
     */
    public static final String USEREMAIL = "USEREMAIL";
    public static final String USERID = "USERID";
    public static final String OWN_PROFILE = "OWN_PROFILE";
    public static final String TABPOSITION = "TABPOSITION";
    public static final String SCREENTYPE = "SCREENTYPE";
    /**
     * Prefixes joined with an ad id to make a separate request tag for each ad's watchlist call.
     */
    public final String ADDWATCHLIST = "ADDWATCHLIST_";
    public final String DELETEWATCHLIST = "DELETEWATCHLIST_";

    /**
     * Made in initData and passed to every request here; onDestroy removes all of its requests.
     */
    private EBayAPIRequestManager requestManager       ;

    private String  mScreenName             ;
    /**
     * Selects the placeholder, the tab title string, the analytics screen name and which row
     * action is enabled (options menu or watchlist).
     */
    private boolean mOwnProfile             ;
    private String  mUserEmail              ;
    private String  mUserId                 ;
    /**
     * This page's index in the pager; scrolling moves the shared top view only while this index is
     * the current tab.
     */
    private int     tabPosition             ;
    /**
     * Two-column spacing, created once and reused; it is removed whenever the list is empty so the
     * empty view is not spaced, and always removed before being re-added so it is never attached
     * twice.
     */
    private SpacesItemDecoration  deco      ;

    private int BOTTOM_PADDING_ADJUST=0;

    /**
     * Next page to request, zero before the first page arrives; each successful page adds one,
     * refreshData resets it, and it is part of the request tag, e.g. "GETMYAD_P2".
     */
    private int pageNum;
    /**
     * Total reported by the server, compared with mAds.size() in onLoadMore to decide whether more
     * pages exist; deleteAd lowers it by one.
     */
    private int totalNumber;

    /**
     * Names joined into request tags, such as "GETMYAD_P0" or "DELETEAD_" followed by the ad id.
     */
    private enum RequestTag{
        GETMYAD,
        DELETEAD;
    }

    /**
     * Token sent with the detail intent under "UPDATESCROLLVIEW"; onBusScrollAdsEvent acts only on
     * events carrying this same value.
     */
    private int updateScrollViewMyAds = 8874;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events can arrive while no view
        // exists; the handler checks adRecycleView for null.
        BusManager.getInstance().register(this);
        // Runs before any view exists so mAds is non-null when initRecycleView builds the adapter
        // around it.
        initData();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain resultRecycleView, which initRecycleView finds through
        // getView().
        return inflater.inflate(R.layout.fragment_recycle_grid_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView needs getView(), which is set only once onCreateView has returned.
        initView();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if(getActivity()!=null){
            // 1010 is the request code of both the placeholder's post button and the Edit option;
            // only a RESULT_POSTED answer refreshes the pager, and a cancelled post or edit leaves
            // the list as it is.
            if(requestCode == 1010&& resultCode == PostAdActivity.RESULT_POSTED){
                getSectionedViewPager().onRefresh();
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // pageNum above zero means a page already came back, so an empty list really has no ads
        // and gets the empty view without spacing; with pageNum zero nothing has loaded yet and
        // nothing changes.
        if(mAds.size() == 0 && pageNum>0){
            adGridAdapter.setEmptyView();
            adRecycleView.removeItemDecoration(deco);
        }else if(mAds.size()>0){
            // The same 4dp side margins that updateViewAfterGotAds applies once ads arrive.
            setRecycleViewMargin((int) UIUtils.dip2px(4), 0, (int) UIUtils.dip2px(4), 0);
        }
    }

    /**
     * Requests page pageNum with the manager's default page size; both branches end in
     * updateViewAfterGotAds on success and onGetAdsFailed on failure.
     */
    private void getAds(final Activity activity){

        // The loading footer shows only for later pages; the first page (pageNum zero) loads
        // without it.
        if(pageNum > 0&&getActivity()!=null&&adGridAdapter!=null) adGridAdapter.enableFooterView(true);

        // The owner-email endpoint is used only when mUserEmail equals the logged profile's id; a
        // null email, no logged profile or a different id falls through to the user-id path.
        // Example: both are "a@x" → getAdsByOwnerIdEmail.
        if(mUserEmail==null||
                EBayProfileManager.getInstance().getLoggedProfile()==null ||
                !mUserEmail.equals(EBayProfileManager.getInstance().getLoggedProfile().getId())){//if its other people's ads
            // With mUserId null no request is made and neither callback runs.
            if(mUserId != null)EBayAdManager.getInstance().getAdsByUserId(
                    new AdResponseHandler<EBayPage<EBayAd>>() {
                        @Override
                        public void onSuccess(EBayPage<EBayAd> result) {

                            ArrayList<EBayAd> ads = result.getList();
                            // Set on the callback thread before the UI runnable is posted, so
                            // setTabTitle inside that runnable sees the new total.
                            totalNumber = result.getTotalNumber();

                            updateViewAfterGotAds(activity, ads);

                            if (activity != null)
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Fires after every successful page, load-more pages
                                        // included.
                                        GA.trackScreenView(mOwnProfile ? "MyAdsMain" : "OthersAdsMain", getActivity());
                                    }
                                });
                        }

                        // On failure pageNum does not advance and the footer is hidden; with no ads
                        // yet the error is shown. A later
                        // onLoadMore will ask for the same page again.
                        @Override
                        public void onFailure(EBayResponseException e) {
                            onGetAdsFailed(activity, e);
                        }
                    }, mUserId, pageNum, EBayAdManager.getInstance().getDefaultPageSize(),
                    new EBayNetworkCache(false, 0),
                    requestManager, RequestTag.GETMYAD.toString()+"_P"+pageNum);

        }else {
            // Same handling as the other branch, but the request is keyed by mUserEmail.
            EBayAdManager.getInstance().getAdsByOwnerIdEmail(new AdResponseHandler<EBayPage<EBayAd>>() {
                @Override
                public void onSuccess(EBayPage<EBayAd> result) {

                    ArrayList<EBayAd> ads = result.getList();
                    totalNumber = result.getTotalNumber();

                    updateViewAfterGotAds(activity, ads);

                    if (activity != null)
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                GA.trackScreenView(mOwnProfile ? "MyAdsMain" : "OthersAdsMain", getActivity());
                            }
                        });

                }

                @Override
                public void onFailure(EBayResponseException e) {
                    onGetAdsFailed(activity, e);
                }
            }, mUserEmail, pageNum,
                    EBayAdManager.getInstance().getDefaultPageSize(),
                    new EBayNetworkCache(false, 0),
                    requestManager, RequestTag.GETMYAD.toString()+"_P"+pageNum);

        }






    }

    /**
     * Hides the footer on the UI thread; the error message appears only when nothing has loaded,
     * so a failed load-more stays silent, and never on a finishing activity.
     */
    private void onGetAdsFailed(final Activity activity, final EBayResponseException e) {
        if (activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adGridAdapter != null) adGridAdapter.enableFooterView(false);
                    if (mAds.size() == 0 && !activity.isFinishing())
                        EBayResponseManager.getInstance().handleErrorExceptionWithMessage(e, activity);
                }
            });
    }

    /**
     * Runs on the UI thread. With an adapter the page goes to setAds; without one (view not built
     * yet) the page becomes mAds so initRecycleView later wraps it. Example: first page of 20 with
     * a total of 45 → pageNum 0 to 1, title ends in "(45)".
     */
    public void updateViewAfterGotAds(final Activity activity,final ArrayList<EBayAd> ads) {
        if(activity!=null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    setRecycleViewMargin((int) UIUtils.dip2px(4), 0, (int) UIUtils.dip2px(4), 0);

                    // Removing first keeps a single decoration; an empty or null page leaves the
                    // grid without spacing.
                    if(adRecycleView!=null){
                        adRecycleView.removeItemDecoration(deco);
                        if(ads!=null&&ads.size()>0)adRecycleView.addItemDecoration(deco);
                    }

                    if(adGridAdapter!=null){
                        adGridAdapter.setAds(ads);
                        adGridAdapter.enableFooterView(false);
                        // Counted only here, after a success, so a failed request is retried with
                        // the same page number.
                        pageNum ++;
                    }else {
                        mAds = ads;
                        pageNum ++;
                    }

                    // The title shows the server total, not the number loaded so far.
                    setTabTitle(totalNumber);
                }
            });
    }

    /**
     * Builds e.g. the MyAds string plus " (12)"; when mAds is null the count shown is 0 regardless
     * of the total.
     */
    private void setTabTitle(int totalNumber) {
        String title;
        if (mOwnProfile) {
            title = EBayApplication.context.getResources().getString(R.string.MyAds);
        }else {
            title = EBayApplication.context.getResources().getString(R.string.UserAds);
        }

        if(mAds!=null)
            title = title + " (" + totalNumber+")";
        else title = title + " (" +0+")";
        getSectionedViewPager().setTabTitle(tabPosition, title);

    }

    /**
     * mAds is created only when missing, so a call from refreshInit keeps an existing list.
     */
    private void initData() {
        requestManager  = new EBayAPIRequestManager(getActivity());
        if(mAds ==null) mAds = new ArrayList<EBayAd>();
    }

    /**
     * Order matters: initRecycleView reads mOwnProfile and tabPosition set by initArguments, and
     * initContentAdjustment needs the adRecycleView found by initRecycleView.
     */
    private void initView() {
        initArguments();
        initRecycleView();
        initContentAdjustment();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void initArguments() {

        // Without arguments the fields keep their current values; on a fresh fragment that is null
        // ids, false for mOwnProfile and 0 for tabPosition.
        if(getArguments() != null){
            mUserEmail = getArguments().getString(USEREMAIL);
            mUserId = getArguments().getString(USERID);
            tabPosition = getArguments().getInt(TABPOSITION,-1);
            mScreenName = getArguments().getString(SCREENTYPE);
            mOwnProfile = getArguments().getBoolean(OWN_PROFILE);
        }
    }

    /**
     * The view the adapter shows for an empty list; own profile gets a post-ad button, another
     * user's profile gets a title and no button.
     */
    private EBayPlaceholderView initPlaceHolder() {
        EBayPlaceholderView ads_placeholder_view = new EBayPlaceholderView(getActivity());
        if(mOwnProfile){
            ads_placeholder_view.setPlaceholderImage(R.drawable.zero_ad);
            ads_placeholder_view.setPlaceholderDescription(getString(R.string.ZeroAdsDescription));
            ads_placeholder_view.setPlaceholderButtonTitle(getString(R.string.ZeroAdsButton));
            ads_placeholder_view.setPlaceholderButtonAction(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(),PostAdActivity.class);
                    Bundle bundle = new Bundle();
                    // Form type 0 opens an empty post form, unlike the Edit option's form type 1
                    // with an ad id.
                    bundle.putInt("POSTAD_FORM_TYPE",0);
                    bundle.putBoolean("END_ACTIVITY_BY_OWN",true);
                    intent.putExtras(bundle);
                    // The answer comes back to onActivityResult, which refreshes on RESULT_POSTED.
                    startActivityForResult(intent,1010);
                }
            });
        }else {
            ads_placeholder_view.setPlaceholderImage(R.drawable.zero_other);
            ads_placeholder_view.setPlaceholderTitle(getActivity().getString(R.string.ZeroAdsTitle));
            ads_placeholder_view.setPlaceholderTitleEnable(true);
            ads_placeholder_view.setPlaceholderDescription(getString(R.string.ZeroAdsDescriptionOtherUser));
            ads_placeholder_view.enablePlaceholderButton(false);
        }

        return ads_placeholder_view;

    }

    /**
     * Finds the recycler, sets spacing, builds the adapter with its click listener and wires
     * scrolling, layout sizing and load-more to the pager and to getAds.
     */
    private void initRecycleView() {

        final EBayPlaceholderView ads_placeholder_view = initPlaceHolder();

        adRecycleView = (EBayRecycleView) getView().findViewById(R.id.resultRecycleView);
        // The first call adds spacing before any ads exist; later calls, from refreshView, re-add
        // it only when ads are present.
        if (deco ==null){
            deco = new SpacesItemDecoration(2, (int) UIUtils.dip2px(3), 0);
            adRecycleView.addItemDecoration(deco);
        }else {
            adRecycleView.removeItemDecoration(deco);
            if(mAds!=null&&mAds.size()>0)adRecycleView.addItemDecoration(deco);
        }

        // A new adapter is built on each initView, around the current mAds.
        adGridAdapter = new EBayAdAdapter("", getContext(), mAds, R.layout.viewholder_ebayad_grid, true, false, ads_placeholder_view, null,
                EBayAdAdapter.RecycleType.GridView,
                adRecycleView.getCustomLayoutManager(adRecycleView.getViewType().toString()),
                new EBayAdAdapter.EBayAdAdapterViewListener() {
                    @Override
                    public void onItemClicked(int position, View view) {
                        goToDetailPage(position);
                    }

                    @Override
                    public void onUserImageClicked(int position) {
                        // Opens the profile of the ad's poster, taken from mAds at the clicked
                        // position.
                        String userId = mAds.get(position).getUserId();
                        Intent intent = new Intent(getActivity(), ProfileActivity.class);
                        intent.putExtra("USER_ID", userId);
                        getActivity().startActivity(intent);
                    }


                    @Override
                    public void onRightBottomIconClicked(final int position, final boolean clickable) {

                        // Own ads open an options menu; other users' ads toggle the watchlist.
                        if (mOwnProfile) {
                            final EBayAd ad= mAds.get(position);
                            // The third label flips with the ad's sold state: a sold ad offers
                            // MarkAsAvailable.
                            String[] option = {getString(R.string.Edit),
                                    getString(R.string.Delete),
                                    getString(ad.isSoldOut() ? R.string.MarkAsAvailable : R.string.MarkAsSold)};

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(builder.getContext(),
                                    android.R.layout.simple_list_item_1, option);
                            // -1 leaves no item preselected; choosing an item runs the switch
                            // below at once.
                            builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {

                                    dialog.dismiss();
                                    Bundle bundle;
                                    switch (item) {

                                        case 0:
                                            
                                            // Edit needs a login; without one the sign-in screen
                                            // starts and the edit form does not open.
                                            if (!EBayProfileManager.getInstance().isLogged()) {
                                                ((EBayActivity) getActivity()).startSignInActivity(null, 0);
                                            } else {
                                                Intent intent = new Intent(getActivity(), PostAdActivity.class);
                                                bundle = new Bundle();
                                                bundle.putInt("POSTAD_FORM_TYPE", 1);
                                                bundle.putString("POSTAD_FORM_ADID", mAds.get(position).getId());
                                                bundle.putBoolean("END_ACTIVITY_BY_OWN", true);
                                                intent.putExtras(bundle);
                                                startActivityForResult(intent, 1010);
                                                GA.trackEvent("MyAdsMain", "EditAdBegin", getActivity());
                                            }
                                            break;
                                        case 1:
                                            // deleteAd runs only on Yes; No does nothing.
                                            UIUtils.showDialog(null, getString(R.string.DeleteAdConfirmation), getString(R.string.Yes), getString(R.string.No), new DialogResponseHandler() {

                                                @Override
                                                public void onPositiveAction(Object Value) {
                                                    deleteAd(position);
                                                }

                                                @Override
                                                public void onNegativeAction(Object Value) {

                                                }
                                            },getActivity());
                                            break;
                                        case 2:
                                            // Only for a logged-in user; the flag is flipped
                                            // locally before the request and the grid is redrawn
                                            // at once, and onFailure flips it back.
                                            if(EBayProfileManager.getInstance().isLogged()){
                                                ad.setSoldOut(!ad.isSoldOut());

                                                // Read after the flip, so "MarkAsSold" means the ad
                                                // is now sold.
                                                GA.trackEvent("MyAdsMain", ad.isSoldOut() ? "MarkAsSold" : "MarkAsUnsold", getActivity());
                                                
                                                EBayAdManager.getInstance().updateAd(ad, new ObjectResponseHandler<EBayAd>() {
                                                    @Override
                                                    public void onSuccess(EBayAd result) {
                                                        // Nothing is left to do on success because the flag
                                                        // was set before the request went out.
                                                        if (getActivity() != null && isAdded())
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {

                                                                }
                                                            });
                                                    }

                                                    @Override
                                                    public void onFailure(EBayResponseException error) {
                                                        // Skips the revert once the fragment is detached or
                                                        // has no activity.
                                                        if (getActivity() != null && isAdded())
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // revert the optimistic sold state
                                                                    ad.setSoldOut(!ad.isSoldOut());
                                                                }
                                                            });

                                                    }
                                                }, requestManager, "MARK_AS_SOLD");
                                                // Runs right after the request is sent, not when it
                                                // answers, so the grid shows the new state at once.
                                                adGridAdapter.notifyAdsChanged(false);

                                            }

                                            break;
                                    }

                                }
                            });

                            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog choose_option_alert = builder.create();
                            choose_option_alert.show();
                        } else {

                            EBayAd ad= mAds.get(position);
                            // true → add to the watchlist, false → remove; the tag carries the ad
                            // id, so calls for different ads do not share a tag.
                            boolean bFavourite = ad.getFavourite();
                            if (bFavourite){
                                EBayAdManager.getInstance().addWatchListAdsById(ad.getId(),requestManager, ADDWATCHLIST+mAds.get(position).getId());
                                GA.trackEvent(!mOwnProfile ? "OthersAdsMain" : "MyAdsMain", "WatchlistAdd", getActivity());
                            }else {
                                EBayAdManager.getInstance().deleteWatchListAdsById(ad.getId(),requestManager, DELETEWATCHLIST+mAds.get(position).getId());
                                GA.trackEvent(!mOwnProfile ? "OthersAdsMain" : "MyAdsMain", "WatchlistRemove", getActivity());
                            }
                        }
                    }

                    @Override
                    public void onLeftBottomIconClicked(int position) {

                    }

                    @Override
                    public void onCenterBottomIconClicked(int position) {

                    }
                });

        // Favourite is offered only for others' ads and edit only for own ads; with no pager
        // neither flag is set.
        if(getSectionedViewPager()!=null){
            adGridAdapter.enableFavouriteAction(!mOwnProfile);
            adGridAdapter.enableEditAction(mOwnProfile);
        }

        // Margins start at zero; the 4dp side margins come once ads arrive.
        setRecycleViewMargin(0,0,0,0);

        // Top padding equal to the status bar plus toolbar height.
        adRecycleView.addRecycleViewPadding(0,((EBayActivity)getActivity()).getStatusAndToolbarHeight(),0,0);

        adRecycleView.initRecycleViewSetting(adGridAdapter, new EBayRecycleView.EBayRecycleViewListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                if(getSectionedViewPager()!=null){
                    // The header follows this list only while it is the visible tab, so scrolling
                    // a hidden page cannot move the shared header.
                    int scrollY = adRecycleView.computeVerticalScrollOffset();
                    if(getSectionedViewPager().getCurrentTab() == tabPosition)
                        getSectionedViewPager().translateTopView(scrollY);

                    // Positive dy is content moving up (scrolling down); dy of zero reports
                    // nothing.
                    if(dy>0) {
                        getSectionedViewPager().getListener().OnScrollDown();
                    }else if(dy<0){
                        getSectionedViewPager().getListener().OnScrollUp();
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }

            @Override
            public void initContentAdjustment(int totalRecycleViewHeight) {

                // The placeholder is sized to the visible height plus 4 times the device DPI, and
                // the adapter gets the visible height from getCorrespondingRecycleViewHeight.
                if(getActivity()!=null && getSectionedViewPager()!=null){
                    ads_placeholder_view.setLayoutParams(new ViewGroup.LayoutParams(UIUtils.getDeviceWidth(),
                            getCorrespondingRecycleViewHeight((int) ((UIUtils.getDeviceDPI() *4.0f))+totalRecycleViewHeight)));
                    adGridAdapter.setRecycleViewHeight(getCorrespondingRecycleViewHeight(totalRecycleViewHeight));
                }


            }

            @Override
            public void onLoadMore() {
                // Needs at least one loaded ad. Example: 20 loaded of 45 → request the next page
                // and show the footer; 45 of 45 → only adjust the header and footer.
                if(mAds.size()>0){
                    if(mAds.size()<totalNumber){
                        getAds(getActivity());
                        adGridAdapter.enableFooterView(true);
                    }else {
                        adGridAdapter.headerFooterViewAdjustment();
                    }
                }
            }
        },getString(R.string.mostRecentAd));


    }

    /**
     * Applies only when the recycler sits in a RelativeLayout; otherwise the call does nothing.
     */
    private void setRecycleViewMargin(int left, int top, int right, int bottom) {
        if(adRecycleView!=null&&adRecycleView.getLayoutParams() instanceof RelativeLayout.LayoutParams){
            ((RelativeLayout.LayoutParams) adRecycleView.getLayoutParams()).setMargins(left, top, right, bottom);
        }
    }

    /**
     * Visible height is the total minus status bar and toolbar, action bar, tab strip and 3 × DPI.
     * Example: 1800 − 180 − 140 − 120 − 9 (DPI 3) = 1351.
     */
    private int getCorrespondingRecycleViewHeight(int totalRecycleViewHeight) {
        return totalRecycleViewHeight-((EBayActivity)getActivity()).getStatusAndToolbarHeight()- UIUtils.getActionBarHeight()-getSectionedViewPager().getSlidingTabHeight()
                -(int)(UIUtils.getDeviceDPI() *3.0f);
    }

    /**
     * go to detail page
     */
    private void goToDetailPage(int eBayPosition) {

        // The whole list goes to the data flow manager so the detail pager can move between all
        // ads; the extra position picks the one to open first.
        EBayAdsDataFlowManager.getInstance().setAds(mAds);

        Intent eBay_detail_intent = new Intent(getActivity(), EBayVIPViewPagerActivity.class);
        eBay_detail_intent.putExtra("EBAYPOSITION", eBayPosition);
        eBay_detail_intent.putExtra("SOURCEVIEW", "SellerProfile");
        // The detail screen gets the mark that onBusScrollAdsEvent checks.
        eBay_detail_intent.putExtra("UPDATESCROLLVIEW", updateScrollViewMyAds);

        getActivity().startActivity(eBay_detail_intent);
    }

    @Subscribe
    public void onBusScrollAdsEvent(final BusScrollAdsEvent event) {
        // The mark filter drops events meant for other lists.
        if(adRecycleView!=null&& event.updateScrollViewMark == updateScrollViewMyAds){
            // Scrolls to the ad's position, offset by the header translation so it lands below the
            // header.
            adRecycleView.scrollToPositionWithOffset(event.position, getSectionedViewPager().getTopViewTranslationY());
            // After 500ms, once the scroll has settled, the header is re-matched to the list's new
            // offset; the pager check covers a page detached in the meantime.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(getSectionedViewPager()!=null){
                        getSectionedViewPager().translateTopView(adRecycleView.computeVerticalScrollOffset());
                    }
                }
            }, 500);
        }
    }

    /**
     * Lowercases the title and looks for a rate with a period, such as "$15/hr" or "$2000 - $2500
     * per month"; the description is searched only when the title gives "". Non-job ads give "".
     */
    private String getJobPrice(EBayAd ad){
        String regularExpression = "\\$(\\d+(\\.\\d+)?\\s*?-\\s*?\\$?\\d+(\\.\\d+)?|\\d+(\\.\\d+)?)\\s*?(\\/|per)\\s*?(mth|month|monthly|mnth|hr|hour|hourly|daily|day)";
        String jobPrice = "";
        if(isJobCategory(ad)){
            jobPrice = StringUtils.findRegularExpression(ad.getTitle().toLowerCase(),regularExpression);
            if(jobPrice.equals("")){
                jobPrice = StringUtils.findRegularExpression(ad.getDescription().toLowerCase(),regularExpression);
            }
        }
        return jobPrice;
    }

    /**
     * false for a null ad or an ad without a category; otherwise the category manager decides by
     * category id.
     */
    private boolean isJobCategory(EBayAd ad){
        boolean isJobCat = false;
        if(ad!=null&&ad.getCategory()!=null)
            isJobCat = EBayCategoryManager.getInstance().isJobCategory(ad.getCategory().getId());
        return isJobCat;
    }

    /**
     * Waits for a layout pass so the header height is known, then pads and positions the list; the
     * listener is removed only once a pager is present, so it retries on later layouts until then.
     */
    @Override
    protected void initContentAdjustment() {
        adRecycleView.getViewTreeObserver().
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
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
     * The view is rebuilt before the data reload, so the new adapter exists when the first page
     * arrives.
     */
    public void refreshAll(Activity activity) {
        refreshView();
        refreshData(activity);
    }

    /**
     * Clears the list and restarts at page zero, so the first request shows no footer.
     */
    private void refreshData(Activity activity){
        refreshInit();
        mAds.clear();
        pageNum = 0;
        getAds(activity);
    }

    /**
     * Rebuilds state only when mAds is missing; arguments are re-read in that case as well.
     */
    private void refreshInit() {
        if(this.mAds == null){
            initData();
            initArguments();
        }
    }

    /**
     * Skipped without an activity; otherwise rebuilds the adapter and layout hooks and resets the
     * footer.
     */
    private void refreshView() {
        if(getActivity()!=null) {
            initView();
            adGridAdapter.resetFooterView();
        }
    }

    /**
     * The row is removed and the total is decremented only after the server confirms the delete.
     * A failed delete leaves the ad in the list.
     */
    private void deleteAd(final int position) {
        final EBayAd selectad= mAds.get(position);
        final Activity activity = getActivity();
        EBayAdManager.getInstance().deleteAd(selectad.getId(), new ObjectResponseHandler() {
            @Override
            public void onSuccess(Object result) {
                if (activity != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may have been detached while the delete was in flight.
                            if (!isAdded()) return;
                            // Looks the ad up again by object, since the list may have changed (a
                            // refresh, another delete) after the saved position was taken; a
                            // missing ad leaves everything unchanged.
                            int index = mAds.indexOf(selectad);
                            if (index < 0) return;
                            mAds.remove(index);
                            // The last ad gone → empty view without spacing; otherwise the footer
                            // is turned back on only when the adapter reports a dummy footer.
                            if (mAds.size() == 0) {
                                adGridAdapter.setEmptyView();
                                adRecycleView.removeItemDecoration(deco);
                            }else if(adGridAdapter.hasDummyFooter()){
                                adGridAdapter.enableFooterView(true);
                            }

                            adGridAdapter.notifyDataSetChanged();
                            adRecycleView.scrollToWithOffset(getSectionedViewPager().getTopViewTranslationY());
                            // Keeps the total in step with the list, so onLoadMore and the title
                            // stay right: 45 becomes 44 and the title ends in "(44)".
                            totalNumber -- ;
                            setTabTitle(totalNumber);

                            GA.trackEvent("MyAdsMain", "DeleteAdSuccess", getActivity());
                        }
                    });
            }

            @Override
            public void onFailure(EBayResponseException error) {

            }
        }, requestManager, RequestTag.DELETEAD.toString()+"_"+selectad.getId());
    }

    @Override
    public void setTopPadding(int paddingTop) {

        // Keeps the current bottom padding and zeroes the sides, so the first row starts below a
        // header of paddingTop pixels.
        if(adRecycleView!=null) adRecycleView.setPadding(0, paddingTop, 0, adRecycleView.getPaddingBottom());
    }

    @Override
    public void adjustContentPosition(int contentMinHeight,int scrollY) {
        // scrollY is the header translation, negative once the header has moved up; the list
        // scrolls only when its offset differs. Example: translation −120 and offset 120 → no
        // scroll.
        if(adRecycleView!=null&&-scrollY!=adRecycleView.computeVerticalScrollOffset()){
            adRecycleView.scrollToWithOffset(scrollY);
        }
    }

    @Override
    public void OnRefresh() {

    }

    @Override
    public void OnScrollActionDone() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register in onCreate, and then removes all requests made through this
        // fragment's request manager.
        BusManager.getInstance().unregister(this);
        requestManager.removeAllRequest();

    }


}

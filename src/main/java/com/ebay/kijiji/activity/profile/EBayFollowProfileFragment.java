/*
 * Loads one user's followers or followees page by page into a recycler list that sits inside a
 * sectioned tab pager, and keeps the pager's shared top view in step with the list's scroll. The
 * calls must come in order: onCreate builds the managers and the backing list, and onViewCreated
 * reads the arguments and builds the adapter. The public refreshAll resets paging and requests
 * page 0, and no page is fetched until it runs, because onLoadMore needs a non-empty list.
 * Response callbacks update totalNumber and pageNum, then post list and tab-title changes to the
 * UI thread through the activity captured when the request was made.
 */
package com.ebay.kijiji.activity.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.activity.discover.EBayDiscoverActivity;
import com.ebay.kijiji.activity.vip.EBayViewItemPageActivity;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.manager.ad.EBayAdManager;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.manager.profile.handler.ProfileResponseHandler;
import com.ebay.kijiji.model.ad.EBayAd;
import com.ebay.kijiji.model.profile.EBayProfile;
import com.ebay.kijiji.model.profile.EBayUserProfileList;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.utils.ConstantUtils;
import com.ebay.kijiji.utils.FunctionUtils;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.view.EBayPlaceholderView;
import com.ebay.kijiji.view.adapter.EBayUserAdapter;
import com.ebay.kijiji.view.recycleView.EBayRecycleView;
import com.ebay.kijiji.view.sectionedViewPager.SectionedViewPagerContent;

import java.util.ArrayList;

/**
 * Tab page listing either the followers or the followees of one user, chosen by the TYPE_KEY
 * argument. Results are loaded page by page and appended through the adapter, with the tab title
 * showing the server's total count.
 */
public class EBayFollowProfileFragment extends SectionedViewPagerContent{

    /**
     * Bundle keys read by initArguments. The TYPE_KEY value is compared with Type.toString, so it
     * must be exactly FOLLOWER or FOLLOWING.
     */
    public static final String USEREMAIL = "USEREMAIL";
    public static final String USERID = "USERID";
    public static final String SCREENTYPE = "SCREENTYPE";
    /**
     * Callers should use this constant and not a literal, because the key's text is not the same
     * as the field name.
     */
    public static final String TYPE_KEY = "TYEPKEY";
    public static final String TABPOSITION = "TABPOSITION";
    public static final String OWN_PROFILE = "OWN_PROFILE";

    private EBayProfileManager profileManager;
    private EBayAPIRequestManager requestManager;
    private EBayRecycleView profileRecycleView;
    private EBayUserAdapter profileListAdapter;
    /**
     * Passed to the adapter's constructor. Item and image clicks use the adapter position directly
     * as an index into it, and updateUserView and removeUserByUserID change it in place.
     */
    private ArrayList<EBayProfile> mProfiles;
    private String mUserEmail;
    private String mUserId;
    private String mScreenName;
    private boolean mOwnProfile;
    private int tabPosition;

    private int BOTTOM_PADDING_ADJUST = 0;
    /**
     * Set by getProfilesAction and cleared by either response callback. While it is true,
     * onLoadMore starts no request and refreshFollowerList skips its adapter notify.
     */
    private boolean loading;
    /**
     * Total count reported by the last response. onLoadMore compares the list size with it to
     * decide whether another page exists, and the tab title shows it.
     */
    private int totalNumber;
    /**
     * Zero-based index of the next page to request. Each successful response increments it,
     * refreshData resets it to 0, and a value above 0 shows that at least one page has loaded.
     */
    private int pageNum;
    /**
     * Holds a Type ordinal. It stays -1 when TYPE_KEY matches neither constant, and then
     * getProfilesAction sends no request.
     */
    private int type = -1;
    private int scrollY = 0; // the scroll Y of the list for this position in the tab


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view exists, so mProfiles is non-null by the time initRecycleView hands
        // it to the adapter.
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recycle_list_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must run first, because setProfileList needs the adapter that initView creates.
        initView();
        setProfileList();
    }

    private void setProfileList(){
        // Only for a logged-in viewer, this passes the cached list, which getFollowees fills for
        // the viewer's own profile, to the adapter through setFollowerProfile.
        if (EBayProfileManager.getInstance().isLogged())
            refreshFollowerList(EBayProfileManager.getInstance().getFollowerCache());
    }

    private void refreshFollowerList(ArrayList<EBayProfile> profiles){
        if(profileListAdapter != null) {
            profileListAdapter.setFollowerProfile(profiles);
            // While a request is in flight the redraw is skipped, and the response's setUsers call
            // follows.
            if(!loading)
                profileListAdapter.notifyAdsChanged(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An empty list after at least one fetch means the server returned no users, so the
        // placeholder is shown. On first creation pageNum is 0, so nothing is shown before the
        // first load.
        if (mProfiles.size() == 0  && pageNum > 0)
            profileListAdapter.setEmptyView();
    }

    /**
     * Marks as following each profile in profileList whose id appears in the cached list,
     * comparing every pair. For example, cache ids {a, b} and page ids {b, c} flag only b. Nothing
     * changes when the cache is null.
     */
    private void checkFollowers(ArrayList<EBayProfile> profileList){
        ArrayList<EBayProfile> followerList = EBayProfileManager.getInstance().getFollowerCache();
        if (followerList != null){
            for (int i = 0 ; i < followerList.size(); i++) {
                for (int j = 0 ; j < profileList.size(); j++) {
                    if (followerList.get(i).getId().equals(profileList.get(j).getId()))
                        profileList.get(j).setFollowing(true);
                }
            }
        }
    }

    private void getFollowers(final Activity activity){
        // The page size comes from the ad manager's default. The callback may run off the UI
        // thread, which is why its UI work goes through runOnUiThread.
        profileManager.getFollowers(pageNum, EBayAdManager.getInstance().getDefaultPageSize(), false, requestManager, mUserId,
                new ProfileResponseHandler<EBayUserProfileList>() {
                    @Override
                    public void onSuccess(EBayUserProfileList ebayUserProfile) {
                        // With no activity the UI and analytics are skipped and loading stays set,
                        // but pageNum still advances.
                        if(activity != null) {
                            loading = false;
                            final ArrayList<EBayProfile> profileList = ebayUserProfile.getProfilesList();
                            totalNumber = ebayUserProfile.getTotalNum();

                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    checkFollowers(profileList);
                                    if (profileListAdapter != null)
                                    {
                                        checkFollowers(profileList);
                                        profileListAdapter.setUsers(profileList);
                                        profileListAdapter.enableFooterView(false);
                                    }
                                    else
                                        mProfiles = profileList;

                                    // The title shows the server total and not the loaded count;
                                    // with a total of 42 it reads Followers (42).
                                    String title = mProfiles != null ? EBayApplication.context.getResources().getString(R.string.Followers) + " (" + totalNumber + ")" : EBayApplication.context.getResources().getString(R.string.Followers) + " (0)";
                                    if (getSectionedViewPager() != null)
                                        getSectionedViewPager().setTabTitle(tabPosition, title);
                                }
                            });
                            GA.trackScreenView(mOwnProfile ? "MyAdsFollower" : "OthersFollower", null);
                        }
                        // Advances even when activity was null, so the next load asks for the
                        // following page.
                        pageNum++;
                    }

                    @Override
                    public void onFailure(EBayResponseException error) {
                        loading = false;
                    }
                }
        );
    }

    private void getFollowees(final Activity activity){
        // Followees are requested with a fixed page size of 100 instead of the default size used
        // for followers.
        profileManager.getFollowees(pageNum, 100, false, requestManager, mUserId,
                new ProfileResponseHandler<EBayUserProfileList>() {
                    @Override
                    public void onSuccess(EBayUserProfileList ebayUserProfile) {
                        // Cleared before the activity check, so onLoadMore is unblocked even when
                        // the UI update is skipped.
                        loading = false;
                        if(activity != null) {
                            final ArrayList<EBayProfile> profileList = ebayUserProfile.getProfilesList();
                            totalNumber = ebayUserProfile.getTotalNum();

                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (profileListAdapter != null) {
                                        profileListAdapter.setUsers(profileList);
                                        profileListAdapter.enableFooterView(false);
                                    }
                                    else
                                        mProfiles = profileList;
                                    // For the viewer's own profile, the followee list is stored as
                                    // the cache that checkFollowers and setProfileList read. This
                                    // needs the pager to be attached.
                                    if (getSectionedViewPager() != null && mOwnProfile)
                                        EBayProfileManager.getInstance().setFollowerCache(mProfiles);

                                    String title = mProfiles != null ? EBayApplication.context.getResources().getString(R.string.Following) + " (" + totalNumber + ")" : EBayApplication.context.getResources().getString(R.string.Following) + " (0)";
                                    if (getSectionedViewPager() != null)
                                        getSectionedViewPager().setTabTitle(tabPosition, title);
                                }
                            });
                            if (mOwnProfile)
                                GA.trackScreenView("MyAdsFollowing", getActivity());
                            else
                                GA.trackScreenView("OthersFollowing", getActivity());
                        }
                        pageNum++;
                    }

                    @Override
                    public void onFailure(EBayResponseException error) {
                        loading = false;
                    }
                });
    }

    /**
     * Sets loading before dispatching. If type is -1 or mUserId is null, no request is sent and
     * loading is left true.
     */
    private void getProfilesAction(final Activity activity){
        loading = true;
        // Later pages show the footer spinner. This needs profileListAdapter to already exist.
        if (pageNum > 0)
            profileListAdapter.enableFooterView(true);

        if (type == Type.FOLLOWER.ordinal() && mUserId != null)
            getFollowers(activity);
        else if (type == Type.FOLLOWING.ordinal() && mUserId != null)
            getFollowees(activity);
    }

    private void initData() {
        requestManager =  new EBayAPIRequestManager(getActivity());
        if (mProfiles == null) {
            mProfiles = new ArrayList<>();
        }
        profileManager = new EBayProfileManager(getActivity());
    }

    private void initView() {
        initArguments();
        initRecycleView();
        initContentAdjustment();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Reads the Bundle into fields. initView and refreshInit call it again, so it must tolerate
     * repeated calls.
     */
    private void initArguments(){
        if (getArguments()!= null) {
            mUserEmail = getArguments().getString(USEREMAIL);
            mUserId = getArguments().getString(USERID);
            mScreenName = getArguments().getString(SCREENTYPE);
            mOwnProfile = getArguments().getBoolean(OWN_PROFILE);
            // getString(TYPE_KEY) is dereferenced directly, so arguments without this key throw a
            // NullPointerException here.
            if (getArguments().getString(TYPE_KEY).equals(Type.FOLLOWER.toString()))
                type = Type.FOLLOWER.ordinal();
            else if (getArguments().getString(TYPE_KEY).equals(Type.FOLLOWING.toString()))
                type = Type.FOLLOWING.ordinal();

            // A missing or negative TABPOSITION leaves tabPosition at its default of 0.
            if (getArguments().getInt(TABPOSITION, -1) >= 0) {
                tabPosition = getArguments().getInt(TABPOSITION, -1);
            }
        }
    }

    /**
     * A non-null mUserEmail selects the variant whose button opens the discover screen. A null one
     * selects a title and description with the button disabled. A type of -1 gets only the image
     * in either case.
     */
    private EBayPlaceholderView initPlaceHolder(){
        EBayPlaceholderView placeholderView = new EBayPlaceholderView(getActivity());
        if(mUserEmail != null){
            placeholderView.setPlaceholderImage(R.drawable.zero_follow);
            if (type == Type.FOLLOWING.ordinal()) {
                placeholderView.setPlaceholderDescription(getActivity().getString(R.string.ZeroFollowingDescription));
                placeholderView.setPlaceholderButtonTitle(getActivity().getString(R.string.ZeroFollowingButton));
            }
            else if (type == Type.FOLLOWER.ordinal()) {
                placeholderView.setPlaceholderDescription(getActivity().getString(R.string.ZeroFollowerDescription));
                placeholderView.setPlaceholderButtonTitle(getActivity().getString(R.string.ZeroFollowerButton));
            }
            placeholderView.setPlaceholderButtonAction(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), EBayDiscoverActivity.class);
                    intent.putExtra("VIEWPAGEPOSITION", 1);
                    startActivity(intent);
                }
            });
        }
        else{
            placeholderView.setPlaceholderImage(R.drawable.zero_other);
            placeholderView.enablePlaceholderButton(false);

            if (type == Type.FOLLOWING.ordinal()) {
                placeholderView.setPlaceholderTitle(getActivity().getString(R.string.ZeroFollowingTitle));
                placeholderView.setPlaceholderTitleEnable(true);
                placeholderView.setPlaceholderDescription(getActivity().getString(R.string.ZeroFollowingDescriptionOtherUser));
            }
            else if (type == Type.FOLLOWER.ordinal()) {
                placeholderView.setPlaceholderTitle(getActivity().getString(R.string.ZeroFollowerTitle));
                placeholderView.setPlaceholderTitleEnable(true);
                placeholderView.setPlaceholderDescription(getActivity().getString(R.string.ZeroFollowerDescriptionOtherUser));
            }
        }

        return placeholderView;
    }

    /**
     * Needs getView to be non-null and the host activity to be an EBayActivity, because that cast
     * is made here and in getCorrespondingRecycleViewHeight.
     */
    private void initRecycleView(){
        final EBayPlaceholderView placeholderView = initPlaceHolder();
        profileRecycleView = (EBayRecycleView)getView().findViewById(R.id.resultRecycleView);
        profileListAdapter = new EBayUserAdapter(mProfiles, R.layout.viewholder_ebayprofile_list, false, true, false, placeholderView, null, EBayUserAdapter.RecycleType.ListView, profileRecycleView.getCustomLayoutManager(profileRecycleView.getViewType().toString()), type, requestManager, new EBayUserAdapter.EBayProfileAdapterViewListener() {
            @Override
            public void onItemClicked(int position, View view) {
                // The adapter position is used directly as the index into mProfiles.
                EBayProfile profile = mProfiles.get(position);
                Intent intent = new Intent(getActivity(),
                        ProfileActivity.class);
                intent.putExtra("USER_ID", profile.getId());
                getActivity().startActivity(intent);
                if (mOwnProfile)
                    GA.trackEvent(type == Type.FOLLOWER.ordinal() ? "MyAdsFollower" : "MyAdsFollowing", "AdClick", getActivity());
                else
                    GA.trackEvent(type == Type.FOLLOWER.ordinal() ? "OthersFollower" : "OthersFollowing", "AdClick", getActivity());
            }

            @Override
            public void onAdsClicked(int position, int adPosition,View view) {

            }

            @Override
            public void onFavouriteIconClicked(int position) {

            }

            @Override
            public void onUserImageClicked(int position) {
                EBayProfile profile = mProfiles.get(position);
                Intent intent = new Intent(getActivity(),
                        ProfileActivity.class);
                intent.putExtra("USER_ID", profile.getId());
                getActivity().startActivity(intent);
                if (mOwnProfile)
                    GA.trackEvent(type == Type.FOLLOWER.ordinal() ? "MyAdsFollower" : "MyAdsFollowing", "UserClick", "UserId=" + profile.getId(), getActivity());
                else
                    GA.trackEvent(type == Type.FOLLOWER.ordinal() ? "OthersFollower" : "OthersFollowing", "UserClick", "UserId=" + profile.getId(), getActivity());
            }
        });
        // Any type other than FOLLOWER, including -1, takes the Following labels.
        profileListAdapter.setTrackingView(type == Type.FOLLOWER.ordinal() ? (mOwnProfile ? "MyAdsFollower" : "OthersFollower") : (mOwnProfile ? "MyAdsFollowing" : "OthersFollowing"));
        // Adds top padding equal to the status bar plus toolbar height of the host activity.
        profileRecycleView.addRecycleViewPadding(0, ((EBayActivity)getActivity()).getStatusAndToolbarHeight(), 0, 0);

        profileRecycleView.initRecycleViewSetting(profileListAdapter, new EBayRecycleView.EBayRecycleViewListener() {

            @Override
            public void initContentAdjustment(int footerHeight) {
                if (getActivity() != null && getSectionedViewPager() != null) {
                    // The placeholder height comes from footerHeight plus 4 times the DPI factor,
                    // run through getCorrespondingRecycleViewHeight. For example, DPI 3 and footer
                    // 1000 give 1012 before the bar heights are subtracted.
                    placeholderView.setLayoutParams(new ViewGroup.LayoutParams(UIUtils.getDeviceWidth(), getCorrespondingRecycleViewHeight((int) (UIUtils.getDeviceDPI() * 4) + footerHeight)));
                    profileListAdapter.setRecycleViewHeight(getCorrespondingRecycleViewHeight(footerHeight));
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (getSectionedViewPager() != null) {
                    // Moves the shared top view before the pager listener is told the scroll
                    // direction.
                    translateOffset(dy);
                    if (dy > 0)
                        getSectionedViewPager().getListener().OnScrollDown();
                    else if (dy < 0) {
                        getSectionedViewPager().getListener().OnScrollUp();
                    }
                }
            }

            @Override
            public void onLoadMore() {
                // Runs only when at least one item is loaded and no request is pending. For
                // example, 20 loaded of 35 fetches the next page, while 35 of 35 only adjusts the
                // header and footer.
                if (mProfiles.size() > 0  && !loading) {
                    if (mProfiles.size() < totalNumber) {
                        getProfilesAction(getActivity());
                        profileListAdapter.enableFooterView(true);
                    } else {
                        profileListAdapter.headerFooterViewAdjustment();
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }
        }, getString(R.string.mostRecentUser));

    }

    /**
     * Only the current tab moves the shared top view, so scrolling a hidden tab has no visible
     * effect. The type check excludes the -1 case.
     */
    private void translateOffset(int dy){
        if(getSectionedViewPager().getCurrentTab() == tabPosition){
            if(type == Type.FOLLOWING.ordinal() || type == Type.FOLLOWER.ordinal()) {
                // Accumulates raw dy, so scrollY tracks the list's offset until
                // adjustContentPosition overwrites it.
                scrollY += dy;
                getSectionedViewPager().translateTopView(scrollY);
            }
        }
    }

    /**
     * Subtracts the status and toolbar height, the action bar, the sliding tab height and 3 times
     * the DPI factor. For example, 1920 - 300 - 168 - 144 - 9 = 1299 with a DPI factor of 3.
     */
    private int getCorrespondingRecycleViewHeight(int maxHeight) {
        return maxHeight - ((EBayActivity)getActivity()).getStatusAndToolbarHeight() - UIUtils.getActionBarHeight() - getSectionedViewPager().getSlidingTabHeight() - (int)(3 * UIUtils.getDeviceDPI());
    }

    /**
     * On Lollipop and later, it opens the item page with a shared-element transition between the
     * card and its image. Below that, it starts the page with a plain intent carrying no extras.
     */
    private void goToDetailPage(EBayAd ad, View sharedView) {
        if (FunctionUtils.isSDKVersion(Build.VERSION_CODES.LOLLIPOP)){
            Intent intent = new Intent(getActivity(), EBayViewItemPageActivity.class);
            intent.putExtra("EBAYAD", ad);
            Pair<View, String> p1 = Pair.create(sharedView, ConstantUtils.ADCARDVIEW);
            // sharedView must contain the eBayAdGridViewImage child for the second transition
            // pair.
            Pair<View, String> p2 = Pair.create((ImageView) sharedView.findViewById(R.id.eBayAdGridViewImage), ConstantUtils.ADIMAGEVIEW);
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), p1, p2);
            getActivity().startActivity(intent, options.toBundle());
        }
        else{
            getActivity().startActivity(new Intent( getActivity(), EBayViewItemPageActivity.class));
        }
    }

    @Override
    protected void initContentAdjustment() {
        // The listener removes itself only after a layout pass in which the pager is attached, so
        // it keeps firing until then.
        profileRecycleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (getSectionedViewPager() != null) {
                    setTopPadding(getSectionedViewPager().getTopViewHeight());
                    // Aligns the list with the top view's current translation, so switching tabs
                    // does not show a jump.
                    adjustContentPosition(getSectionedViewPager().getTabContentMinHeight(), getSectionedViewPager().getTopViewTranslationY());
                    profileRecycleView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    @Override
    public void OnRefresh() {
    }

    @Override
    public void OnScrollActionDone() {

    }

    /**
     * Order matters: the data step clears the list and requests page 0, the view step rebuilds the
     * adapter, and then the follower cache is pushed into that new adapter.
     */
    public void refreshAll(Activity activity){
        refreshData(activity);
        refreshView();
        setProfileList();
    }

    private void refreshInit(){
        // Rebuilds the managers and arguments only when mProfiles is null, which covers a call to
        // refreshAll before onCreate has run.
        if (mProfiles == null){
            initData();
            initArguments();
        }
    }

    private void refreshData(Activity activity){
        refreshInit();
        // Clearing the list and resetting pageNum before the request means the first response
        // starts a fresh list.
        mProfiles.clear();
        pageNum = 0;
        getProfilesAction(activity);
    }

    private void refreshView(){
        // Skipped while detached. initView re-reads the arguments, creates a new adapter over
        // mProfiles and registers a new layout listener.
        if (getActivity()!= null) {
            initView();
            setProfileList();
            profileListAdapter.resetFooterView();
        }
    }

    public String getTabTitle(){
        String typeName =  type == Type.FOLLOWER.ordinal() ? EBayApplication.context.getResources().getString(R.string.Followers) : EBayApplication.context.getResources().getString(R.string.Following);
        // Uses the local list size, unlike the callbacks, which use the server total. With 20 of
        // 35 loaded this shows (20), while the callbacks set (35).
        return mProfiles != null ? typeName + " (" + mProfiles.size() + ")" : typeName + " (0)";
    }

    /**
     * Acts only when this tab is not the visible one. A non-null profile with sameUser is
     * prepended and marked as following; any other non-null profile is removed by id. The empty,
     * footer or plain state is then chosen from the new list size.
     */
    public void updateUserView(EBayProfile profile, boolean sameUser){
        if (profileListAdapter != null && getSectionedViewPager().getCurrentTab() != tabPosition) {
            if (profile != null && sameUser) {
                profile.setFollowing(true);
                mProfiles.add(0, profile);
            } else if (profile != null) {
                removeUserByUserID(profile.getId());
            }

            if (mProfiles.size() == 0) {
                profileListAdapter.setEmptyView();
                // Keeps the list offset matched to the shared top view after the content change.
                profileRecycleView.scrollToWithOffset(getSectionedViewPager().getTopViewTranslationY());
            } else if (profileListAdapter.hasDummyFooter()) {
                profileListAdapter.enableFooterView(true);
                profileRecycleView.scrollToWithOffset(getSectionedViewPager().getTopViewTranslationY());
            } else {
                profileListAdapter.enableFooterView(false);
            }
            profileListAdapter.notifyAdsChanged(false);
        }
    }

    /**
     * Removes only the first profile with a matching id, and every profile in the list must have a
     * non-null id.
     */
    private void removeUserByUserID(String userID){
        for (int i= 0 ; i < mProfiles.size(); i++){
            if (mProfiles.get(i).getId().equals(userID)){
                mProfiles.remove(i);
                break;
            }
        }
    }

    @Override
    public void setTopPadding(int topPadding) {
        if(profileRecycleView != null)
            profileRecycleView.setPadding(0, topPadding, 0, profileRecycleView.getPaddingBottom());
    }

    @Override
    public void adjustContentPosition(int minHeight, int translationY) {
        if (profileRecycleView != null) {
            // translationY becomes more negative as the top view moves up. For example, a
            // translation of -200 with a list offset of 0 sets scrollY to 200 and scrolls the list
            // to match.
            if(translationY*-1 != profileRecycleView.computeVerticalScrollOffset()) {
                scrollY = -1 * translationY;
                profileRecycleView.scrollToWithOffset(translationY);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the requests tracked by this fragment's request manager when the fragment is
        // destroyed.
        requestManager.removeAllRequest();
    }

    /**
     * The ordinal is stored in type and passed to the adapter, and toString is matched against
     * TYPE_KEY. Reordering the constants changes the ordinals.
     */
    public enum Type { FOLLOWER, FOLLOWING }

    private enum RequestTag {
        GETFOLLOWER
    }

}

/*
 * Shows a fixed collection of ads as a grid under a strip of seller avatars, and keeps their
 * watch-list state up to date. onCreate reads the collection id, builds the views in init and only
 * then calls setCollection, because the fetch and the title need the request manager, adapters and
 * toolbar that init creates. Fetched ads run through applyDiscount and then updateViewAfterGotAds.
 * That method marks favourites, fills the grid, counts ads per seller to build the avatar strip,
 * and starts a background reload of watch-list ids. When that reload finishes it re-marks mAds.
 * Scrolling the grid moves the toolbar, slider and avatar strip up by the total scroll in realY.
 */
package com.ebay.kijiji.activity.collection;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apptentive.android.sdk.Apptentive;
import com.daimajia.slider.library.SliderLayout;
import com.ebay.kijiji.Log;
import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.activity.profile.ProfileActivity;
import com.ebay.kijiji.activity.vip.EBayVIPViewPagerActivity;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.manager.ad.EBayAdManager;
import com.ebay.kijiji.manager.ad.EBayAdsDataFlowManager;
import com.ebay.kijiji.manager.ad.handler.AdResponseHandler;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.category.EBayCategoryManager;
import com.ebay.kijiji.model.EBayPage;
import com.ebay.kijiji.model.ad.EBayAd;
import com.ebay.kijiji.model.network.EBayNetworkCache;
import com.ebay.kijiji.model.profile.EBayProfile;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.utils.ACache;
import com.ebay.kijiji.utils.BitmapUtils;
import com.ebay.kijiji.utils.SpacesItemDecoration;
import com.ebay.kijiji.utils.StringUtils;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.view.EBayPlaceholderView;
import com.ebay.kijiji.view.adapter.EBayAdAdapter;
import com.ebay.kijiji.view.adapter.EBayUserAdapter;
import com.ebay.kijiji.view.recycleView.EBayRecycleView;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EBayAdsCollectionActivity extends EBayActivity implements EBayUserAdapter.EBayProfileAdapterViewListener {
    /**
     * Intent extra keys: COLLECTION_ID is read in onCreate and DISCOUNT_MAP is written in
     * goToDetailPage.
     */
    public static final String QUERY = "QUERY";
    public static final String DISCOUNT_MAP = "DISCOUNT_MAP";
    public static String COLLECTION_ID = "collection_id";
    private TextView toolbarTextView;
    Toolbar toolbar;
    private RelativeLayout relativeLayout;
    private EBayAPIRequestManager requestManager;
    private RecyclerView userProfileScroll;
    private LinearLayout userProfileContainer;
    private RelativeLayout promotionSliderLty;
    private SliderLayout promotionSlider;
    private ToolbarStyle style;
    private EBayRecycleView adRecycleView;
    private ArrayList<EBayAd> adsList;
    private EBayAdAdapter adGridAdapter;
    private UserHeadAdapter userHeadAdapter;
    private ArrayList<EBayProfile> mUserList;
    private String collectionId = "";
    private ArrayList<EBayAd> mAds;
    private int realY = 0;//the sum scroll height of RecycleView,for RecyclerView itself,it just adjust the headline Y position
    /**
     * Set once in onWindowFocusChanged to half the device width plus 55 scaled by the device
     * density factor. For example, a width of 1080 with a factor of 3 gives 540 + 165 = 705.
     */
    int ltyHeight = 0;
    int userHeaderHeight = 0;
    HashMap<String,String> discountMap = new HashMap<String,String>();
    /**
     * Makes the header measurements in onWindowFocusChanged run only on the first focus change.
     */
    boolean first = true;
    public final String UPDATESCROLLVIEW = "UPDATESCROLLVIEW";
    /**
     * Stays 0 here and is passed to the detail page under the UPDATESCROLLVIEW key.
     */
    private int updateScrollViewMark = 0;
    /**
     * Prefixes joined with an ad id to tag each watch-list request separately, e.g. ADDWATCHLIST_
     * plus the id.
     */
    public final String ADDWATCHLIST = "ADDWATCHLIST_";
    public final String DELETEWATCHLIST = "DELETEWATCHLIST_";
    private int previousPosition = 0;
    /**
     * Starts empty so setFavouriteAdsFromIDs can loop safely before the background task has
     * returned any ids.
     */
    private ArrayList<String> favouriteAdsID;
    private AsyncTask<Void, Void, ArrayList<String>> watchListIDAsyncTask;
    private ACache cache;

    /**
     * Read when the grid adapter is built in initRecyclerView, which runs from init before
     * setCollection assigns a new value.
     */
    private String adsenseKeyword = "car";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);
        setStyle(Style.HAS_TOOLBAR);
        // The cache must exist before the cached ad list is read just below.
        cache = ACache.get(this);

        // With no extra, collectionId stays "" and the cache key below becomes just "ads".
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(COLLECTION_ID)) {
            collectionId = getIntent().getExtras().getString(COLLECTION_ID);
        }

        adsList = (ArrayList<EBayAd>) cache.getAsObject(collectionId + "ads");
        if(adsList == null)
            adsList = new ArrayList<>();
        adsList = new ArrayList<>();

        // Filled later by getFavouriteAdsInBg's onPostExecute.
        favouriteAdsID = new ArrayList<>();

        Log.d("collection id: " + collectionId);
        // init has to come before setCollection, which writes to toolbarTextView and starts a
        // request through requestManager.
        init();
        setStatusBarTranslucent();

        setCollection();

        GA.trackScreenView("Collection/" + collectionId, this);

    }

    private void setCollection() {

        // The keyword and toolbar title are fixed here rather than derived from collectionId.
        adsenseKeyword = "NDP2016";
        toolbarTextView.setText("NDP2016");

        HashSet<String> hashSet = new HashSet<>(Arrays.asList("133642057,133824221,134407791,134544520,134610144,134621627," +
                "137145440,139204593,146763574,152426317,153039980,153449185,154031968,154032094," +
                "154211409,160510380,162489379,163712928,168919463,168919747,168920391,168921711," +
                "168921951,168922011,168922348,168922911,168922957,168922963,168924264,168952576,168953143,168954176,168954354,168954406,168954626,168957594,168959935,169692184,169772247,169779922,169930212,170318912,170602453,170654053,170983492,171031911,171180629,171194193,171199373,171206209,171258455,171264970,171305010,171327646,171432156,171503503,171513964,171519985,171533636,171563437,171575027,171584879,171587289,171628081,171636127,171689163,171707963,171740731,171741035,171741053,171748000,171748515,171748743,171748933,171767753,171788026,171813398,171837402,171840822,171841010".split(",")));

        // The ids are sent to the ad manager as one comma-separated string in a single multi-id
        // request.
        getAdsByMultipleId("133642057,133824221,134407791,134544520,134610144,134621627," +
                "137145440,139204593,146763574,152426317,153039980,153449185,154031968,154032094," +
                "154211409,160510380,162489379,163712928,168919463,168919747,168920391,168921711," +
                "168921951,168922011,168922348,168922911,168922957,168922963,168924264,168952576,168953143,168954176,168954354,168954406,168954626,168957594,168959935,169692184,169772247,169779922,169930212,170318912,170602453,170654053,170983492,171031911,171180629,171194193,171199373,171206209,171258455,171264970,171305010,171327646,171432156,171503503,171513964,171519985,171533636,171563437,171575027,171584879,171587289,171628081,171636127,171689163,171707963,171740731,171741035,171741053,171748000,171748515,171748743,171748933,171767753,171788026,171813398,171837402,171840822,171841010");

    }

    private void setCollectionUser(HashMap<String, Integer> map) {

        mUserList = new ArrayList<>();

        // Entries are sorted by their count, comparing o2 to o1 so the order is descending. For
        // example, {a=3, b=1, c=2} becomes a, c, b, which puts the sellers with the most ads first
        // in the strip.
        Object[] entries = map.entrySet().toArray();
        Arrays.sort(entries, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return ((Map.Entry<String, Integer>) o2).getValue()
                        .compareTo(((Map.Entry<String, Integer>) o1).getValue());
            }
        });
        for (Object e : entries) {
            EBayProfile eBayProfile = new EBayProfile();
            eBayProfile.setId(((Map.Entry<String, Integer>) e).getKey());
            // The random query value makes the picture URL differ on every call, so an image
            // cached under an earlier URL is not reused.
            Log.d("collection set profile pic: " + "https://profile.gumtree.sg/api/users/" + eBayProfile.getId() + "/files/profilePic/small?t=" + Math.random());
            eBayProfile.setProfilePic("https://profile.gumtree.sg/api/users/" + eBayProfile.getId() + "/files/profilePic/small?t=" + Math.random());
            mUserList.add(eBayProfile);
        }

        Log.d("collection setCollection User: " + mUserList.size());

        // addUser appends to the adapter's own list rather than replacing it. onItemClicked
        // resolves positions against this activity's mUserList.
        userHeadAdapter.addUser(mUserList,false);

    }

    private void getAdsByMultipleId(String adIds) {
        // Fetches only while adsList is empty. Otherwise the list already held is shown again
        // after 300 ms through a Handler created on this thread.
        if(adsList.size() == 0) {
            EBayAdManager.getInstance().getAdsByMultipleId(new AdResponseHandler<EBayPage<EBayAd>>() {
                @Override
                public void onSuccess(EBayPage<EBayAd> ebayPage) {
                    final ArrayList<EBayAd> ads = ebayPage.getList();
                    // The views are updated inside runOnUiThread, so every change to the adapter
                    // and views happens on the UI thread whichever thread delivers the response.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adsList = ads;
                            // Discounts are applied before the views are updated so the grid shows
                            // the original price on first bind; discountMap stays empty until
                            // discounts are loaded, which leaves the ads unchanged.
                            applyDiscount(discountMap,adsList);
                            updateViewAfterGotAds(adsList);
                            // Stored under the same collectionId + "ads" key that onCreate reads,
                            // with 600 * 6 = 3600 passed as the save time.
                            cache.put(collectionId + "ads", ads, 600 * 6);
                        }
                    });
                }
                @Override
                public void onFailure(EBayResponseException exception) {
                }
            }, adIds, EBayAdManager.getInstance().getDefaultPageSize(), false, requestManager, RequestTag.GETMYAD + "_P" + 0, new EBayNetworkCache(false, 0));
        } else {
            new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateViewAfterGotAds(adsList);
                    }
            }, 300);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the requests registered with this activity's request manager, including the ad
        // fetch and any watch-list add or delete calls.
        requestManager.removeAllRequest();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClicked(int position, View view) {
        // Positions outside mUserList are ignored. A valid position opens the profile screen with
        // the seller id under USER_ID.
        if(position < mUserList.size()) {
            String userId = mUserList.get(position).getId();
            Intent intent = new Intent(this, ProfileActivity.class);
            intent.putExtra("USER_ID", userId);
            startActivity(intent);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (first) {
            // Device sizes are read here on the first focus change rather than in onCreate, and
            // the result is kept in ltyHeight.
            ltyHeight = (int) (UIUtils.getDeviceWidth() / 2 + (55 * UIUtils.getDeviceDPI()));
            // The avatar strip is pushed down by the slider area. The grid is padded by that
            // height plus 105 converted to pixels, so its first row starts below both headers.
            userProfileContainer.setPadding(0, ltyHeight, 0, 0);
            userHeaderHeight = BitmapUtils.getRealPixel(105, this) + ltyHeight;
            adRecycleView.addRecycleViewPadding(0, userHeaderHeight, 0, 0);
            first = false;
        }
        if (hasFocus) {
            // Runs on every gain of focus, not only the first.
            Apptentive.engage(this, "AdsCollection");
        }
    }

    public void initRecyclerView() {

        // The list is handed to the adapter at construction. The click callbacks and
        // refreshFavView index into this same list by adapter position.
        mAds = new ArrayList<>();

        // The placeholder is configured for the no-ads case and given to the adapter. It is sized
        // later in initContentAdjustment.
        final EBayPlaceholderView placeHolderView = new EBayPlaceholderView(this);
        placeHolderView.setPlaceholderImage(R.drawable.zero_nouserfound);
        placeHolderView.setPlaceholderTitleEnable(true);
        placeHolderView.setPlaceholderTitle(getString(R.string.ZeroNoAdsFoundTitle));
        placeHolderView.setPlaceholderDescription(getString(R.string.ZeroNoAdsFoundDescription));
        placeHolderView.enablePlaceholderButton(false);

        adGridAdapter = new EBayAdAdapter(adsenseKeyword, this, mAds, R.layout.viewholder_ebayad_grid, true,
                false, placeHolderView, null, EBayAdAdapter.RecycleType.GridView, adRecycleView.getCustomLayoutManager(adRecycleView.getViewType().toString()), new EBayAdAdapter.EBayAdAdapterViewListener() {
                    @Override
                    public void onItemClicked(int position, View view) {

                        EBayAd ad = mAds.get(position);

                        GA.trackEvent("Collection", "WatchlistAdd", "CollectionId=" + collectionId + ",AdId=" + ad.getId(), EBayAdsCollectionActivity.this);
                        goToDetailPage(position);
                    }

                    @Override
                    public void onRightBottomIconClicked(int position, boolean add) {

                        EBayAd ad = mAds.get(position);

                        // The branch follows the ad's favourite flag as it is when the callback
                        // runs, not the add argument. A true flag sends an add request and a false
                        // flag sends a delete.
                        if (ad.getFavourite()) {
                            EBayAdManager.getInstance().addWatchListAdsById(ad.getId(), requestManager, ADDWATCHLIST + mAds.get(position).getId());
                            GA.trackEvent("Collection", "WatchlistAdd", "CollectionId=" + collectionId + ",AdId=" + ad.getId(), EBayAdsCollectionActivity.this);
                        } else {
                            EBayAdManager.getInstance().deleteWatchListAdsById(ad.getId(), requestManager, DELETEWATCHLIST + mAds.get(position).getId());
                            GA.trackEvent("Collection", "WatchlistRemove", "CollectionId=" + collectionId + ",AdId=" + ad.getId(), EBayAdsCollectionActivity.this);
                        }
                    }

                    @Override
                    public void onCenterBottomIconClicked(int position) {
                    }

                    @Override
                    public void onLeftBottomIconClicked(int position) {
                    }

                    @Override
                    public void onUserImageClicked(int position) {

                        String userId = mAds.get(position).getUserId();

                        Intent intent = new Intent(EBayAdsCollectionActivity.this, ProfileActivity.class);
                        intent.putExtra("USER_ID", userId);
                        startActivity(intent);
                    }
                });

        adRecycleView.initRecycleViewSetting(adGridAdapter, new EBayRecycleView.EBayRecycleViewListener() {
            @Override
            public void onLoadMore() {

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // realY holds the total vertical scroll. For example, scrolling by 120 and then by
                // 30 gives 150, so each header is translated to -150.
                realY = realY + dy;
                Log.d("height realY: " + realY);
                //for escaping the ltyHeight translate
                if (realY >= 0) {
                    if(userProfileContainer != null) {
                        userProfileContainer.setTranslationY(-realY);
                    }
                    if(promotionSliderLty != null) {
                        promotionSliderLty.setTranslationY(-realY);
                    }
                    if(toolbar != null) {
                        toolbar.setTranslationY(-realY);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }

            @Override
            public void initContentAdjustment(int fullHeight) {
                // The usable height is the full height minus the status bar and toolbar. Both the
                // placeholder and the adapter get that height.
                int status_height = getStatusAndToolbarHeight();
                placeHolderView.setLayoutParams(new ViewGroup.LayoutParams(UIUtils.getDeviceWidth(), fullHeight - status_height));
                adGridAdapter.setRecycleViewHeight(fullHeight - status_height);
            }
        }, getString(R.string.mostRecentAd));

    }

    public void updateViewAfterGotAds(final ArrayList<EBayAd> ads) {

        if(adRecycleView != null) {
            // Each new list is shown from the top.
            adRecycleView.scrollToPosition(0);
        }

        // Favourites are marked before the list reaches the adapter, so the first bind already
        // shows the watch-list state known so far.
        setFavouriteAdsFromIDs(ads);

        adGridAdapter.enableFooterView(false);
        adGridAdapter.setAds(ads);

        // Counts ads per seller id. For example, ads from u1, u2 and u1 give {u1=2, u2=1}, which
        // setCollectionUser turns into the ordered avatar strip.
        HashMap<String, Integer> map = new HashMap<String, Integer>();

        for (int i = 0; i < ads.size(); i++) {
            if (map.containsKey(ads.get(i).getUserId())) {
                int count = map.get(ads.get(i).getUserId()) + 1;
                map.put(ads.get(i).getUserId(), count);
            } else {
                map.put(ads.get(i).getUserId(), 1);
            }
            Log.d("collection updateViewAfterGotAds, getPictureList number: " + ads.get(i).getPictureList().size());
            for (int j = 0; j < ads.get(i).getPictureList().size(); j++) {
                Log.d("collection, picture: " + ads.get(i).getPictureList().get(0).getLarge());
            }
        }

        setCollectionUser(map);

        // Watch-list ids are reloaded each time ads arrive. When they come back, refreshFavView
        // marks mAds again.
        getFavouriteAdsInBg();

    }

    public void applyDiscount(HashMap<String, String> discount, ArrayList<EBayAd> ads) {
        // no discount data has been loaded
        if (discount == null) {
            return;
        }
        Log.d("discountMap id: " + discount.size());
        // Only ads whose id is a key in the map change, and their original price is set to the
        // mapped string. Ads without an entry are left as they are.
        for (int i = 0; i < ads.size(); i++) {
            Log.d("discountMap id: " + ads.get(i).getId());
            if (discount.containsKey(ads.get(i).getId())) {
                Log.d("discountMap id containsKey: " + ads.get(i).getId());
                ads.get(i).setOriginalPrice(discount.get(ads.get(i).getId()));
            }
        }
    }

    public void goToDetailPage(int position) {
        // Only positions below adsList's size open the detail page.
        if(position < adsList.size()) {
            Intent intent = new Intent(this, EBayVIPViewPagerActivity.class);
            // The ad list is passed through the data-flow singleton, while the intent carries only
            // the position and small values.
            EBayAdsDataFlowManager.getInstance().setAds(mAds);
            intent.putExtra("SOURCEVIEW", "Collection/" + collectionId);
            intent.putExtra("EBAYPOSITION", position);
            intent.putExtra(UPDATESCROLLVIEW, (updateScrollViewMark));
            // A HashMap is Serializable, so it can go into the intent as it is.
            intent.putExtra(DISCOUNT_MAP, discountMap);
            // Non-job ads, and job ads with no matching text, send an empty price.
            intent.putExtra("PRICE", getJobPrice(adsList.get(position)));
            startActivity(intent);
        }
    }

    public void translateTopView(int offset) {

        int scrolledDistance = -offset;
        if (scrolledDistance < promotionSliderLty.getHeight()) {
            promotionSliderLty.setTranslationY(-promotionSliderLty.getHeight());
        } else {
            promotionSliderLty.setTranslationY(scrolledDistance);
        }
    }

    /**
     * For job ads, a pay pattern is searched first in the lowercased title and then, if that finds
     * nothing, in the description. A dollar amount or range is followed by "/" or "per" and a
     * unit. For example, the title "cashier $8/hr" matches "$8/hr", and "$10 - $12 per hour" also
     * matches.
     */
    private String getJobPrice(EBayAd ad) {
        String price = "";
        if(isJobCategory(ad)) {
            String title = ad.getTitle().toLowerCase();
            price = StringUtils.findRegularExpression(title,
                    "\\$(\\d+(\\.\\d+)?\\s*?-\\s*?\\$?\\d+(\\.\\d+)?|\\d+(\\.\\d+)?)" +
                            "\\s*?(\\/|per)\\s*?(mth|month|monthly|mnth|hr|hour|hourly|daily|day)");

            if (price.equals("")) {
                title = ad.getDescription().toLowerCase();
                price = StringUtils.findRegularExpression(title, "\\$(\\d+(\\.\\d+)?\\s*?-\\s*?\\$?\\d+(\\.\\d+)?|\\d+(\\.\\d+)?)" +
                        "\\s*?(\\/|per)\\s*?(mth|month|monthly|mnth|hr|hour|hourly|daily|day)");
            }
        }

        return price;
    }

    private boolean isJobCategory(EBayAd ebayAd) {
        // Decided only by the ad's category id, through the category manager.
        return EBayCategoryManager.getInstance().isJobCategory(ebayAd.getCategory().getId());
    }


    public void init() {
         toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The built-in title and navigation icon are cleared. The visible title is
        // toolbarTextView, which setCollection fills.
        toolbar.setCollapsible(true);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        toolbarTextView = (TextView) findViewById(R.id.toolbar_title);
        relativeLayout = (RelativeLayout) findViewById(R.id.parent_view);
        userProfileScroll = (RecyclerView) findViewById(R.id.user_profile_scroll);
        userProfileContainer = (LinearLayout) findViewById(R.id.user_profile_container);
        // Created here, so onDestroy and every request in this activity depend on init having run.
        requestManager = new EBayAPIRequestManager(this);

        promotionSlider = (SliderLayout) findViewById(R.id.slider);
        promotionSliderLty = (RelativeLayout) findViewById(R.id.sliderLty);

        // The guard means the spacing decoration is added only once, even if init runs again.
        if (adRecycleView == null) {
            adRecycleView = (EBayRecycleView) findViewById(R.id.ad_recycle_view);
            adRecycleView.addItemDecoration(new SpacesItemDecoration(2,(int) UIUtils.dip2px(3), 0));
        }

        adRecycleView.setViewType(EBayRecycleView.ViewType.GridView);
        adRecycleView.setLayoutManager(adRecycleView.getCustomLayoutManager(adRecycleView.getViewType().toString()));

        userHeadAdapter = new UserHeadAdapter(this, this);
        // The avatars scroll horizontally.
        userProfileScroll.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        userProfileScroll.setAdapter(userHeadAdapter);
        userProfileScroll.setPadding(0, 10, 0, 10);

        // Needs adRecycleView and its layout manager to be set up above.
        initRecyclerView();

        initDrawers(true,true);
        // First watch-list load. The result reaches only ads already in mAds; later lists are
        // marked in updateViewAfterGotAds.
        getFavouriteAdsInBg();

    }

    private void getDiscount(String discount) {

        discountMap = new HashMap<String,String>();
        try {
            JSONArray array = new JSONArray(discount);
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                String longStr = String.format("%.2f", Double.valueOf(jsonObject.getString("originalPrice")));
                Log.d("longStr: " + longStr);
                Log.d("jsonObject.getString(\"adId\") : " + jsonObject.getString("adId"));
                discountMap.put(jsonObject.getString("adId"), longStr);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    public enum ToolbarStyle {
        TRANSLUCENT,
        TRANSLATEOFFSET
    }

    /**
     * Keeps its own list of profiles, which only addUser grows. The activity, as the listener,
     * turns avatar clicks into profile screens.
     */
    public class UserHeadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<EBayProfile> mUserList;
        EBayUserAdapter.EBayProfileAdapterViewListener eBayAdAdapterViewListener;
        Context context;

        public UserHeadAdapter(EBayUserAdapter.EBayProfileAdapterViewListener listener, Context context) {
            this.context = context;
            this.eBayAdAdapterViewListener = listener;
            mUserList = new ArrayList<>();
        }

        public void notifyAdsChanged(boolean isLocationChanged) {
            // true signals a change to the existing rows; false asks for a full refresh.
            if (isLocationChanged) {
                notifyItemRangeChanged(0, getItemCount());
            } else {
                notifyDataSetChanged();

            }
        }

        public void addUser(ArrayList<EBayProfile> users, boolean isLocationChanged) {
            for (int i = 0; i < users.size(); i++) {
                mUserList.add(users.get(i));
            }
            notifyAdsChanged(isLocationChanged);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Holders are built in code from a bare CircleImageView, with no layout inflation. The
            // holder sets the size and border.
            CircleImageView view = new CircleImageView(context);
            return new EBayUserHeadHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            try {
                int img_size = BitmapUtils.getRealPixel(50, context);
                // Each avatar is loaded at 50 converted to pixels square, showing the placeholder
                // until the image arrives.
                Picasso.with(context).load(mUserList.get(position).getProfilePic())
                        .resize(img_size, img_size)
                        .placeholder(R.drawable.user_placeholder)
                        .into(((EBayUserHeadHolder) holder).userHead);
                ((EBayUserHeadHolder) holder).userHead.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reports the position captured when this row was bound. The activity's
                        // onItemClicked bounds-checks that position.
                        eBayAdAdapterViewListener.onItemClicked(position, v);
                    }
                });
            } catch (Exception exe) {
                exe.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return mUserList.size();
        }

        class EBayUserHeadHolder extends RecyclerView.ViewHolder {

            CircleImageView userHead;

            public EBayUserHeadHolder(final View view) {
                super(view);
                try {
                    int img_size = BitmapUtils.getRealPixel(50, context);
                    userHead = (CircleImageView) view;
                    userHead.setBorderColor(getResources().getColor(R.color.border_gray));
                    userHead.setBorderWidth(1);
                    LinearLayoutCompat.LayoutParams userHeadLp = new LinearLayoutCompat.LayoutParams(img_size, img_size);
                    // The 7 px margins are plain pixels, while the size is converted from 50.
                    userHeadLp.setMargins(7, 7, 7, 7);
                    userHead.setLayoutParams(userHeadLp);
                } catch (Exception exe) {
                    exe.printStackTrace();
                }
            }
        }
    }


    private void getFavouriteAdsInBg() {
        watchListIDAsyncTask = new AsyncTask<Void, Void, ArrayList<String>>() {
            @Override
            protected ArrayList<String> doInBackground(Void... params) {
                // Runs off the main thread; onPostExecute then stores the ids and refreshes on the
                // UI thread.
                return EBayAdManager.getInstance().getAllWatchListAdsID();
            }

            @Override
            protected void onPostExecute(ArrayList<String> watchListAdsIds) {
                favouriteAdsID = watchListAdsIds;
                refreshFavView();
            }
        };
        watchListIDAsyncTask.execute();
    }

    private void setFavouriteAdsFromIDs(ArrayList<EBayAd> currentAdsList) {

        /**
         * as long as the favourite ad manager is maintaining the favourite ad list,
         * we can use it to determine which ad in the ad list is favourite from time to time
         */
        for (int i = 0; i < currentAdsList.size(); i++) {
            for (int j = 0; j < favouriteAdsID.size(); j++) {
                if (favouriteAdsID.get(j).equals(currentAdsList.get(i).getId())) {
                    currentAdsList.get(i).setFavourite(true);
                }
            }
        }

    }

    private void refreshFavView() {
        // Nothing is done before mAds holds ads; updateViewAfterGotAds marks the later lists
        // itself.
        if (mAds != null && mAds.size() > 0) {
            setFavouriteAdsFromIDs(mAds);
            adGridAdapter.notifyAdsChanged(false);
        }
    }

    /**
     * These avatar-adapter callbacks have no effect in this activity; only onItemClicked is acted
     * on.
     */
    @Override
    public void onAdsClicked(int position, int adsPosition, View view) {
    }

    @Override
    public void onFavouriteIconClicked(int position) {
    }

    @Override
    public void onUserImageClicked(int position) {
    }

    /**
     * Joined with a page suffix to build request tags, as in getAdsByMultipleId.
     */
    private enum RequestTag {
        GETMYAD,
        DELETEAD
    }
}

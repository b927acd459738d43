/*
 * Shows ads as a horizontal pager of EBayViewItemPageFragment pages, with a header card that
 * previews the starting ad while the pager is being built. onCreate reads the ad list or ad ids
 * from the saved state or the launching intent through setArguments, then fills the preview
 * through setAnimationView. One second later it builds the pager in setViewPager and hides the
 * loading animation. Pages come either from adsList (full ads) or from the parallel mAdIds and
 * mAdImages lists, and adsList wins whenever it is non-null. Bus events append ads to adsList, and
 * public methods open or close a full-screen image viewer and dismiss the loading snackbar.
 */
package com.ebay.kijiji.activity.vip;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apptentive.android.sdk.Apptentive;
import com.ebay.kijiji.Log;
import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.activity.WebActivity;
import com.ebay.kijiji.activity.postad.ListTagHandler;
import com.ebay.kijiji.activity.search.EBayProductImageFragment;
import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.event.BusUpdateAdsEvent;
import com.ebay.kijiji.manager.ad.EBayAdsDataFlowManager;
import com.ebay.kijiji.manager.job.BusManager;
import com.ebay.kijiji.model.ad.EBayAd;
import com.ebay.kijiji.model.ad.EBayFeature;
import com.ebay.kijiji.utils.ConstantUtils;
import com.ebay.kijiji.utils.DateUtils;
import com.ebay.kijiji.utils.FunctionUtils;
import com.ebay.kijiji.utils.PriceUtils;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.view.scrollview.EBayScrollAndZoomView;
import com.ebay.kijiji.view.sectionedViewPager.SectionedViewPager;
import com.ebay.kijiji.view.sectionedViewPager.SectionedViewPagerContent;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class EBayVIPViewPagerActivity extends EBayActivity {

    /**
     * Keys for extras in the launching intent and in the saved-state bundle; SOURCEVIEW and the
     * two scroll keys are also reused as argument keys for each page fragment.
     */
    public static final String EBAYADS = "EBAYADS";
    public static final String EBAYPOSITION = "EBAYPOSITION";
    public static final String AD_ID = "AD_ID";
    public static final String EBAYAD_IDS = "EBAYAD_IDS";
    public static final String EBAYIMAGES = "EBAYIMAGES";
    public static final String PRICE = "PRICE";
    public static final String SOURCEVIEW = "SOURCEVIEW";
    public static final String UPDATESCROLLVIEW = "UPDATESCROLLVIEW";
    public static final String UPDATESCROLLTYPE = "UPDATESCROLLTYPE";

    /**
     * Index of the page shown first; it also picks the preview ad in setAnimationView and suffixes
     * the transition names, so it must be a valid index into whichever list feeds the pager.
     */
    private int currentPos;
    /**
     * Price text from the caller; when non-empty it is shown in the header as-is instead of a
     * price derived from the ad.
     */
    private String jobPrice;
    private SectionedViewPager sectionedViewPager;
    private FrameLayout mImageViewer;
    private Fragment imageFragment;
    /**
     * Page fragments cached under keys made of "tab_" plus the page index, e.g. "tab_3", so the
     * pager gets the same fragment each time it asks for page 3.
     */
    private HashMap<String,SectionedViewPagerContent> tabContents;

    private TextView mTxtTitle;
    private TextView mTxtPrice;
    private TextView mTxtDescription;
    private TextView mTxtDateCount;
    private TextView mTxtAddress;

    private CircleImageView mImgUser;
    private ImageView mImgPreload;
    private ImageView urgentLabel;

    private View mTxtHint;

    private String adId;
    /**
     * Full ads backing the pager; when null, the pager reads mAdIds and mAdImages at the same
     * index, so those two lists must have matching lengths.
     */
    private ArrayList<EBayAd> adsList;
    private ArrayList<String> mAdIds;
    private ArrayList<String> mAdImages;

    private String sourceView;
    private Snackbar snackbar;
    /**
     * Both scroll values are only passed on, unchanged, to every page fragment.
     */
    private int updateScrollViewMark;
    private int updateScrollViewType;

    EBayScrollAndZoomView mScrollView;

    /**
     * Starts empty in onCreate and is replaced only when a "DISCOUNT_MAP" entry is present; the
     * same map instance goes to every page fragment.
     */
    HashMap<String, String> discountMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering first lets onBusUpdateAdsEvent receive ads; the matching unregister is in
        // onDestroy.
        BusManager.getInstance().register(this);
        setStyle(Style.TRANSPARENT_CARD, 0);

        setContentView(R.layout.activity_vip_main);

        discountMap = new HashMap<String, String>();
        // Must run before setAnimationView and the delayed setViewPager, because both read the
        // lists and the position filled in here.
        setArguments(savedInstanceState);

        // Set up the pager and hide the loading animation after a delay
     int delay = 1000;
        // The 1000 ms delay lets the header preview and loading animation show before any page is
        // created. The Handler is made in onCreate, so the outer Runnable already runs on the main
        // thread.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setViewPager();

                        findViewById(R.id.animationVIP).setVisibility(View.GONE);
                    }
                });
            }
        }, delay);

        // Runs at once, so the header preview is filled about a second before the pager exists.
        setAnimationView();
    }

    /**
     * A non-null bundle means the activity is being recreated, and every value comes from the
     * saved state; otherwise values come from the intent. From the intent, a single AD_ID with no
     * id list becomes one-element lists with an empty image URL. For example, AD_ID "123" gives
     * mAdIds ["123"] and mAdImages [""], so the pager shows one page loaded by id.
     */
    private void setArguments(Bundle bundle) {
        if (bundle != null) {
            adsList = (ArrayList<EBayAd>) bundle.getSerializable(EBAYADS);
            currentPos = bundle.getInt(EBAYPOSITION);

            jobPrice = bundle.getString(PRICE);
            updateScrollViewMark = bundle.getInt(UPDATESCROLLVIEW);
            updateScrollViewType = bundle.getInt(UPDATESCROLLTYPE);
            sourceView = bundle.getString(SOURCEVIEW);
            mAdIds = (ArrayList<String>) bundle.getSerializable(EBAYAD_IDS);
            mAdImages = (ArrayList<String>) bundle.getSerializable(EBAYIMAGES);
            if (bundle.containsKey("DISCOUNT_MAP")) {
                discountMap = (HashMap<String, String>) bundle.getSerializable("DISCOUNT_MAP");
            }
            adId = bundle.getString(AD_ID);
        } else if (getIntent() != null) {
            currentPos = getIntent().getIntExtra(EBAYPOSITION, 0);
            jobPrice = getIntent().getStringExtra(PRICE);
            updateScrollViewMark = getIntent().getIntExtra(UPDATESCROLLVIEW, 0);
            updateScrollViewType = getIntent().getIntExtra(UPDATESCROLLTYPE, 0);
            sourceView = getIntent().getStringExtra(SOURCEVIEW);
            mAdIds = (ArrayList<String>) getIntent().getSerializableExtra(EBAYAD_IDS);
            mAdImages = (ArrayList<String>) getIntent().getSerializableExtra(EBAYIMAGES);

            if (getIntent().getStringExtra(AD_ID) != null && mAdIds == null) {
                adId = getIntent().getStringExtra(AD_ID);

                mAdIds = new ArrayList<>();
                mAdIds.add(adId);
                mAdImages = new ArrayList<>();
                mAdImages.add("");
                // Cleared so that the pager and the header both follow the id and image lists.
                adsList = null;
            }

            // Reached only when neither an id list nor a single AD_ID was passed; the ads then
            // come from the shared data-flow manager.
            if (mAdIds == null) {
                adsList = EBayAdsDataFlowManager.getInstance().getAds();
            }

            if(getIntent().getExtras().containsKey("DISCOUNT_MAP")) {
                discountMap = (HashMap<String, String>) getIntent().getSerializableExtra("DISCOUNT_MAP");
            }

        }
    }

    /**
     * Builds the pager with a listener that supplies the page count and the pages on demand. It
     * then hides the section tabs, jumps to currentPos and, half a second later, tells that page
     * it is done scrolling.
     */
    private void setViewPager() {
        tabContents = new HashMap<String, SectionedViewPagerContent>();
        sectionedViewPager = (SectionedViewPager) findViewById(R.id.vip_sectioned_viewpager);
        sectionedViewPager.setRefreshable(false);
        sectionedViewPager.init(getSupportFragmentManager(), findViewById(R.id.vip_dummy),
                false, new SectionedViewPager.SectionedViewPagerListener() {

                    @Override
                    public void OnPageChanged(int pageIndex) {

                    }

                    @Override
                    public int OnGetTotalTabNumber() {
                        // The count is read on every call, so ads appended by onBusUpdateAdsEvent
                        // add pages once notifyDataSetChanged runs.
                        return (adsList != null ? adsList : mAdIds).size();
                    }

                    @Override
                    public SectionedViewPagerContent OnGetTabContent(int pageIndex) {
                        SectionedViewPagerContent fragmentPage;

                        // Each index gets one fragment, created on first request. Its arguments
                        // carry either the full ad under "EBAYAD" or the id and preview image URL,
                        // plus the shared display settings.
                        if (tabContents.get("tab_" + pageIndex) == null) {
                            fragmentPage = new EBayViewItemPageFragment();
                            Bundle bundle = new Bundle();
                            if (adsList != null)
                                bundle.putSerializable("EBAYAD", adsList.get(pageIndex));
                            else if (mAdIds != null) {
                                bundle.putSerializable("AD_ID", mAdIds.get(pageIndex));
                                bundle.putString("EBAYADIMAGE", mAdImages.get(pageIndex));
                            }
                            bundle.putString(SOURCEVIEW, sourceView);
                            bundle.putInt("SHARE_ELEMENT", pageIndex);
                            bundle.putInt(UPDATESCROLLVIEW, updateScrollViewMark);
                            bundle.putInt(UPDATESCROLLTYPE, updateScrollViewType);
                            bundle.putSerializable("DISCOUNT_MAP",discountMap);
                            fragmentPage.setArguments(bundle);
                            fragmentPage.setSectionedViewPager(sectionedViewPager);

                            tabContents.put("tab_" + pageIndex, fragmentPage);
                        } else {
                            // A cached fragment is handed the current pager again, and its tab
                            // position is set below, so a reused page ends in the same state as a
                            // new one.
                            fragmentPage = tabContents.get("tab_" + pageIndex);

                            fragmentPage.setSectionedViewPager(sectionedViewPager);
                        }
                        fragmentPage.setTabPosition(pageIndex);

                        return (SectionedViewPagerContent) fragmentPage;
                    }

                    //the scroll and refresh actions are not needed
                    @Override
                    public void OnScrollDown() {

                    }

                    @Override
                    public void OnScrollUp() {

                    }

                    @Override
                    public void OnScrollChanged(int index) {

                    }

                    @Override
                    public void OnRefresh() {

                    }
                });

        sectionedViewPager.setSectionTabVisibility(View.GONE);

        mImageViewer = (FrameLayout) findViewById(R.id.vip_image_viewer);
        sectionedViewPager.notifyDataSetChanged();
        // The jump is skipped when currentPos is not below the page count, e.g. position 5 with 3
        // pages; the pager then stays on the page it starts at.
        if (currentPos < sectionedViewPager.getPageCount())
            sectionedViewPager.setCurrentPage(currentPos);

        // After 500 ms, OnScrollActionDone is sent only if the page at currentPos has been created
        // by then; otherwise nothing is called.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(tabContents != null && tabContents.get("tab_" + currentPos) != null)
                    tabContents.get("tab_" + currentPos).OnScrollActionDone();
            }
        },500);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Matches the registration in onCreate, so the bus stops delivering to this activity once
        // it is destroyed.
        BusManager.getInstance().unregister(this);
        // Only requests a garbage collection; the runtime may ignore the request.
        System.gc();
        Log.d("System gc");
    }


    /**
     * Appends the event's ads to the end of adsList and refreshes the pager. Nothing is added when
     * the pager is id-backed or not built yet, so ads arriving in the first second are not added.
     */
    @Subscribe
    public void onBusUpdateAdsEvent(BusUpdateAdsEvent event) {
        if (adsList != null && sectionedViewPager != null) {
            adsList.addAll(adsList.size(), event.ads);
            sectionedViewPager.notifyDataSetChanged();
        }
    }


    /**
     * Set the initial animation view data
     */
    private void setAnimationView() {
        mScrollView = (EBayScrollAndZoomView) findViewById(R.id.vip_scroll_view);
        // The header, zoom and content views are inflated and attached first, because every lookup
        // below searches inside them.
        setUpPullToZoomView(mScrollView);

        mImgUser = (CircleImageView) mScrollView.getZoomView().findViewById(R.id.vip_user_image);
        mTxtPrice = (TextView) mScrollView.getZoomView().findViewById(R.id.vip_price);
        mTxtTitle = (TextView) mScrollView.getPullRootView().findViewById(R.id.vip_title);
        mImgPreload = (ImageView) mScrollView.getZoomView().findViewById(R.id.vip_preload_image);
        mTxtDateCount = (TextView) mScrollView.getPullRootView().findViewById(R.id.vip_date_count);
        mTxtAddress = (TextView) mScrollView.getPullRootView().findViewById(R.id.vip_address);
        urgentLabel = (ImageView) mScrollView.getZoomView().findViewById(R.id.eBayAdDetailUrgent);
        mTxtDescription = (TextView) mScrollView.getPullRootView().findViewById(R.id.vip_des_container_title);
        mTxtHint = findViewById(R.id.vip_des_hint);

        // With full ads, the preview uses the ad at currentPos. Its first picture is loaded as a
        // 150 dp square, or the placeholder is shown when it has no pictures.
        if (adsList != null) {
            EBayAd eBayAd = adsList.get(currentPos);

            if (eBayAd != null && eBayAd.getPictureList() != null && eBayAd.getPictureList().size() > 0) {
                Picasso.with(this).load(eBayAd.getPictureList().get(0).getLarge()).resize((int) UIUtils.dip2px(150), (int) UIUtils.dip2px(150)).into(mImgPreload);
            } else {
                mImgPreload.setImageResource(R.drawable.placeholder);
            }

            // On Lollipop and later, each name is suffixed with currentPos, e.g.
            // ConstantUtils.ADIMAGEVIEW + 2 for the third ad, so the transition names identify the
            // ad's position.
            if (FunctionUtils.isSDKVersion(Build.VERSION_CODES.LOLLIPOP)) {
                findViewById(R.id.vip_card_dummy).setTransitionName(ConstantUtils.ADCARDVIEW + currentPos);
                mImgPreload.setTransitionName(ConstantUtils.ADIMAGEVIEW + currentPos);
                mImgUser.setTransitionName(ConstantUtils.ADUSERIMAGEVIEW + currentPos);
                mTxtTitle.setTransitionName(ConstantUtils.ADTITLEVIEW + currentPos);
            }

            mTxtTitle.setText(eBayAd.getTitle());

            // The price is chosen in this order: the caller's jobPrice; else a price type other
            // than SPECIFIED_AMOUNT, mapped by PriceUtils; else the amount. An amount of "0" shows
            // "FREE", and any other amount shows "$" plus PriceUtils.formatPrice of it. With no
            // amount either, the price view is hidden.
            if (jobPrice != null && !jobPrice.equals("")) {
                mTxtPrice.setText(jobPrice);
            } else {
                if (eBayAd.getPriceType() != null && !eBayAd.getPriceType().equals("SPECIFIED_AMOUNT")) {
                    String price = PriceUtils.getPriceString(eBayAd.getPriceType(), EBayApplication.context);
                    mTxtPrice.setText(price);
                } else if (eBayAd.getAmount() != null) {
                    if (!eBayAd.getAmount().equals("0")) {
                        mTxtPrice.setText("$" + PriceUtils.formatPrice(EBayVIPViewPagerActivity.this, eBayAd.getAmount()));
                    } else {
                        mTxtPrice.setText("FREE");
                    }
                } else {
                    mTxtPrice.setVisibility(View.GONE);
                }
            }

            loadAdInfo(eBayAd);
        } else if (mAdImages != null) {
            showSnackBar(getString(R.string.LoadingAdDetails));

            String url = mAdImages.get(currentPos);

            mImgPreload.setLayoutParams(new RelativeLayout.LayoutParams(UIUtils.getDeviceWidth(), UIUtils.getDeviceWidth()));

            if (url != null && !url.equals("")) {
                Picasso.with(this).load(url).resize((int) UIUtils.dip2px(150), (int) UIUtils.dip2px(150)).into(mImgPreload);
            } else {
                mImgPreload.setImageResource(R.drawable.placeholder);
            }

        }
    }

    /**
     * Adds an EBayProductImageFragment for the given ad and picture position to the image
     * container, puts the transaction on the back stack, and shows the container. imageFragment
     * keeps the fragment for closeImageViewer. Calls must come after setViewPager, which assigns
     * mImageViewer.
     */
    public void showImageViewer(EBayAd productData, int position) {

        imageFragment = new EBayProductImageFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_PRODUCT_DATA", productData);
        bundle.putInt("KEY_PRODUCT_POSITION", position);
        imageFragment.setArguments(bundle);

        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        tx.add(R.id.vip_image_viewer, imageFragment).addToBackStack(null);
        tx.commit();
        mImageViewer.setVisibility(View.VISIBLE);
        mImageViewer.setClickable(true);
    }

    /**
     * Removes the fragment last added by showImageViewer and hides the container; imageFragment is
     * null until showImageViewer has run once.
     */
    public void closeImageViewer() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(imageFragment);
        ft.commit();
        mImageViewer.setVisibility(View.GONE);
        mImageViewer.setClickable(false);
    }


    /**
     * Only the ad list, position, ad ids and images are written here. On restore, the other keys are read from
     * this bundle as well.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(EBAYADS, adsList);
        outState.putSerializable(EBAYPOSITION, currentPos);
        outState.putSerializable(EBAYAD_IDS, mAdIds);
        outState.putSerializable(EBAYIMAGES, mAdImages);
        super.onSaveInstanceState(outState);
    }

    /**
     * Fills the header from a full ad with the urgent label, the views and age line, the address
     * and the description.
     */
    private void loadAdInfo(final EBayAd ad) {
        urgentLabel.setVisibility(ad.hasFeature(EBayFeature.FeatureAdType.urgentAd) ? View.VISIBLE : View.GONE);

        //set timedate and viewad
        if (ad.getStartDatetime() != null) {
            // With a view count, the line is the count, the views string and two spaces, then the
            // DateUtils text; without a count, only the date text is shown.
            mTxtDateCount.setText((ad.getViewAdCount() != null ? ad.getViewAdCount() + " " + getString(R.string.views) + "  " : "") + DateUtils.pretty(ad.getStartDatetime()));
        }

        //set location map
        if (ad.getFullAddress() != null && ad.getLatitude() > 0 && ad.getLongitude() > 0) {
            mTxtAddress.setVisibility(View.VISIBLE);
            mTxtAddress.setText(ad.getFullAddress());
            mTxtAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Create a Uri from an intent string. Use the result to create an Intent.
                    Uri gmmIntentUri = Uri.parse("geo:" + ad.getLatitude() + "," + ad.getLongitude() + "?q=" + ad.getFullAddress());

                    // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    // Make the Intent explicit by setting the Google Maps package
                    mapIntent.setPackage("com.google.android.apps.maps");

                    // Attempt to start an activity that can handle the Intent
                    if (mapIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(mapIntent);
                    } else {
                        String destAddress_1;

                        try {
                            // When no maps app resolves the intent, a web maps URL is opened in
                            // WebActivity instead. The address is URL-encoded as UTF-8, and if
                            // encoding fails, the query falls back to coordinates only.
                            destAddress_1 = "http://maps.google.com/maps?z=12&t=m&q=" + URLEncoder.encode(ad.getFullAddress(), "utf-8") + "&loc:" + ad.getLatitude() + "+" + ad.getLongitude();
                        } catch (UnsupportedEncodingException e) {
                            destAddress_1 = "http://maps.google.com/maps?z=12&t=m&q=loc:" + ad.getLatitude() + "+" + ad.getLongitude();
                        }
                        Intent intent = new Intent(EBayVIPViewPagerActivity.this, WebActivity.class);
                        intent.putExtra("url", destAddress_1);
                        startActivity(intent);
                    }
                }
            });
        } else if (ad.getLocationList() != null && ad.getLocationList().size() > 0 && ad.getLocationList().get(0) != null) {
            mTxtAddress.setVisibility(View.VISIBLE);
            mTxtAddress.setText(ad.getLocationList().get(0).getLocalizedName());
            mTxtAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Create a Uri from an intent string. Use the result to create an Intent.
                    Uri gmmIntentUri = Uri.parse("geo:" + ad.getLocationList().get(0).getLatitude() + "," + ad.getLocationList().get(0).getLongitude());

                    // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    // Make the Intent explicit by setting the Google Maps package
                    mapIntent.setPackage("com.google.android.apps.maps");

                    // Attempt to start an activity that can handle the Intent
                    if (mapIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(mapIntent);
                    } else {
                        // Same web fallback, built from the first location's coordinates, because
                        // this branch has no full address.
                        String destAddress = "http://maps.google.com/maps?z=12&t=m&q=loc:" + ad.getLocationList().get(0).getLatitude() + "+" + ad.getLocationList().get(0).getLongitude();
                        Intent intent = new Intent(EBayVIPViewPagerActivity.this, WebActivity.class);
                        intent.putExtra("url", destAddress);
                        startActivity(intent);
                    }
                }
            });
        } else {
            mTxtAddress.setVisibility(View.GONE);
        }

        //Set description for ad
        Html.TagHandler tagHandler = null;

        tagHandler = new ListTagHandler();

        // Line breaks in any convention (\r\n, \n\r, \r, \n) become <br /> before HTML parsing,
        // since parsing would otherwise collapse them. ListTagHandler receives the tags the
        // built-in parser does not handle.
        mTxtDescription.setText(Html.fromHtml(ad.getDescription().replaceAll("(\r\n|\n\r|\r|\n)", "<br />"), null, tagHandler));

        //hide the description hint
        mTxtHint.setVisibility(View.GONE);
    }

    /**
     * Inflates the header, zoom and content layouts and hands them to the scroll view. The
     * header's minimum height is the device width, so the header is at least a square.
     */
    private void setUpPullToZoomView(EBayScrollAndZoomView scrollView) {
        if (scrollView != null) {
            View headerView = LayoutInflater.from(this).inflate(R.layout.view_vip_header, null, false);
            View zoomView = LayoutInflater.from(this).inflate(R.layout.view_vip_slider, null, false);
            View contentView = LayoutInflater.from(this).inflate(R.layout.view_vip_content_layout, null, false);

            headerView.setMinimumHeight(UIUtils.getDeviceWidth());
            scrollView.setHeaderView(headerView);
            scrollView.setZoomView(zoomView);
            scrollView.setScrollContentView(contentView);
        }
    }

    /**
     * The snackbar is created once and reused, so later calls keep the first text. It is shown
     * after 200 ms only if not already visible, and it stays up until dismissSnackBar because its
     * length is indefinite.
     */
    private void showSnackBar(final String text) {
        if (snackbar == null)
            snackbar = Snackbar.make(getRootView(), text, Snackbar.LENGTH_INDEFINITE);

        if (!snackbar.isShown()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(snackbar!=null) {
                        snackbar.show();
                    }
                }
            }, 200);
        }
    }

    /**
     * Hides the loading snackbar; does nothing if showSnackBar never created one.
     */
    public void dismissSnackBar() {
        if (snackbar != null)
            snackbar.dismiss();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Report the VIP screen to Apptentive once it has focus
        if(hasFocus)
        {
            Apptentive.engage(this, "VIPLoaded");
        }
    }
}

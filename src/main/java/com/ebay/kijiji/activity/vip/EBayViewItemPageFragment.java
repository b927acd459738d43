/*
 * Shows one classified ad as a scrolling detail page with a zooming image header, and wires the
 * actions a viewer can take on it: call, message or apply, watch, follow the seller, share and
 * report. The page starts from either a whole ad or only an ad id, taken from the fragment
 * arguments or saved state. With only an id it shows a preload image and fetches the ad first,
 * then binds the same views. Network results arrive through manager callbacks, and view changes
 * made from those callbacks are pushed back onto the UI thread, with mAd as the shared state most
 * steps read. An event bus links this page to the child pages it opens, so that their rows can
 * scroll back into place.
 */
package com.ebay.kijiji.activity.vip;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.util.Pair;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.apptentive.android.sdk.Apptentive;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.BaseSliderView.OnSliderClickListener;
import com.daimajia.slider.library.Transformers.BaseTransformer;
import com.ebay.kijiji.Log;
import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.activity.WebActivity;
import com.ebay.kijiji.activity.message.VIPMessageActivity;
import com.ebay.kijiji.activity.profile.ProfileActivity;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.analytics.GACustomDimension;
import com.ebay.kijiji.animation.ResizeHeightAnimation;
import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.event.BusLoginEvent;
import com.ebay.kijiji.event.BusScrollAdsEvent;
import com.ebay.kijiji.event.BusUpdateWatchListAdEvent;
import com.ebay.kijiji.manager.ad.EBayAdManager;
import com.ebay.kijiji.manager.ad.EBayAdsDataFlowManager;
import com.ebay.kijiji.manager.ad.handler.AdResponseHandler;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.category.EBayCategoryManager;
import com.ebay.kijiji.manager.handler.ObjectResponseHandler;
import com.ebay.kijiji.manager.job.BusManager;
import com.ebay.kijiji.manager.message.EBayMessageManager;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.manager.profile.handler.ProfileResponseHandler;
import com.ebay.kijiji.manager.rating.EBayRatingManager;
import com.ebay.kijiji.model.EBayPage;
import com.ebay.kijiji.model.ad.EBayAd;
import com.ebay.kijiji.model.ad.EBayAdAttributeForDisplay;
import com.ebay.kijiji.model.ad.EBayFeature;
import com.ebay.kijiji.model.message.EBayMessage;
import com.ebay.kijiji.model.network.EBayNetworkCache;
import com.ebay.kijiji.model.profile.EBayProfile;
import com.ebay.kijiji.model.profile.EBayUserProfileList;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.network.error.manager.EBayResponseManager;
import com.ebay.kijiji.settings.EBayAPI;
import com.ebay.kijiji.utils.CriteoHelper;
import com.ebay.kijiji.utils.DateUtils;
import com.ebay.kijiji.utils.ExpandCollapseHelper;
import com.ebay.kijiji.utils.FileUtils;
import com.ebay.kijiji.utils.MemoryUtils;
import com.ebay.kijiji.utils.PriceUtils;
import com.ebay.kijiji.utils.SocialUtils;
import com.ebay.kijiji.utils.SpacesItemDecoration;
import com.ebay.kijiji.utils.StringUtils;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.view.EBayFollowButton;
import com.ebay.kijiji.view.EBaySliderView;
import com.ebay.kijiji.view.EditTextSelectable;
import com.ebay.kijiji.view.TouchyWebView;
import com.ebay.kijiji.view.adapter.EBayHorizontalAdAdapter;
import com.ebay.kijiji.view.scrollview.EBayScrollAndZoomView;
import com.ebay.kijiji.view.sectionedViewPager.SectionedViewPagerContent;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.search.DynamicHeightSearchAdRequest;
import com.google.android.gms.ads.search.SearchAdView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.sufficientlysecure.htmltextview.HtmlAssetsImageGetter;
import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * A page of a sectioned view pager. Most of its state lives in the fields below, which init and
 * the network callbacks fill.
 */
public class EBayViewItemPageFragment extends SectionedViewPagerContent {

    /**
     * Bundle key under which the serialized ad travels in the arguments and in saved state. The
     * other public keys serve the same role for the image URL, the ad id, the source label and the
     * price.
     */
    public static final String EBAYAD = "EBAYAD";
    public static final String SHARE_ELEMENT = "SHARE_ELEMENT";
    public static final String EBAYADIMAGE = "EBAYADIMAGE";
    public static final String SOURCEVIEW = "SOURCEVIEW";
    public static final String AD_ID = "AD_ID";
    public static final String PRICE = "PRICE";
    /**
     * Prefixes joined with an ad id, so that each watchlist request from the related and seller
     * rows gets its own tag, for example "ADDWATCHLIST_" followed by the id.
     */
    public final String ADDWATCHLIST = "ADDWATCHLIST_";
    public final String DELETEWATCHLIST = "DELETEWATCHLIST_";
    /**
     * Keys for the scroll mark and row type that goToDetailPage writes and initArgument reads
     * back.
     */
    public final String UPDATESCROLLVIEW = "UPDATESCROLLVIEW";
    public final String UPDATESCROLLTYPE = "UPDATESCROLLTYPE";
    public final String ADSENSE_KEY = "ADSENSE_KEY";
    private static final String TAG_ADD_WATCHLIST = "TAG_ADD_WATCHLIST";
    private static final String TAG_REMOVE_WATCHLIST = "TAG_REMOVE_WATCHLIST";
    /**
     * Row type codes passed to child pages and echoed back in BusScrollAdsEvent. Any value above
     * zero counts as a real row in onBusScrollAdsEvent, while the argument default is -1.
     */
    private final int UPDATE_SELLERAD_TYPE = 3344;
    private final int UPDATE_RELATEDAD_TYPE = 3345;
    /**
     * Padding in dp. It is halved with integer division to 5 before it is used as item spacing.
     */
    private final int cardViewPadding = 10;
    /**
     * Row type of the last row used to open a child page. It stays -1 until goToDetailPage runs,
     * so no row scrolls on a bus event before then.
     */
    private int currentType = -1;
    /**
     * Search-ad query used only when no ad object is known at init time; otherwise the ad title
     * replaces it.
     */
    private String adSenseKeyword = "car";
    private CardView mCard;
    private SliderLayout mSlider;
    private RelativeLayout mSliderLayout;
    private PagerIndicator mIndicator;
    private CircleImageView mImgUser;
    private CircleImageView mImgSeller;
    private TextView mTxtTitle;
    private TextView mTxtPrice;
    private TextView mTxtPriceOriginal;
    private TextView mTxtUser;
    private TextView mTxtSeller;
    private RecyclerView mRelatedItemsLyt;
    private RecyclerView mSellerItemsLyt;
    private TextView mTxtDateCount;
    private TextView mTxtAddress;
    /**
     * Height in pixels of the description at its first layout. It is set only while it is still
     * zero, and it is used both to decide whether to clamp the view at 120dp and as the expanded
     * height.
     */
    private int descriptionTextHeight;
    private HtmlTextView mTxtDescription;
    private TouchyWebView mTxtDescriptionWeb;
    private TextView mTxtDescriptionMoreBtn;
    private LinearLayout mTxtDescriptionContainer;
    private TextView mButtonReport;
    private LinearLayout mButtonBar;
    private LinearLayout mButtonMessage;
    private LinearLayout mButtonApplyNow;
    private LinearLayout mButtonCall;
    private TextView mTxtRelatedItems;
    private TextView mTxtSellerItems;
    private ImageView mButtonShareFB;
    private ImageView mButtonShareFBMsg;
    private ImageView mButtonShareInstagram;
    private ImageView mButtonShareTwitter;
    private ImageView mButtonShareLine;
    private ImageView mButtonShareLink;
    private ImageView mButtonShareMore;
    private ImageView mButtonShareWhatsapp;
    private ImageView mButtonWatchlist;
    private EBayFollowButton mButtonFollow;
    private Snackbar snackbar;
    private EBayAd mAd;
    private ArrayList<EBayAd> mRelatedItems;
    private ArrayList<EBayAd> mSellerItems;
    private ArrayList<EBayProfile> mFollowerProfiles;
    private EBayProfile mUser;
    private EBayAPIRequestManager requestManager;
    private EBayScrollAndZoomView mScrollView;
    private LinearLayout mContainer;
    /**
     * Local view of whether this ad is on the watchlist. checkBookMarked sets it from the cache,
     * and the watch button flips it before its request completes.
     */
    private boolean bookmarked;
    private boolean adDetailLoaded;
    private boolean userDetailLoaded;
    private View userLoadingLty;
    private View vipLoadingLty;
    private String imageAd;
    /**
     * Position value read from SHARE_ELEMENT, with a default of -1. It is posted back in
     * BusScrollAdsEvent once the button bar has slid in.
     */
    private int shareElementParams;
    private View mButtonToggleAttr;
    private boolean mAttrIsOpened;
    private LinearLayout mAttributes;
    /**
     * True while hideButtonBar has moved the bar off screen, so repeated hide or show calls start
     * no new animation.
     */
    private boolean hiding;
    private EBayHorizontalAdAdapter relatedItemsAdapter;
    private EBayHorizontalAdAdapter sellerItemsAdapter;
    private Button markAsSold;
    private String mAdId;
    public ImageView urgentLabel;
    private ImageView mImgPreload;
    /**
     * Count of slider images whose load has ended. loadAd resets it to zero each time it binds an
     * ad.
     */
    private int imageLoaded;
    /**
     * Depth mark for chained detail pages. A child page gets this value plus one, and only an
     * event carrying this value plus one scrolls this page's rows.
     */
    private int updateScrollViewMark;
    private int updateScrollViewType;
    private String sourceView;
    private GACustomDimension cd;
    /**
     * Kept so that onDestroy can cancel the pending work started from OnScrollActionDone.
     */
    private AsyncTask<Void, Void, Boolean> showResultAsyncTask;
    private RelativeLayout applyJobTips;
    private String jobPrice;
    /**
     * True while the tips bubble is animating. This stops the scroll listener from starting the
     * shrink again in the middle of an animation.
     */
    private boolean jobApplyAnimationMark;
    private View mTxtHint;
    /**
     * Maps an ad id to its original price string. When it holds the shown ad's id, loadAd shows
     * that price struck through beside the current one.
     */
    HashMap<String,String> discountMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Only inflates the layout. The views are looked up later in init, after onActivityCreated
        // has read the arguments.
        return inflater.inflate(R.layout.fragment_vip_page, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here pairs with the unregister in onDestroy, so the page receives login,
        // watchlist and scroll events for its whole life.
        BusManager.getInstance().register(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments must be read before init runs. init uses mAd for the search-ad query, and
        // loadCoreData picks its path from mAd and mAdId.
        initArgument(savedInstanceState);
        init();
    }

    /**
     * Fills the ad, id, image, scroll mark, row type, source and discount map from saved state
     * when present, and from the fragment arguments otherwise. onSaveInstanceState writes only the
     * ad, the id and the image. So after a restore the scroll mark and type read 0, SHARE_ELEMENT
     * reads -1, the source is null and the discount map stays empty.
     */
    private void initArgument(Bundle savedInstanceState) {
        // Starts empty, so that loadAd's containsKey check works when neither bundle carries a
        // discount map.
        discountMap = new HashMap<String,String>();
        if (savedInstanceState != null) {
            mAd = (EBayAd) savedInstanceState.getSerializable(EBAYAD);
            mAdId = savedInstanceState.getString(AD_ID, null);
            shareElementParams = savedInstanceState.getInt(SHARE_ELEMENT, -1);
            imageAd = savedInstanceState.getString(EBAYADIMAGE, null);
            updateScrollViewMark = savedInstanceState.getInt(UPDATESCROLLVIEW);
            updateScrollViewType = savedInstanceState.getInt(UPDATESCROLLTYPE);
            sourceView = savedInstanceState.getString(SOURCEVIEW);
            if(savedInstanceState.containsKey("DISCOUNT_MAP")) {
                discountMap = (HashMap<String, String>) savedInstanceState.getSerializable("DISCOUNT_MAP");
            }
        } else if (getArguments() != null) {
            mAd = (EBayAd) getArguments().getSerializable(EBAYAD);
            mAdId = getArguments().getString(AD_ID, null);
            shareElementParams = getArguments().getInt(SHARE_ELEMENT, -1);
            imageAd = getArguments().getString(EBAYADIMAGE, null);
            sourceView = getArguments().getString(SOURCEVIEW);
            updateScrollViewMark = getArguments().getInt(UPDATESCROLLVIEW, 0);
            updateScrollViewType = getArguments().getInt(UPDATESCROLLTYPE, -1);
            if(getArguments().containsKey("DISCOUNT_MAP")) {
                discountMap = (HashMap<String,String>) getArguments().getSerializable("DISCOUNT_MAP");
            }
        }
        // Worked out once, here. When only an id was passed, mAd is still null, getJobPrice
        // returns "" and loadAd falls back to the ad's own price fields.
        jobPrice = getJobPrice(mAd);
    }

    /**
     * In job categories, swaps the message button for an apply button; other categories keep the
     * message button unchanged. A tap while logged out goes to sign-in. While logged in, it first
     * shrinks the tips bubble, which marks the tips as seen, then opens the apply dialog.
     */
    private void setApplyNowButton(String categoryId) {
        if (EBayCategoryManager.getInstance().isJobCategory(categoryId)) {
            mButtonMessage.setVisibility(View.GONE);
            mButtonApplyNow.setVisibility(View.VISIBLE);
            mButtonApplyNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //if login;
                    if (EBayProfileManager.getInstance().isLogged()) {
                        // Animates to scale 0 with no delay over 500 ms. Reaching 0 saves
                        // KEY_APPLY_JOB_TIPS, so the bubble is not shown on later pages.
                        setApplyJobTips(0.0f, 0, 500);
                        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                .create();

                        // The view is built with a reference to this dialog, so that its close and
                        // submit buttons can dismiss it.
                        dialog.setView(createApplyJobView(dialog));
                        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
                        dialog.show();

                    } else {
                        ((EBayActivity) getActivity()).startSignInActivity(null, 0);
                    }
                }
            });
        }
    }

    /**
     * Builds the apply form: a title bar sized to the action bar height, a name and phone
     * prefilled from the logged-in profile when those values are set, and a free-text description.
     * Submit checks, in order, that the name is non-empty, the phone is non-empty and the user is
     * still logged in. It stops at the first failure, with an error on the field or a toast.
     */
    private View createApplyJobView(final AlertDialog dialog) {
        View v = View.inflate(getActivity(),R.layout.dialog_apply_job,null);
        LinearLayout dialogTitleBar = (LinearLayout) v.findViewById(R.id.dialog_title_bar);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UIUtils.getActionBarHeight());
        dialogTitleBar.setLayoutParams(lp);
        ImageView dialogDismiss = (ImageView) v.findViewById(R.id.dialog_dismiss);
        dialogDismiss.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        final EditTextSelectable name = (EditTextSelectable) v.findViewById(R.id.dialog_name);
        if (EBayProfileManager.getInstance().isLogged() && EBayProfileManager.getInstance().getLoggedProfile().getNickname()!=null){
            name.setText(EBayProfileManager.getInstance().getLoggedProfile().getNickname());
        }

        final EditText description = (EditText) v.findViewById(R.id.dialog_description);
        final TextView phone = (TextView) v.findViewById(R.id.dialog_phone);
        if (EBayProfileManager.getInstance().isLogged() && EBayProfileManager.getInstance().getLoggedProfile().getPhone()!=null){
            phone.setText(EBayProfileManager.getInstance().getLoggedProfile().getPhone());
        }

        ImageView dialogSubmit = (ImageView) v.findViewById(R.id.dialog_submit);
        dialogSubmit.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name1 ="";
                String p = "";
                String d = "";
                if (name.getText()!=null){
                    name1=name.getText().toString();
                }else {
                    name.setError(getActivity().getString(R.string.PleaseInputName));
                    return;
                }
                // A name that is present but empty fails the same way as a missing one.
                if (name1.equals("")){
                    name.setError(getActivity().getString(R.string.PleaseInputName));
                    return;
                }
                if (phone.getText() == null  || phone.getText().toString().equals("")) {
                    phone.setError(getActivity().getString(R.string.PleaseInputPhone));
                    return;
                }
                // Login is checked again here, at submit time, and not only when the dialog
                // opened.
                if (!EBayProfileManager.getInstance().isLogged()) {
                    Toast.makeText(getActivity(), getString(R.string.errorCode00Message), Toast.LENGTH_SHORT).show();
                    return;
                }

                Toast.makeText(getActivity(), getString(R.string.MessageSending), Toast.LENGTH_SHORT).show();
                if (phone.getText()!=null){
                    p=phone.getText().toString();
                }

                if (description.getText()!=null){
                    d=description.getText().toString();
                }

                // The form closes as soon as the message is handed off. The outcome is reported
                // later by a toast from applyJobAction's callbacks.
                applyJobAction(name.getText().toString(),p, d);
                dialog.dismiss();
            }
        });
        v.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
        return v;
    }

    /**
     * Sends the generated text as a message to the ad owner, using the logged-in profile's email
     * and nickname and the phone from the form. Nothing is sent when mAd is null or the user is
     * logged out. The request tag is POSTMESSAGE followed by the ad id.
     */
    private void applyJobAction(String name, String p, String d) {
        String message = generateMessage(name,p,d);
        Log.i("message job","message job 3: ");
        if (mAd!=null && EBayProfileManager.getInstance().isLogged()) {
            EBayMessageManager.getInstance().postMessage(mAd.getId(), EBayProfileManager.getInstance().getLoggedProfile().getEmail(), p, message, null, EBayProfileManager.getInstance().getLoggedProfile().getNickname(), EBayMessage.Direction.TO_OWNER, new ObjectResponseHandler<Object>() {
                @Override
                public void onSuccess(Object o) {
                    // The "JobApplied" engagement event is raised before the UI work, whether or
                    // not the page is still attached.
                    Apptentive.engage(getContext(), "JobApplied");

                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), getString(R.string.MessageSent), Toast.LENGTH_SHORT).show();
                                    GA.trackEvent("VIP", "R2SChatSuccess", "source=" + sourceView, getCD(), getActivity());
                                    //Only want to track the first reply in the Criteo tracking
                                    try {
                                        // FIRST_REPLY is saved after the first successful reply,
                                        // so the conversion is tracked only until that flag is
                                        // stored. Any exception here is swallowed, so a tracking
                                        // failure cannot undo the success toast already shown.
                                        if (MemoryUtils.getBooleanData("FIRST_REPLY") == false) {
                                            String userId = EBayProfileManager.getInstance().isLogged() ? EBayProfileManager.getInstance().getLoggedProfile().getId() : null;
                                            CriteoHelper.trackTransactionConfirm("YOUR_CRITEO_REPLY_EVENT_ID", mAd.getAmount(), mAd.getId(), userId, mAd.isJobAd());
                                            MemoryUtils.saveData("FIRST_REPLY", true);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        });
                }

                @Override
                public void onFailure(EBayResponseException e) {
                    // On failure the wrong-phone message is shown, whatever the error was.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity()!=null) {
                                Toast.makeText(getActivity(), getString(R.string.WrongPhone), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }, requestManager, RequestTag.POSTMESSAGE.toString() + mAd.getId());

        }
    }

    private String generateMessage(String name, String p, String d) {
        Log.i("message job","message job des: "+d);
        String result = "Hi there, this is "+name
                +" and I'm interested in this job. Please contact me "+((p!=null && !p.equals(""))?("at "+p):"via Gumtree chat")
                + ". Hope to hear from you soon."+(( d!=null && !d.equals(""))?"You can also find out mor about me below:\n"+d:"");
        return result;


    }

    /**
     * Pulls a pay figure from a job ad's lower-cased title, or from its description when the title
     * has none. Non-job ads and ads without a category give "". The pattern needs a dollar amount
     * or range, then "/" or "per", then a period word. For example, "Barista $22.50 per hour"
     * matches at "$22.50 per hour", and "$20 - $25/hr" matches as a range. "22 per hour", without
     * the dollar sign, does not match.
     */
    private String getJobPrice(EBayAd ad) {
        if (ad != null && ad.getCategory() != null && EBayCategoryManager.getInstance().isJobCategory(ad.getCategory().getId())) {
            String re = "\\$(\\d+(\\.\\d+)?\\s*?-\\s*?\\$?\\d+(\\.\\d+)?|\\d+(\\.\\d+)?)\\s*?(\\/|per)\\s*?(mth|month|monthly|mnth|hr|hour|hourly|daily|day)";
            String price = StringUtils.findRegularExpression(ad.getTitle().toLowerCase(),re);
            // An empty result from the title means no match there, so only then is the description
            // searched.
            if (price.equals("") && ad.getDescription() != null){
                return  StringUtils.findRegularExpression(ad.getDescription().toLowerCase(),re);
            }else {
                return price;
            }
        }
        return "";
    }

    /**
     * Returns false when the ad or its category is missing, so callers need no null checks of
     * their own.
     */
    private boolean isJobCategory() {
        if (mAd != null && mAd.getCategory() != null)
            return EBayCategoryManager.getInstance().isJobCategory(mAd.getCategory().getId());
        return false;
    }

    /**
     * Saving the whole ad lets a restored page take the mAd path in loadCoreData instead of
     * fetching by id.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(EBAYAD, mAd);
        outState.putString(AD_ID, mAdId);
        outState.putString(EBAYADIMAGE, imageAd);
        super.onSaveInstanceState(outState);
    }

    /**
     * Looks up the page's views, most of them inside the layouts that setUpPullToZoomView
     * inflates, so that call must come first. It then sizes the rows, starts the search-ad
     * request, sets the tips bubble's starting state and the listeners, and finally runs
     * loadCoreData on the UI thread to begin the data loads.
     */
    private void init() {
        requestManager = new EBayAPIRequestManager(getActivity());
        mCard = (CardView) getView().findViewById(R.id.vip_card);
        mScrollView = (EBayScrollAndZoomView) getView().findViewById(R.id.vip_scroll_view);
        // Must run before the lookups below, because they search the header, zoom and content
        // layouts that it inflates and hands to the scroll view.
        setUpPullToZoomView(mScrollView);
        mTxtHint = mScrollView.getPullRootView().findViewById(R.id.vip_des_hint);
        mContainer = (LinearLayout) mScrollView.getPullRootView().findViewById(R.id.vip_container);
        //top view

        mSlider = (SliderLayout) mScrollView.getZoomView().findViewById(R.id.vip_slider);
        mSliderLayout = (RelativeLayout) mScrollView.getZoomView().findViewById(R.id.vip_slider_layout);
        mImgUser = (CircleImageView) mScrollView.getZoomView().findViewById(R.id.vip_user_image);
        mImgSeller = (CircleImageView) mScrollView.getPullRootView().findViewById(R.id.vip_seller_profile_pic);
        mIndicator = (PagerIndicator) mScrollView.getZoomView().findViewById(R.id.vip_images_indicator);
        mTxtUser = (TextView) mScrollView.getZoomView().findViewById(R.id.vip_user_name);
        mTxtSeller = (TextView) mScrollView.getPullRootView().findViewById(R.id.vip_seller_user_name);
        mTxtPrice = (TextView) mScrollView.getZoomView().findViewById(R.id.vip_price);
        mTxtPriceOriginal = (TextView) mScrollView.getZoomView().findViewById(R.id.vip_price_original);
        // Adds the strike-through flag without clearing the paint flags already set, so the
        // original price shows crossed out.
        mTxtPriceOriginal.setPaintFlags(mTxtPriceOriginal.getPaintFlags() |   Paint.STRIKE_THRU_TEXT_FLAG);
        mTxtTitle = (TextView) mScrollView.getPullRootView().findViewById(R.id.vip_title);
        mImgPreload = (ImageView) mScrollView.getZoomView().findViewById(R.id.vip_preload_image);
        mButtonBar = (LinearLayout) getView().findViewById(R.id.vip_button_bar);
        mButtonCall = (LinearLayout) getView().findViewById(R.id.vip_button_call);
        mButtonMessage = (LinearLayout) getView().findViewById(R.id.vip_button_message);
        //detail view
        mAttributes = (LinearLayout) mScrollView.getPullRootView().findViewById(R.id.vip_attributes_table);
        mTxtDateCount = (TextView) mScrollView.getPullRootView().findViewById(R.id.vip_date_count);
        mTxtAddress = (TextView) mScrollView.getPullRootView().findViewById(R.id.vip_address);
        mButtonReport = (TextView) mScrollView.getPullRootView().findViewById(R.id.vip_button_report);

        mRelatedItemsLyt = (RecyclerView) mScrollView.getPullRootView().findViewById(R.id.vip_related_items);
        mSellerItemsLyt = (RecyclerView) mScrollView.getPullRootView().findViewById(R.id.vip_seller_items);
        mTxtRelatedItems = (TextView) mScrollView.getPullRootView().findViewById(R.id.vip_related_items_empty);
        mTxtSellerItems = (TextView) mScrollView.getPullRootView().findViewById(R.id.vip_seller_items_empty);
        //share view
        mButtonShareFB = (ImageView) mScrollView.getPullRootView().findViewById(R.id.vip_share_fb);
        mButtonShareFBMsg = (ImageView) mScrollView.getPullRootView().findViewById(R.id.vip_share_fb_msg);
        mButtonShareInstagram = (ImageView) mScrollView.getPullRootView().findViewById(R.id.vip_share_instagram);
        mButtonShareTwitter = (ImageView) mScrollView.getPullRootView().findViewById(R.id.vip_share_twitter);
        mButtonShareLine = (ImageView) mScrollView.getPullRootView().findViewById(R.id.vip_share_line);
        mButtonShareLink = (ImageView) mScrollView.getPullRootView().findViewById(R.id.vip_share_link);
        mButtonShareMore = (ImageView) mScrollView.getPullRootView().findViewById(R.id.vip_share_more);
        mButtonShareWhatsapp = (ImageView) mScrollView.getPullRootView().findViewById(R.id.vip_share_whatsapp);
        mButtonToggleAttr = mScrollView.getPullRootView().findViewById(R.id.vip_attributes_container_header);
        mButtonWatchlist = (ImageView) getView().findViewById(R.id.vip_button_bookmark);
        mButtonFollow = (EBayFollowButton) mScrollView.getPullRootView().findViewById(R.id.vip_seller_follow_button);
        urgentLabel = (ImageView) mScrollView.getZoomView().findViewById(R.id.eBayAdDetailUrgent);
        mTxtDescription = (HtmlTextView) mScrollView.getPullRootView().findViewById(R.id.vip_des_container_title);
        mTxtDescriptionWeb = (TouchyWebView) mScrollView.getPullRootView().findViewById(R.id.vip_des_container_title_web);
        mTxtDescriptionMoreBtn = (TextView) mScrollView.getPullRootView().findViewById(R.id.vip_des_container_more);
        mTxtDescriptionContainer = (LinearLayout) mScrollView.getPullRootView().findViewById(R.id.vip_des_container);
        vipLoadingLty = getView().findViewById(R.id.vipLoadingLty);
        userLoadingLty = getView().findViewById(R.id.userLoadingLty);
        // The bar starts 55dp below its place and hidden. showAdDetails makes it visible and
        // slides it to 0, and OnScrollActionDone treats a hidden bar as meaning the details are
        // not yet shown.
        mButtonBar.setTranslationY(UIUtils.dip2px(55));
        mButtonBar.setVisibility(View.GONE);

        markAsSold = (Button) getView().findViewById(R.id.vip_sold_out);
        mButtonApplyNow = (LinearLayout) getView().findViewById(R.id.vip_button_apply_job);

        // Item spacing of cardViewPadding / 2, which is 5 by integer division, converted to pixels
        // by dip2px.
        mSellerItemsLyt.addItemDecoration(new SpacesItemDecoration(0, (int) UIUtils.dip2px(cardViewPadding / 2), 0));
        mRelatedItemsLyt.addItemDecoration(new SpacesItemDecoration(0, (int) UIUtils.dip2px(cardViewPadding / 2), 0));
        // Each row is half the device width plus dip2px(110) tall. On a screen 1080 pixels wide,
        // that is 540 pixels plus the converted 110dp.
        mSellerItemsLyt.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIUtils.getDeviceWidth() / 2 + (int) UIUtils.dip2px(110)));
        mRelatedItemsLyt.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIUtils.getDeviceWidth() / 2 + (int) UIUtils.dip2px(110)));
        applyJobTips = (RelativeLayout) getView().findViewById(R.id.applyJobTips);
        // A search-ad block is appended to the end of the content container. It is requested with
        // the ad title as its query, or "car" when no ad object was passed, and asks for 3 ads
        // with the given fonts and colours.
        SearchAdView adView = new SearchAdView(getContext());
        adView.setAdSize(AdSize.SEARCH);
        adView.setAdUnitId(getString(R.string.publisher_id));
        mContainer.addView(adView);
        DynamicHeightSearchAdRequest.Builder builder = new
                DynamicHeightSearchAdRequest.Builder();
        // When only an id was passed, mAd is still null here and the default query stays.
        if (mAd != null) {
            adSenseKeyword = mAd.getTitle();
        }
        builder.setQuery(adSenseKeyword);
        builder.setNumber(3);
        builder.setIsTitleBold(true);
        builder.setIsTitleUnderlined(false);
        builder.setFontSizeTitle(14);
        builder.setChannel(getString(R.string.channel_id_vip));
        builder.setFontSizeDomainLink(12);
        builder.setFontSizeDescription(12);
        builder.setFontSizeAttribution(12);
        builder.setColorTitleLink(UIUtils.getColorCodeInString(R.color.light_dark, getContext()));
        builder.setColorText(UIUtils.getColorCodeInString(R.color.light_dark, getContext()));
        builder.setColorDomainLink(UIUtils.getColorCodeInString(R.color.gumtree_green, getContext()));
        builder.setColorBackground(UIUtils.getColorCodeInString(R.color.white, getContext()));
        DynamicHeightSearchAdRequest request = builder.build();
        adView.loadAd(request);
        adView.setPadding(5, 0, 5, 0);
        // Until the tips have been seen, the bubble is made visible at scale 0, so that the later
        // grow animation in showAdDetails can scale it up from nothing.
        if (!MemoryUtils.getBooleanData("KEY_APPLY_JOB_TIPS")) {
            applyJobTips.setScaleX(0);
            applyJobTips.setScaleY(0);
            applyJobTips.setVisibility(View.VISIBLE);
        } else {
            applyJobTips.setVisibility(View.GONE);
        }
        // When a job ad is scrolled, the tips are unseen and no tips animation is running, this
        // shrinks the bubble to 0, which marks the tips as seen.
        mScrollView.setOnScrollChangedListener(new EBayScrollAndZoomView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (!MemoryUtils.getBooleanData("KEY_APPLY_JOB_TIPS") && jobApplyAnimationMark == false && mAd != null) {
                    if (EBayCategoryManager.getInstance().isJobCategory(mAd.getCategory().getId())) {
                        setApplyJobTips(0.0f, 0, 500);
                    }
                }
            }
        });

        mButtonToggleAttr.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAdDetailArrows();
            }
        });
        // Runs loadCoreData on the UI thread, immediately when init is already on that thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadCoreData();
            }
        });
    }

    /**
     * Fetches the ad by id only to copy its description into mAd, then redraws the description on
     * the UI thread. A failure leaves the description as it was first bound.
     */
    private void loadAdDescription(String id){
        EBayAdManager.getInstance().getAdById(new ObjectResponseHandler<EBayAd>() {
            @Override
            public void onSuccess(final EBayAd object) {
                mAd.setDescription(object.getDescription());
                if (EBayViewItemPageFragment.this != null && EBayViewItemPageFragment.this.getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadAdsDescriptionText();
                        }
                    });
                }

            }

            @Override
            public void onFailure(EBayResponseException exception) {

            }
        }, id, new EBayNetworkCache(true), requestManager, TAG_AD_DETAIL);

    }
    /**
     * Picks the load path. With an ad object, it binds the ad at once and fetches the description
     * and the seller. With only an id, it shows the passed image as a preload and fetches the ad
     * first. When neither is set, nothing loads.
     */
    private void loadCoreData() {
        if (mAd != null) {
            loadAdDescription(mAd.getId());
            loadAd(mAd);
            if (mAd.getCategory() != null)
                setApplyNowButton(mAd.getCategory().getId());
            loadUserData();
        } else if (mAdId != null) {
            if (imageAd != null) {
                setPreloadImage(imageAd);
            }
            loadAdDetails(mAdId);
        }
    }


    /**
     * Animates the tips bubble to scale s after startDelay ms, over times ms, but only while the
     * tips are unseen. For example, showAdDetails calls it with 1.0, 500, 500 to grow the bubble
     * after half a second. The scroll and apply paths call it with 0.0, 0, 500 to shrink it at
     * once.
     */
    private void setApplyJobTips(final float s, int startDelay, int times) {
        jobApplyAnimationMark = true;
        if (!MemoryUtils.getBooleanData("KEY_APPLY_JOB_TIPS")) {
            applyJobTips.animate().setStartDelay(startDelay).setDuration(times).scaleX(s).scaleY(s).setInterpolator(new AccelerateInterpolator(2)).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    jobApplyAnimationMark = false;
                    // Only a finished shrink counts as seeing the tips; a grow leaves the flag
                    // unsaved.
                    if (s == 0.0f) {
                        MemoryUtils.saveData("KEY_APPLY_JOB_TIPS", true);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    /**
     * Sizes the preload view to a square as wide as the device and loads the image into it,
     * downscaled to 150dp square. A null or empty URL, or a failed load, shows the placeholder.
     */
    private void setPreloadImage(String imageUrl) {
        mImgPreload.setLayoutParams(new RelativeLayout.LayoutParams(UIUtils.getDeviceWidth(), UIUtils.getDeviceWidth()));
        if (imageUrl != null && !imageUrl.equals("")) {
            Picasso.with(getActivity()).load(imageUrl).resize((int) UIUtils.dip2px(150), (int) UIUtils.dip2px(150)).into(mImgPreload, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    mImgPreload.setImageResource(R.drawable.placeholder);
                }
            });
        } else {
            mImgPreload.setImageResource(R.drawable.placeholder);
        }
    }

    /**
     * Runs on the UI thread, since it is reached from network callbacks. On the viewer's own ad,
     * the follow button is hidden. Otherwise the button is initialised for the seller and shows
     * following only when the seller's id appears in mFollowerProfiles. A null list leaves it at
     * not following.
     */
    private void initFollowBtn(final EBayProfile ownProfile) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (EBayProfileManager.getInstance().isLogged() && ownProfile.getId().equals(EBayProfileManager.getInstance().getLoggedProfile().getId()))
                        mButtonFollow.setVisibility(View.INVISIBLE);
                    else {
                        mButtonFollow.init(ownProfile, 12, false, requestManager);
                        mButtonFollow.setFollowing(false);
                        if (mFollowerProfiles != null) {
                            for (int i = 0; i < mFollowerProfiles.size(); i++) {
                                if (ownProfile.getId().equals(mFollowerProfiles.get(i).getId())) {
                                    mButtonFollow.setFollowing(true);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * When logged in, reads the cached profile list off the UI thread. A null cache triggers a
     * fetch; otherwise the list sets the follow button for the loaded seller. When logged out, the
     * button is set with whatever list is already held.
     */
    private void checkFollowerCache() {
        if (EBayProfileManager.getInstance().isLogged()) {
            new AsyncTask<Void, Void, ArrayList<EBayProfile>>() {
                @Override
                protected ArrayList<EBayProfile> doInBackground(Void... params) {
                    return EBayProfileManager.getInstance().getFollowerCache();
                }

                @Override
                protected void onPostExecute(ArrayList<EBayProfile> result) {
                    if (result == null) {
                        getFollowerListInBg();
                    } else {
                        mFollowerProfiles = result;
                        if (mUser != null) {
                            initFollowBtn(mUser);
                        }
                    }
                }
            }.execute();
        } else {
            if (mUser != null) {
                initFollowBtn(mUser);
            }
        }
    }

    /**
     * Fetches page 0 of up to MAX_FOLLOW_SIZE profiles and stores them in the manager cache for
     * later pages, then sets the follow button. A failure leaves the button as it was.
     */
    private void getFollowerListInBg() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int page = 0;
                    int itemsPerPage = EBayProfileManager.MAX_FOLLOW_SIZE;
                    EBayProfileManager.getInstance().getFollowees(page, itemsPerPage, false, requestManager, new ProfileResponseHandler<EBayUserProfileList>() {
                        @Override
                        public void onSuccess(EBayUserProfileList object) {
                            EBayProfileManager.getInstance().setFollowerCache(object.getProfilesList());
                            mFollowerProfiles = object.getProfilesList();
                            if (mUser != null) {
                                initFollowBtn(mUser);
                            }
                        }

                        @Override
                        public void onFailure(EBayResponseException exception) {

                        }
                    });
                }
            });
        }
    }

    /**
     * Binds a full ad to the header and the actions, and replaces mAd with it. The price line
     * takes the first case that applies: a job pay figure from getJobPrice, a label for any price
     * type other than SPECIFIED_AMOUNT, "FREE" for an amount of "0", or "$" with the formatted
     * amount. With none of these, the price is hidden. It ends by binding the watch state, the
     * share buttons and the ad info.
     */
    private void loadAd(final EBayAd ad) {
        mAd = ad;
        mTxtTitle.setText(mAd.getTitle());
        if(jobPrice!=null && !jobPrice.equals("")) {
            mTxtPrice.setText(jobPrice);
        } else if(mAd.getPriceType() != null && !mAd.getPriceType().equals("SPECIFIED_AMOUNT")) {
            String priceStr = PriceUtils.getPriceString(mAd.getPriceType(), EBayApplication.context);
            mTxtPrice.setText(priceStr);
        } else if(mAd.getAmount() != null) {
            if (!mAd.getAmount().equals("0")) {
                mTxtPrice.setText("$" + PriceUtils.formatPrice(getActivity(),mAd.getAmount()));
                Log.d("discountMap: " + discountMap);
                // For example, amount "150" with discountMap holding this ad's id mapped to "200"
                // shows "$" plus the formatted 150, with "$" plus the formatted 200 struck through
                // beside it. Without the id, the original price stays hidden.
                if(discountMap.containsKey(mAd.getId())) {
                    Log.d("mTxtPriceOriginal: " + mTxtPriceOriginal);
                    mTxtPriceOriginal.setVisibility(View.VISIBLE);
                    mTxtPriceOriginal.setText("$" + PriceUtils.formatPrice(getActivity(),discountMap.get(mAd.getId())));
                } else {
                    mTxtPriceOriginal.setVisibility(View.GONE);
                }
            }
            else
                mTxtPrice.setText("FREE");
        } else {
            mTxtPrice.setVisibility(View.GONE);
        }

        // Resets the load count before the slider is refilled, then puts the first picture in the
        // preload view so that something shows until the slider images arrive.
        imageLoaded = 0;
        loadImagePreloadView();
        // Stopped so that the slider does not page by itself.
        mSlider.stopAutoCycle();
        mSlider.setCustomIndicator(mIndicator);
        // The page dots are hidden when there is no picture list or exactly one picture.
        if (mAd.getPictureList()==null ||mAd.getPictureList().size()==1){
            mIndicator.setVisibility(View.GONE);
        }
        UIUtils.loadImageViewFromInternet(mImgUser, mAd.getUserImage(), R.drawable.user_placeholder);

        // The avatar in the header and the one in the seller block both open the seller's profile
        // by user id and log the same click event.
        mImgUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EBayApplication.context, ProfileActivity.class);
                intent.putExtra("USER_ID", mAd.getUserId());
                startActivity(intent);
                GA.trackEvent("VIP", "UserClick", mAd.getUserId(), getCD(), getActivity());
            }
        });

        UIUtils.loadImageViewFromInternet(mImgSeller, mAd.getUserImage(), R.drawable.user_placeholder);

        mImgSeller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EBayApplication.context, ProfileActivity.class);
                intent.putExtra("USER_ID", mAd.getUserId());
                startActivity(intent);
                GA.trackEvent("VIP", "UserClick", mAd.getUserId(), getCD(), getActivity());
            }
        });

        mButtonReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportAd();
            }
        });

        mButtonCall.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                callSeller();
                GA.trackEvent("VIP", "R2SPhoneBegin", "source=" + sourceView,getCD(),getActivity());
            }
        });

        mButtonMessage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                messageSeller();
                GA.trackEvent("VIP", "R2SChatBegin", "source=" + sourceView,getCD(),getActivity());
            }
        });
        // Syncs the watch icon and bookmarked before the click handler below can read them.
        checkBookMarked();
        mButtonWatchlist.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Without a logged-in profile, the tap goes to sign-in instead. Otherwise the icon
                // and the flag flip right away, and the add or delete request goes out with a
                // fixed tag; its result is not awaited here.
                if (EBayProfileManager.getInstance().getLoggedProfile() != null) {
                    if (bookmarked) {
                        EBayAdManager.getInstance().deleteWatchListAdsById(mAd.getId(), requestManager, TAG_REMOVE_WATCHLIST);
                        mButtonWatchlist.setImageResource(R.drawable.liked_off);
                        bookmarked = false;

                        GA.trackEvent("VIP", "WatchlistRemove", getCD(), getActivity());

                    } else {
                        EBayAdManager.getInstance().addWatchListAdsById(mAd.getId(), requestManager, TAG_ADD_WATCHLIST);
                        mButtonWatchlist.setImageResource(R.drawable.liked_on);
                        bookmarked = true;
                        GA.trackEvent("VIP", "WatchlistAdd", getCD(), getActivity());

                    }
                } else {
                    ((EBayActivity) getActivity()).startSignInActivity(null, 0);
                }
            }
        });
        initSocialButtons();
        loadAdInfo();
    }

    /**
     * Loads the first picture's large image at 150dp square. With no pictures, it shows the
     * placeholder.
     */
    private void loadImagePreloadView() {
        if (mAd.getPictureList() != null && mAd.getPictureList().size() > 0) {
            Picasso.with(getActivity()).load(mAd.getPictureList().get(0).getLarge()).resize((int) UIUtils.dip2px(150), (int) UIUtils.dip2px(150)).into(mImgPreload);
        } else {
            mImgPreload.setImageResource(R.drawable.placeholder);
        }
    }

    /**
     * Reconciles the ad's own favourite flag with the local watchlist cache, letting the flag win.
     * A favourite that is not cached is added; a cached non-favourite is removed. The icon and
     * bookmarked then follow the cache. For example, a flag of true with the id missing from the
     * cache adds the id, so the icon shows as on.
     */
    private void checkBookMarked() {
        if (mAd.getFavourite() && !EBayAdManager.getInstance().getAllWatchListAdsID().contains(mAd.getId())) {
            EBayAdManager.getInstance().addWatchListCache(mAd.getId());
        } else if (!mAd.getFavourite() && EBayAdManager.getInstance().getAllWatchListAdsID().contains(mAd.getId())) {
            EBayAdManager.getInstance().deleteWatchListCache(mAd.getId());
        }
        if (EBayAdManager.getInstance().getAllWatchListAdsID().contains(mAd.getId())) {
            mButtonWatchlist.setImageResource(R.drawable.liked_on);
            bookmarked = true;
        } else {
            mButtonWatchlist.setImageResource(R.drawable.liked_off);
            bookmarked = false;
        }
    }

    /**
     * Creates one indefinite snackbar on the card the first time it is called. It shows the
     * snackbar 200 ms later if it is not already showing, and the delayed run checks the field
     * again before showing.
     */
    private void showSnackBar(String text) {
        if (snackbar == null) {
            snackbar = Snackbar.make(mCard, text, Snackbar.LENGTH_INDEFINITE);
        }
        if (!snackbar.isShown()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (snackbar != null) {
                        snackbar.show();
                    }
                }
            }, 200);
        }
    }

    @Subscribe
    public void onBusUpdateWatchListAd(BusUpdateWatchListAdEvent event) {
        if (event.mFavouriteAd != null && event.mFavouriteAd.getId().equals(mAd.getId())) {
        } else if (event.mRemoveAdID != null && event.mRemoveAdID.equals(mAd.getId())) {
        }
    }

    /**
     * Each app-specific share button is shown only when that app's package is present. It shares
     * the ad title and public link with that app and logs a social interaction. The copy-link and
     * general share buttons are not hidden here.
     */
    private void initSocialButtons() {
        if (getActivity() != null) {
            mButtonShareWhatsapp.setVisibility(SocialUtils.hasService(getActivity(), "com.whatsapp") ? View.VISIBLE : View.GONE);
            mButtonShareWhatsapp.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SocialUtils.share(getActivity(), "com.whatsapp", null, mAd.getTitle(), mAd.getSelfPublicWebsiteLink());
                    GA.trackSocialInteraction("Whatsapp", "share", mAd.getSelfPublicWebsiteLink(),getCD(),getActivity());
                }
            });

            mButtonShareFBMsg.setVisibility(SocialUtils.hasService(getActivity(), "com.facebook.orca") ? View.VISIBLE : View.GONE);
            mButtonShareFBMsg.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SocialUtils.share(getActivity(), "com.facebook.orca", null, mAd.getTitle(), mAd.getSelfPublicWebsiteLink());
                    GA.trackSocialInteraction("Facebook Messager", "share", mAd.getSelfPublicWebsiteLink(),getCD(),getActivity());
                }
            });

            mButtonShareFB.setVisibility(SocialUtils.hasService(getActivity(), "com.facebook.katana") ? View.VISIBLE : View.GONE);
            mButtonShareFB.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SocialUtils.share(getActivity(), "com.facebook.katana", null, mAd.getTitle(), mAd.getSelfPublicWebsiteLink());
                    GA.trackSocialInteraction("Facebook", "post", mAd.getSelfPublicWebsiteLink(),getCD(),getActivity());
                }
            });

            // Visibility here uses the package's launch intent rather than SocialUtils.hasService.
            mButtonShareInstagram.setVisibility(getActivity().getPackageManager().getLaunchIntentForPackage("com.instagram.android") != null ? View.VISIBLE : View.GONE);
            mButtonShareInstagram.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The served slider library has no getNumberOfSlides(); its indicator draws one dot per slide.
                    if (mAd.getPictureList() != null && mAd.getPictureList().size()>0 && mIndicator.getChildCount()>0) {
                        Bitmap bitmap=((EBaySliderView)mSlider.getCurrentSlider()).getImageBitmap();
                        File newFile = FileUtils.saveFile(bitmap, "gumtree");
                        // The last argument here is the first picture's large URL, not the ad
                        // link.
                        SocialUtils.share(getActivity(), "com.instagram.android", Uri.fromFile(newFile), mAd.getTitle(), mAd.getPictureList().get(0).getLarge());
                        GA.trackSocialInteraction("Instagram", "share", mAd.getSelfPublicWebsiteLink(),getCD(),getActivity());
                    } else {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.ShareAdInstagram), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            mButtonShareTwitter.setVisibility(SocialUtils.hasService(getActivity(), "com.twitter.android") ? View.VISIBLE : View.GONE);
            mButtonShareTwitter.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SocialUtils.share(getActivity(), "com.twitter.android", null, mAd.getTitle(), mAd.getSelfPublicWebsiteLink());
                    GA.trackSocialInteraction("Twitter", "share", mAd.getSelfPublicWebsiteLink(),getCD(),getActivity());
                }
            });

            mButtonShareLine.setVisibility(SocialUtils.hasService(getActivity(), "jp.naver.line.android") ? View.VISIBLE : View.GONE);
            mButtonShareLine.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SocialUtils.share(getActivity(), "jp.naver.line.android", null, mAd.getTitle(), mAd.getSelfPublicWebsiteLink());
                    GA.trackSocialInteraction("Line", "share", mAd.getSelfPublicWebsiteLink(),getCD(),getActivity());
                }
            });

            mButtonShareLink.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SocialUtils.copyLink(getActivity(), mAd.getSelfPublicWebsiteLink());
                }
            });

            mButtonShareMore.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SocialUtils.openShareDialog(getActivity(), mAd.getTitle(), mAd.getSelfPublicWebsiteLink());
                }
            });
        }
    }

    /**
     * Dismisses the snackbar after time ms, posted from the UI thread. At that point it checks
     * again that the snackbar exists and the page is attached.
     */
    private void dismissActionBar(final int time) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (snackbar != null && getActivity() != null) {
                            snackbar.dismiss();
                        }
                    }
                }, time);
            }
        });
    }

    /**
     * Fetches the ad when only its id was passed. The result's favourite flag is first set from
     * the local watchlist, so checkBookMarked keeps the cache as it is. If mAd was already set in
     * the meantime, or the page is detached, only mAd and the seller data are refreshed; otherwise
     * the views are bound on the UI thread. The details are shown in both cases.
     */
    private void loadAdDetails(String id) {
        EBayAdManager.getInstance().getAdById(new ObjectResponseHandler<EBayAd>() {
            @Override
            public void onSuccess(final EBayAd object) {
                object.setFavourite(EBayAdManager.getInstance().getAllWatchListAdsID().contains(object.getId()));
                adDetailLoaded = true;
                if (mAd != null || getActivity() == null) {
                    mAd = object;
                    loadUserData();
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadAd(object);
                            if (object.getCategory()!=null) {
                                setApplyNowButton(object.getCategory().getId());
                            }
                            loadUserData();
                            setupProductImages();
                        }
                    });
                }
                // Both bodies go through runOnUiThread in this order, so loadAd has bound the
                // views before showAdDetails reads mAd.
                showAdDetails();
            }

            @Override
            public void onFailure(final EBayResponseException exception) {
                // Errors are passed to the shared response handler, after attachment is checked
                // again on the UI thread.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                EBayResponseManager.getInstance().handleErrorExceptionWithMessage(exception, getActivity());
                            }
                        }
                    });
                }
            }
        }, id, new EBayNetworkCache(false, 0), requestManager, TAG_AD_DETAIL);
    }

    /**
     * Sets the seller's nickname in both the header and the seller block, once mUser is set.
     */
    private void showUserInfo() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mUser != null) {
                        mTxtUser.setText(mUser.getNickname());
                        mTxtSeller.setText(mUser.getNickname());
                    }
                }
            });
        }
    }

    /**
     * Fetches the seller's profile by the ad's user id. On success it stores the profile in mUser,
     * shows the name, loads the seller's other ads and sets the follow button. A failure leaves
     * all three untouched.
     */
    private void loadUserData() {
        EBayProfileManager.getInstance().getProfile(mAd.getUserId(), new ObjectResponseHandler<EBayProfile>() {
            @Override
            public void onSuccess(final EBayProfile object) {
                userDetailLoaded = true;
                mUser = object;

                if (userDetailLoaded) {
                    showUserInfo();
                    loadSellerAds();
                    initFollowBtn(mUser);
                }
            }

            @Override
            public void onFailure(EBayResponseException exception) {
            }
        }, requestManager, TAG_USER_DETAIL);
    }

    /**
     * Finishes the page on the UI thread. It records the ad in browse history and swaps the button
     * bar for the sold label when the ad is sold out. It grows the tips bubble for job ads and
     * slides the bar up. It then loads the related items and the attribute table. The end of the
     * slide posts BusScrollAdsEvent, so the page that opened this one can scroll its row.
     */
    private void showAdDetails() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    saveBrowseHistory();
                    if (snackbar != null) {
                        snackbar.dismiss();
                    }
                    // A sold-out ad keeps the bar GONE, so OnScrollActionDone's guard stays open
                    // for it.
                    if (mAd.isSoldOut()) {
                        markAsSold.setVisibility(View.VISIBLE);
                        mButtonBar.setVisibility(View.GONE);
                    } else {
                        mButtonBar.setVisibility(View.VISIBLE);
                        markAsSold.setVisibility(View.GONE);
                    }
                    if (EBayCategoryManager.getInstance().isJobCategory(mAd.getCategory().getId())) {
                        setApplyJobTips(1.0f, 500, 500);
                    }
                    // Translating to 0 undoes the 55dp offset set in init.
                    mButtonBar.animate().setStartDelay(0).translationY(0).setInterpolator(new AccelerateInterpolator(2)).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Passes shareElementParams, updateScrollViewMark and
                            // updateScrollViewType. The parent page's onBusScrollAdsEvent matches
                            // on the mark.
                            BusManager.getInstance().post(new BusScrollAdsEvent(shareElementParams, updateScrollViewMark, updateScrollViewType));
                            if (getActivity() instanceof EBayVIPViewPagerActivity) {
                                ((EBayVIPViewPagerActivity) getActivity()).dismissSnackBar();
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });

                    if (mAd != null) {
                        loadRelatedItems();
                        if (mAd.getAttributeList() != null) {
                            setupAttrTable();
                        }
                        // Logs a product view with the logged-in user's id, or null when logged
                        // out.
                        CriteoHelper.trackViewProduct(mAd.getId(), EBayProfileManager.getInstance().isLogged() ? EBayProfileManager.getInstance().getLoggedProfile().getId() : null, mAd.isJobAd());
                    }
                }
            });
        }
    }

    /**
     * Binds the urgent label, the view count with the listing age, and the address line. The
     * address needs a full address with latitude and longitude both above zero; otherwise the
     * first location's name is used, and without either the line is hidden. Tapping it opens a map
     * app by geo URI, or a web map in WebActivity when no map app resolves.
     */
    private void loadAdInfo() {
        urgentLabel.setVisibility(mAd.hasFeature(EBayFeature.FeatureAdType.urgentAd) ? View.VISIBLE : View.GONE);
        if (mAd.getStartDatetime() != null) {
            // For example, a count of 57 gives "57 ", then the localised views word, two spaces
            // and the pretty date. A null count leaves only the date.
            mTxtDateCount.setText((mAd.getViewAdCount() != null ? mAd.getViewAdCount() + " " + EBayApplication.context.getString(R.string.views) + "  " : "") + DateUtils.pretty(mAd.getStartDatetime()));
        }
        if (mAd.getFullAddress() != null && mAd.getLatitude()>0 && mAd.getLongitude()>0) {
            mTxtAddress.setVisibility(View.VISIBLE);
            mTxtAddress.setText(mAd.getFullAddress());
            mTxtAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The geo URI carries the coordinates and the address as a query, for example
                    // "geo:33.8,151.2?q=" followed by the address text.
                    Uri gmmIntentUri = Uri.parse("geo:" + mAd.getLatitude() + "," + mAd.getLongitude() + "?q=" + mAd.getFullAddress());
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(mapIntent);
                    } else {
                        String mapUrl = "";
                        try {
                            // The address is URL-encoded for the web fallback. If UTF-8 encoding
                            // is refused, only the coordinates go into the query.
                            mapUrl = "http://maps.google.com/maps?z=12&t=m&q=" + URLEncoder.encode(mAd.getFullAddress(), "utf-8") + "&loc:" + mAd.getLatitude() + "+" + mAd.getLongitude();
                        } catch (UnsupportedEncodingException e) {
                            mapUrl = "http://maps.google.com/maps?z=12&t=m&q=loc:" + mAd.getLatitude() + "+" + mAd.getLongitude();
                        }
                        Intent webIntent = new Intent(getActivity(), WebActivity.class);
                        webIntent.putExtra("url", mapUrl);
                        startActivity(webIntent);
                    }
                }
            });
        } else if (mAd.getLocationList() != null && mAd.getLocationList().size() > 0 && mAd.getLocationList().get(0)!=null) {
            mTxtAddress.setVisibility(View.VISIBLE);
            mTxtAddress.setText(mAd.getLocationList().get(0).getLocalizedName());
            mTxtAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri gmmIntentUri = Uri.parse("geo:" + mAd.getLocationList().get(0).getLatitude() + "," + mAd.getLocationList().get(0).getLongitude());
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(mapIntent);
                    } else {
                        String mapUrl = "http://maps.google.com/maps?z=12&t=m&loc:" + mAd.getLatitude() + "+" + mAd.getLongitude();
                        Intent webIntent = new Intent(getActivity(), WebActivity.class);
                        webIntent.putExtra("url", mapUrl);
                        startActivity(webIntent);
                    }
                }
            });
        } else {
            mTxtAddress.setVisibility(View.GONE);
        }
        loadAdsDescriptionText();
    }

    /**
     * Shows the description, or hides its block when there is none. A description containing
     * "text/css" goes to the web view as HTML; any other goes to the HTML text view, with each
     * line break turned into <br />. After the first layout, the text is clamped to 120dp with a
     * More button if it is taller, or left to wrap with the hint hidden. Finally, the More
     * button's handler is set.
     */
    private void loadAdsDescriptionText(){
        if (mTxtDescriptionMoreBtn == null || getActivity() == null || mAd == null || mAd.getDescription() == null || mAd.getDescription().equals("")) {
            mTxtDescriptionContainer.setVisibility(View.GONE);
        } else {
            mTxtDescriptionMoreBtn.setText(getString(R.string.More).toUpperCase());
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            if (mAd.getDescription().contains("text/css") && mTxtDescriptionWeb != null) {
                mTxtDescriptionWeb.setVisibility(View.VISIBLE);
                mTxtDescription.setVisibility(View.GONE);
                mTxtDescriptionWeb.loadData(mAd.getDescription(), "text/html; charset=utf-8", "utf-8");
            } else {
                mTxtDescriptionWeb.setVisibility(View.GONE);
                mTxtDescription.setVisibility(View.VISIBLE);
                // The pattern treats \r\n and \n\r as one break each, so a two-character pair
                // gives one <br /> rather than two.
                mTxtDescription.setHtml(mAd.getDescription().replaceAll("(\r\n|\n\r|\r|\n)", "<br />"), new HtmlAssetsImageGetter(mTxtDescription));
                Log.i("mAd.getDescription()", mAd.getDescription());
                mTxtDescription.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (getActivity() != null) {
                            // Measured once. Later layouts keep the first non-zero height, so
                            // collapsing to 120dp does not overwrite the full height used for
                            // expanding.
                            if (descriptionTextHeight == 0) {
                                descriptionTextHeight = mTxtDescription.getHeight();
                            }
                            if (descriptionTextHeight > UIUtils.dip2px(120)) {
                                mTxtDescriptionMoreBtn.setVisibility(View.VISIBLE);
                                getActivity().findViewById(R.id.moreBtnDummy).setVisibility(View.GONE);
                            } else {
                                mTxtDescriptionMoreBtn.setVisibility(View.GONE);
                                mTxtHint.setVisibility(View.GONE);
                                getActivity().findViewById(R.id.moreBtnDummy).setVisibility(View.VISIBLE);
                            }
                            // For example, a 600-pixel text against a 120dp limit of 360 pixels is
                            // set to 360 pixels tall, while a 200-pixel text is left to wrap.
                            mTxtDescription.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, descriptionTextHeight > (int) UIUtils.dip2px(120) ? (int) UIUtils.dip2px(120) : ViewGroup.LayoutParams.WRAP_CONTENT));
                            // The listener removes itself after its first run with an attached
                            // page, so the clamp is not applied again.
                            mTxtDescription.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
            }
        }

        // Duration in ms, taken from the text height at this moment, divided by the device DPI as
        // an int, times 3. For example, a height of 720 and a DPI of 320 give 720 / 320 = 2, times
        // 3, so 6 ms.
        final int time = (mTxtDescription.getHeight() / (int)UIUtils.getDeviceDPI()) * 3;
        mTxtDescriptionMoreBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonDescriptionAnimation(time);
            }
        });
    }
    /**
     * Toggles the description. A view exactly 120dp tall expands to the measured height, with max
     * lines set to that height over the line height (for example 600 / 40 = 15 lines), and the
     * button reads Less. Any other height collapses back to 120dp, shows More and shows the hint.
     * The animation runs on the card view.
     */
    private void buttonDescriptionAnimation(int time) {
        ResizeHeightAnimation anim;
        if (mTxtDescription.getHeight() == UIUtils.dip2px(120)) {
            anim = new ResizeHeightAnimation(mTxtDescription, descriptionTextHeight, mTxtDescription.getHeight());
            mTxtDescription.setMaxLines(descriptionTextHeight / mTxtDescription.getLineHeight());
            mTxtDescriptionMoreBtn.setText(getString(R.string.Less).toUpperCase());
            mTxtHint.setVisibility(View.GONE);
        } else {
            mTxtDescriptionMoreBtn.setText(getString(R.string.More).toUpperCase());
            mTxtHint.setVisibility(View.VISIBLE);
            anim = new ResizeHeightAnimation(mTxtDescription, (int) UIUtils.dip2px(120), mTxtDescription.getHeight());
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        anim.setDuration(time);
        anim.setResizeHeightUpdateListener(new ResizeHeightAnimation.ResizeHeightUpdateListener() {
            @Override
            public void OnHeightUpdate(int height) {
            }
        });
        mCard.startAnimation(anim);
    }

    /**
     * Rebuilds the attribute table from scratch. Each attribute row uses its localised value, or
     * its search value when the localised one is empty; attributes with neither are skipped. Fixed
     * rows for the ad id, address, category, listing date and view count follow, and then the view
     * count is logged.
     */
    private void setupAttrTable() {
        mAttributes.removeAllViews();
        List<EBayAdAttributeForDisplay> attrs = mAd.getAttributeList();
        if (attrs != null) {
            for (int i = 0; i < attrs.size(); i++) {
                if (attrs.get(i).getLocalizedValue() != null && !attrs.get(i).getLocalizedValue().isEmpty())
                    addRowToAttrTable(attrs.get(i).getLocalizedLabel(), attrs.get(i).getLocalizedValue());
                else if (attrs.get(i).getSearchValue() != null && !attrs.get(i).getSearchValue().isEmpty())
                    addRowToAttrTable(attrs.get(i).getLocalizedLabel(), attrs.get(i).getSearchValue());
            }
        }
        if (mAd.getId() != null) {
            addRowToAttrTable(getString(R.string.AttrAdId), mAd.getId().toString());
        }
        if (mAd.getFullAddress() != null) {
            addRowToAttrTable(getString(R.string.AttrLabelAddress), mAd.getFullAddress().toString());
        }
        if (mAd.getCategory() != null && mAd.getCategory().getLocalizedName() != null) {
            addRowToAttrTable(getString(R.string.Category), mAd.getCategory().getLocalizedName());
        }
        if (mAd.getStartDatetime() != null) {
            addRowToAttrTable(getString(R.string.AttrLabelDateListed), DateUtils.pretty(mAd.getStartDatetime()));
        }
        if (mAd.getViewAdCount() != null) {
            addRowToAttrTable(getString(R.string.AttrVisit), mAd.getViewAdCount().toString());
        }
        logAdViewCount();
    }

    /**
     * Sends the view-count request for this ad, tagged GETADCOUNT followed by the ad id. Both
     * outcomes are ignored.
     */
    private void logAdViewCount() {
        EBayAdManager.getInstance().getAdViewCount(mAd.getId(), new ObjectResponseHandler<String>() {
            @Override
            public void onSuccess(String object) {
            }

            @Override
            public void onFailure(EBayResponseException exception) {
            }
        }, requestManager, RequestTag.GETADCOUNT.toString() + mAd.getId());
    }

    /**
     * Flips mAttrIsOpened, expands or collapses the table, and switches the arrow icon to match.
     * The flag starts false, so the first tap expands.
     */
    private void toggleAdDetailArrows() {
        if (mAttrIsOpened) {
            mAttrIsOpened = false;
            ExpandCollapseHelper.collapse(mAttributes);
            ((ImageView) getView().findViewById(R.id.vip_attributes_container_toggle)).setImageResource(R.drawable.ic_open);
        } else {
            mAttrIsOpened = true;
            ExpandCollapseHelper.expand(mAttributes);
            ((ImageView) getView().findViewById(R.id.vip_attributes_container_toggle)).setImageResource(R.drawable.ic_close);
        }
    }

    /**
     * If valueText is null, skip adding row.
     */
    private void addRowToAttrTable(String label, String valueText) {
        addRowToAttrTable(label, valueText, null);
    }

    /**
     * Adds nothing for a null or blank value, or when the page is detached. Otherwise it inflates
     * one label-and-value row and, when valueView is given, adds it after the text value in the
     * row's value group.
     */
    private void addRowToAttrTable(String label, String value, View valueView) {
        if (value != null && !value.trim().equals("") && getActivity() != null) {
            View row = LayoutInflater.from(getActivity()).inflate(R.layout.view_attribute_row, null, false);
            TextView labelView = (TextView) row.findViewById(R.id.ItemAttrTable_label);
            LinearLayout valueGroup = (LinearLayout) row.findViewById(R.id.ItemAttrTable_valueGroup);
            TextView valueView1 = (TextView) row.findViewById(R.id.ItemAttrTable_valueView);
            labelView.setText(label);
            valueView1.setText(value);
            if (valueView != null) {
                valueGroup.addView(valueView);
            }
            mAttributes.addView(row);
        }
    }

    /**
     * Replaces all slides with one per picture at extra-large size, with the header bar off and a
     * centre crop. A click on a slide opens the image viewer at that slide's index, captured in
     * pos.
     */
    private void setupProductImages() {
        if (mAd != null && mAd.getPictureList() != null) {
            mSlider.removeAllSliders();
            for (int i = 0; i < mAd.getPictureList().size(); i++) {
                final EBaySliderView sliderView = new EBaySliderView(getActivity(),
                        mAd.getPictureList().get(i).getExtraLarge());
                sliderView.setHeaderBarEnable(false);
                sliderView.setScaleType(BaseSliderView.ScaleType.CenterCrop);

                sliderView.setImageLoadListener(new EBaySliderView.ImageLoadListener() {
                    @Override
                    public void onStart(BaseSliderView target) {
                    }

                    @Override
                    public void onEnd(boolean result, BaseSliderView target, Bitmap bitmap) {
                        // Each finished load, whatever its result, schedules the swap from the
                        // preload image to the slider one second later.
                        imageLoaded++;
                        if (imageLoaded > 0) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mImgPreload.setVisibility(View.GONE);
                                    mSlider.setVisibility(View.VISIBLE);

                                }
                            }, 1000);

                        }
                    }
                });
                final int pos = i;
                sliderView.setOnSliderClickListener(new OnSliderClickListener() {

                    @Override
                    public void onSliderClick(BaseSliderView slider) {
                        ((EBayVIPViewPagerActivity) getActivity()).showImageViewer(mAd, pos);
                    }
                });
                mSlider.addSlider(sliderView);
            }
            // With a single picture, the pager gets a transformer that does nothing, so the lone
            // slide is drawn without transition effects.
            if (mAd.getPictureList().size() == 1) {
                mSlider.setPagerTransformer(false, new BaseTransformer() {
                    @Override
                    protected void onTransform(View view, float v) {

                    }
                });
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Each resume counts one more browsed ad toward the rating prompt and lets the rating
        // manager decide whether to show it.
        GA.trackScreenView("VIP", getCD(), getActivity());
        EBayRatingManager.getInstance().addAdBrowsedCountForRating();
        EBayRatingManager.getInstance().promptRatingDialog(getActivity(), EBayRatingManager.BROWSE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the bus, drops this page's pending requests through the request
        // manager, and cancels the pending task from OnScrollActionDone.
        BusManager.getInstance().unregister(this);
        if (requestManager != null) {
            requestManager.removeAllRequest();
        }
        if(showResultAsyncTask!=null){
            showResultAsyncTask.cancel(true);
        }
    }

    private void revertView() {
        if (mImgPreload != null) {
            mImgPreload.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads up to 20 of the newest ads from the same category, page 0, marks the watched ones,
     * then fills the related row on the UI thread. Tapping an item opens a detail pager on this
     * list. The heart icon adds or removes the ad from the watchlist according to its favourite
     * flag when the callback runs; isChecked is not read.
     */
    private void loadRelatedItems() {
        final LinearLayoutManager linearManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        EBayAdManager.getInstance().getAds(new AdResponseHandler<EBayPage<EBayAd>>() {
            @Override
            public void onSuccess(EBayPage<EBayAd> object) {
                mRelatedItems = object.getList();
                markWatched(mRelatedItems);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Hides the loading view and builds a new adapter each time results
                            // arrive.
                            userLoadingLty.setVisibility(View.GONE);
                            relatedItemsAdapter = new EBayHorizontalAdAdapter(getActivity(), mRelatedItems, R.layout.viewholder_ebayad_grid,
                                    new EBayHorizontalAdAdapter.EBayAdAdapterViewListener() {
                                        @Override
                                        public void onItemClicked(int position, View view) {
                                            goToDetailPage(mRelatedItems, position, UPDATE_RELATEDAD_TYPE);
                                            GA.trackEvent("VIP", "RelatedAdClick", getCD(), getActivity());
                                        }

                                        @Override
                                        public void onRightBottomIconClicked(int position, boolean isChecked) {
                                            EBayAd ad = mRelatedItems.get(position);
                                            if (ad.getFavourite()) {
                                                EBayAdManager.getInstance().addWatchListAdsById(ad.getId(), requestManager, ADDWATCHLIST + mRelatedItems.get(position).getId());
                                                GA.trackEvent("VIP", "RelatedAdWatchlistAdd", getCD(), getActivity());
                                            } else {
                                                EBayAdManager.getInstance().deleteWatchListAdsById(ad.getId(), requestManager, DELETEWATCHLIST + mRelatedItems.get(position).getId());
                                                GA.trackEvent("VIP", "RelatedAdWatchlistRemove", getCD(), getActivity());
                                            }
                                        }

                                        @Override
                                        public void onUserImageClicked(int position) {

                                        }
                                    }
                            );
                            mRelatedItemsLyt.setLayoutManager(linearManager);
                            mRelatedItemsLyt.setAdapter(relatedItemsAdapter);
                            // With items, the row is made visible; with none, only the empty-row
                            // text is set.
                            if (mRelatedItems.size() > 0) {
                                mRelatedItemsLyt.setVisibility(View.VISIBLE);
                            } else {
                                mTxtRelatedItems.setText(getString(R.string.NoRelatedItems));
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(EBayResponseException exception) {
            }
        }, mAd.getCategory().getId(), EBayAPI.AdSortType.DATE_DESCENDING, 0, 20, new EBayNetworkCache(true), requestManager, TAG_RELATED_ITEMS);
    }

    /**
     * The server marks no ad as watched: as in the result lists, the watched ids give the flags
     * that the ad page, opened from this row, trusts.
     */
    private void markWatched(List<EBayAd> ads) {
        List<String> watched = EBayAdManager.getInstance().getAllWatchListAdsID();
        for (EBayAd ad : ads) {
            // Overwrites every flag, so an ad no longer in the watchlist cache shows as not
            // watched.
            ad.setFavourite(watched.contains(ad.getId()));
        }
    }

    /**
     * Loads up to 21 of the seller's ads, drops the one shown on this page, marks the watched ones
     * and fills the seller row. For example, 21 results that include this ad leave 20. An empty
     * list shows the no-seller-items text. Taps and heart icons work as in the related row, with
     * their own event names.
     */
    private void loadSellerAds() {
        final LinearLayoutManager linearManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        EBayAdManager.getInstance().getAdsByUserId(new AdResponseHandler<EBayPage<EBayAd>>() {
            @Override
            public void onSuccess(EBayPage<EBayAd> object) {
                mSellerItems = object.getList();

                Iterator<EBayAd> iter = mSellerItems.iterator();

                // drop the ad currently shown from the seller's other ads
                while (iter.hasNext()) {
                    EBayAd str = iter.next();

                    // Matched by id; when mAd's id is null, nothing is removed.
                    if (mAd.getId() != null && mAd.getId().equals(str.getId()))
                        iter.remove();
                }
                markWatched(mSellerItems);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            vipLoadingLty.setVisibility(View.GONE);
                            sellerItemsAdapter = new EBayHorizontalAdAdapter(getActivity(), mSellerItems, R.layout.viewholder_ebayad_grid,
                                    new EBayHorizontalAdAdapter.EBayAdAdapterViewListener() {
                                        @Override
                                        public void onItemClicked(int position, View view) {
                                            goToDetailPage(mSellerItems, position, UPDATE_SELLERAD_TYPE);
                                            GA.trackEvent("VIP", "SellerOtherAdClick", getCD(), getActivity());
                                        }

                                        @Override
                                        public void onRightBottomIconClicked(int position, boolean isChecked) {
                                            EBayAd ad = mSellerItems.get(position);
                                            if (ad.getFavourite()) {
                                                EBayAdManager.getInstance().addWatchListAdsById(ad.getId(), requestManager, ADDWATCHLIST + mSellerItems.get(position).getId());
                                                GA.trackEvent("VIP", "UserAdWatchlistAdd", getCD(), getActivity());
                                            } else {
                                                EBayAdManager.getInstance().deleteWatchListAdsById(ad.getId(), requestManager, DELETEWATCHLIST + mSellerItems.get(position).getId());
                                                GA.trackEvent("VIP", "UserAdWatchlistRemove", getCD(), getActivity());
                                            }
                                        }

                                        @Override
                                        public void onUserImageClicked(int position) {

                                        }
                                    }
                            );
                            mSellerItemsLyt.setLayoutManager(linearManager);
                            mSellerItemsLyt.setAdapter(sellerItemsAdapter);
                            if (mSellerItems.size() > 0) {
                                mSellerItemsLyt.setVisibility(View.VISIBLE);
                            } else {
                                mTxtSellerItems.setText(getString(R.string.NoSellerItems));
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(EBayResponseException exception) {
            }
        }, mAd.getUserId(), 0, 21, new EBayNetworkCache(true), requestManager, TAG_SELLER_ITEMS);
    }

    /**
     * Slides the bar down 55dp, the same offset it starts at in init. hiding then turns later
     * calls into no-ops until showButtonBar runs.
     */
    public void hideButtonBar() {
        if (!hiding) {
            mButtonBar.animate().translationY(UIUtils.dip2px(55)).setInterpolator(new AccelerateInterpolator(2));
            hiding = true;
        }
    }

    /**
     * Clears any view animation, then slides the bar back to its laid-out place.
     */
    public void showButtonBar() {
        if (hiding) {
            hiding = false;
            mButtonBar.clearAnimation();
            mButtonBar.animate().translationY(0).setInterpolator(new AccelerateInterpolator(2));
        }
    }


    private void saveBrowseHistory() {
        if (mAd != null) {
            EBayAdManager.getInstance().addRecentBrowse(mAd);
        }
    }

    /**
     * Fixed tags that identify each kind of request made through requestManager.
     */
    private static final String TAG_AD_DETAIL = "TAG_AD_DETAIL";
    private static final String TAG_RELATED_ITEMS = "TAG_RELATED_ITEMS";
    private static final String TAG_SELLER_ITEMS = "TAG_SELLER_ITEMS";
    private static final String TAG_USER_DETAIL = "TAG_USER_DETAIL";
    private static final String TAG_GET_REPORT_REASONS = "TAG_GET_REPORT_REASONS";
    private static final String TAG_REPORT_AD = "TAG_REPORT_AD";

    /**
     * Prefixes joined with an ad id to make per-ad request tags, for example POSTMESSAGE followed
     * by the id.
     */
    private enum RequestTag {
        GETAD,
        POSTMESSAGE,
        GETCONVERSATION,
        GETADCOUNT
    }

    /**
     * Shows a loading toast, fetches the report reasons as pairs, and lists each pair's second
     * value. Choosing one opens the input dialog with that whole pair, whose first value is sent
     * as the reason id. A failed fetch shows nothing further.
     */
    private void reportAd() {

        Toast.makeText(getActivity(), getString(R.string.Loading), Toast.LENGTH_SHORT).show();
        EBayAdManager.getInstance().getReportReasons(new ObjectResponseHandler<List<Pair<String, String>>>() {
            @Override
            public void onSuccess(final List<Pair<String, String>> object) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> list = new ArrayList<String>();
                        for (int i = 0; i < object.size(); i++) {
                            list.add(object.get(i).second);
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, list);
                        UIUtils.showListDialog(getActivity(), null, adapter, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                showReportInputDialog(object.get(which));
                                GA.trackEvent("VIP", "ReportAdBegin", getCD(), getActivity());
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(EBayResponseException exception) {
            }
        }, requestManager, TAG_GET_REPORT_REASONS);
    }

    /**
     * After a successful login, re-syncs the watch icon and the follow button. Otherwise both are
     * shown as off.
     */
    @Subscribe
    public void onBusLoginEvent(BusLoginEvent busEvent) {

        if (busEvent.result == true) {
            checkBookMarked();
            checkFollowerCache();
        } else {
            mButtonFollow.setFollowing(false);
            mButtonWatchlist.setImageResource(R.drawable.liked_off);
        }
    }

    /**
     * Builds a dialog with an email field, shown only to logged-out users, and a multi-line reason
     * field. OK sends the report with the reason text and the pair's first value, and tracks the
     * attempt, success or failure with the reason id as a custom dimension. Cancel only tracks.
     */
    private void showReportInputDialog(final Pair<String, String> reason) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 20, 20, 20);

        final EditText inputEmail = new EditText(getActivity());
        if (!EBayProfileManager.getInstance().isLogged()) {
            inputEmail.setInputType(InputType.TYPE_CLASS_TEXT);
            inputEmail.setSingleLine(true);
            inputEmail.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            inputEmail.setHint(getString(R.string.Email));
            layout.addView(inputEmail);
        }

        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setSingleLine(false);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        input.setHint(getString(R.string.ReportReason));
        layout.addView(input);

        alert.setView(layout);

        alert.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (!EBayProfileManager.getInstance().isLogged() && inputEmail.getText().toString().isEmpty()) {
                    inputEmail.setError(getString(R.string.PleaseInputEmail));
                }
                String reasonText = input.getText().toString();
                String email = "";
                // Email source: a logged-out user's typed text, or for a logged-in user the
                // profile email. When the profile has no email, the field's text is used; that
                // field was never added, so its text is empty.
                if (!EBayProfileManager.getInstance().isLogged()) {
                    email = inputEmail.getText().toString();
                } else if (EBayProfileManager.getInstance().getLoggedProfile().getEmail() != null) {
                    email = EBayProfileManager.getInstance().getLoggedProfile().getEmail();
                } else {
                    email = inputEmail.getText().toString();
                }
                EBayAdManager.getInstance().reportAd(new ObjectResponseHandler() {
                    @Override
                    public void onSuccess(Object object) {
                       getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), getString(R.string.AdReported), Toast.LENGTH_SHORT).show();
                                GACustomDimension cd = getCD();
                                cd.addCustomDimension(GACustomDimension.REASON_ID, reason.first);
                                GA.trackEvent("VIP", "ReportAdSuccess", cd, getActivity());
                            }
                        });
                    }

                    @Override
                    public void onFailure(EBayResponseException exception) {
                        GACustomDimension cd = getCD();
                        cd.addCustomDimension(GACustomDimension.REASON_ID, reason.first);
                        GA.trackEvent("VIP", "ReportAdFail", cd, getActivity());
                    }
                }, mAd.getId(), email, reasonText, reason.first, requestManager, TAG_REPORT_AD);
                GA.trackEvent("VIP", "ReportAdAttempt",getCD(),getActivity());
            }
        });

        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                GA.trackEvent("VIP", "ReportAdCancel",getCD(),getActivity());
            }
        });

        alert.show();
    }

    /**
     * When logged in, messaging one's own ad shows a dialog instead, and any other ad opens the
     * message screen with the ad as an extra. When logged out, it goes to sign-in and logs a login
     * start.
     */
    private void messageSeller() {
        if (EBayProfileManager.getInstance().isLogged()) {
            EBayProfile profile = EBayProfileManager.getInstance().getLoggedProfile();
            if (mAd.getUserId() != null && mAd.getUserId().equals(profile.getId())) {
                UIUtils.showDialog("", getString(R.string.could_not_send_to_myself), getString(R.string.OK), getActivity());
            } else {
                Intent intent = new Intent(getActivity(), VIPMessageActivity.class);
                intent.putExtra("AD", mAd);
                startActivity(intent);
            }
        } else {
            ((EBayActivity) getActivity()).startSignInActivity(null, 0);
            GA.trackEvent("Login", "LoginBegin", getCD(), getActivity());
        }
    }

    /**
     * With no phone number, a toast says so. A comma-separated list first asks which number to
     * use, so "0411,0422" offers two choices; a single number goes straight to the confirm dialog.
     * The phone attempt is tracked either way, and any tracking error is swallowed.
     */
    private void callSeller() {
        if (mAd.getPhone() == null || mAd.getPhone().equals("")) {
            Toast.makeText(getActivity(), getString(R.string.TelephoneNotExist), Toast.LENGTH_SHORT).show();
        } else {
            final String phone = mAd.getPhone();
            if (phone.contains(","))
                doPickPhoneNumber(phone);
            else {
                openCallDialog(phone);
            }
        }

        try {
            GA.trackEvent("VIP", "R2SPhoneAttempt", "source=" + sourceView,getCD(),getActivity());
            CriteoHelper.trackTransactionConfirm("YOUR_CRITEO_CALL_EVENT_ID", mAd.getAmount(), mAd.getId(), EBayProfileManager.getInstance().isLogged() ? EBayProfileManager.getInstance().getLoggedProfile().getId() : null, mAd.isJobAd());
        } catch (Exception ex) {

        }

    }

    /**
     * Confirm dialog. Yes opens the dialer with a tel: URI through ACTION_DIAL, which shows the
     * number and waits for the user to place the call; if the dialer cannot be started, a toast
     * says so.
     */
    private void openCallDialog(final String phone) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.Call)+" " + phone)
                .setNeutralButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            Uri number = Uri.parse("tel:" + phone);
                            Intent i = new Intent(Intent.ACTION_DIAL, number);
                            startActivity(i);
                            dialog.dismiss();
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), getString(R.string.PhoneCallNotSupported), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        GA.trackEvent("VIP", "R2SPhoneCancel","source=" + sourceView,getCD(),getActivity());
                    }
                }).create();

        builder.show();
    }

    /**
     * Lists the split numbers. Picking one closes the list and opens the confirm dialog for that
     * number; Cancel only closes it.
     */
    private void doPickPhoneNumber(String phone) {
        String[] phones = phone.split(",");
        if (phones != null) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
            final String[] items = phones;
            builder1.setSingleChoiceItems(new ArrayAdapter<String>(builder1.getContext(),
                            android.R.layout.simple_list_item_1, items),
                    -1,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            dialog.dismiss();
                            openCallDialog(items[item]);
                        }
                    });
            builder1.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert1 = builder1.create();
            alert1.show();
        }
    }

    /**
     * Opens a new detail pager on the given row. The list goes through the data-flow manager
     * rather than the intent. The intent carries the position, this page's mark plus one, the row
     * type, a source label naming the row, and the picked ad's job price. currentType records the
     * row so that the matching bus event scrolls it.
     */
    private void goToDetailPage(ArrayList<EBayAd> list, int position, int updateType) {
        Intent intent = new Intent(getActivity(), EBayVIPViewPagerActivity.class);
        EBayAdsDataFlowManager.getInstance().setAds(list);
        intent.putExtra("EBAYPOSITION", position);
        intent.putExtra(UPDATESCROLLVIEW, updateScrollViewMark + 1);
        intent.putExtra(UPDATESCROLLTYPE, updateType);
        intent.putExtra(SOURCEVIEW, updateType == UPDATE_RELATEDAD_TYPE ? "VIPSuggestedAds" : "VIPSellerOtherAds");
        currentType = updateType;
        intent.putExtra(PRICE,getJobPrice(list.get(position)));
        startActivity(intent);
    }

    /**
     * Builds a fresh dimension set on each call, carrying the ad when one is loaded, so callers
     * can add dimensions to it without affecting other calls.
     */
    private GACustomDimension getCD(){
        if (mAd!=null){
            return new GACustomDimension("AdConversation",mAd);
        }
        return new GACustomDimension("AdConversation");
    }

    @Override
    public void OnRefresh() {

    }

    /**
     * When called while an ad is loaded and the button bar is still hidden, it runs showAdDetails
     * and setupProductImages. The task does no background work, so both calls run in onPostExecute
     * on the UI thread. For a live ad, showAdDetails makes the bar visible, so this runs once; a
     * sold-out ad keeps the bar hidden.
     */
    @Override
    public void OnScrollActionDone() {
        if (mAd != null && mButtonBar.getVisibility() == View.GONE) {
            showResultAsyncTask = new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    super.onPostExecute(aBoolean);
                    showAdDetails();
                    setupProductImages();
                }
            };
            showResultAsyncTask.execute();
        }
    }

    /**
     * Inflates the header, zoom and content layouts and hands them to the scroll view. The
     * header's minimum height is the device width, which keeps the image area at least square.
     */
    private void setUpPullToZoomView(EBayScrollAndZoomView scrollAndZoomView) {
        if (scrollAndZoomView != null) {
            View headerView = LayoutInflater.from(getContext()).inflate(R.layout.view_vip_header, null, false);
            View zoomView = LayoutInflater.from(getContext()).inflate(R.layout.view_vip_slider, null, false);
            View scrollContentView = LayoutInflater.from(getContext()).inflate(R.layout.view_vip_content_layout, null, false);
            headerView.setMinimumHeight(UIUtils.getDeviceWidth());
            scrollAndZoomView.setHeaderView(headerView);
            scrollAndZoomView.setZoomView(zoomView);
            scrollAndZoomView.setScrollContentView(scrollContentView);
        }
    }

    /**
     * Handles the event a child detail page posts after its bar slides in. It acts only for a row
     * type above zero and when the event's mark is one above this page's. For example, this page
     * at 0 opened a child at 1, whose event with mark 1 passes because 1 - 1 == 0. The row last
     * used to open a page then scrolls to the event's position.
     */
    @Subscribe
    public void onBusScrollAdsEvent(BusScrollAdsEvent event) {
        if (event.type > 0 && event.updateScrollViewMark - 1 == updateScrollViewMark) {
            if (currentType == UPDATE_SELLERAD_TYPE) {
                if (mSellerItemsLyt != null && mSellerItemsLyt.getLayoutManager() != null)
                    mSellerItemsLyt.getLayoutManager().scrollToPosition(event.position);
            }
            if (currentType == UPDATE_RELATEDAD_TYPE) {
                if (mRelatedItemsLyt != null && mRelatedItemsLyt.getLayoutManager() != null)
                    mRelatedItemsLyt.getLayoutManager().scrollToPosition(event.position);
            }
        }
    }

    @Override
    protected void initContentAdjustment() {

    }

    @Override
    public void adjustContentPosition(int pos, int dimen) {

    }

    @Override
    public void setTopPadding(int dimen) {

    }

}

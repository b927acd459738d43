/*
 * Shows the detail page for one classified ad: photos, price, description, attributes, address,
 * seller and related listings, plus contact, share, report and watchlist actions. The intent
 * carries either a full serialized ad or only an ad ID. Both paths end in loadAdDetails, whose
 * callback fills mAd and triggers showAdDetails, and loadUserData, which in turn loads the
 * seller's other ads and the follow button. Network callbacks may arrive off the UI thread, so
 * view updates are mostly wrapped in runOnUiThread. initFollowBtn is called from both the profile
 * path and the follower-list path, so whichever finishes last sets the button. Every request goes
 * through one request manager, which onDestroy clears.
 */
package com.ebay.kijiji.activity.vip;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.apptentive.android.sdk.Apptentive;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Transformers.BaseTransformer;
import com.ebay.kijiji.Log;
import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.activity.WebActivity;
import com.ebay.kijiji.activity.message.VIPMessageActivity;
import com.ebay.kijiji.activity.postad.ListTagHandler;
import com.ebay.kijiji.activity.profile.ProfileActivity;
import com.ebay.kijiji.activity.search.EBayProductImageFragment;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.analytics.GACustomDimension;
import com.ebay.kijiji.animation.ResizeHeightAnimation;
import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.event.BusLoginEvent;
import com.ebay.kijiji.event.BusUpdateWatchListAdEvent;
import com.ebay.kijiji.manager.ad.EBayAdManager;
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
import com.ebay.kijiji.utils.ConstantUtils;
import com.ebay.kijiji.utils.CriteoHelper;
import com.ebay.kijiji.utils.DateUtils;
import com.ebay.kijiji.utils.ExpandCollapseHelper;
import com.ebay.kijiji.utils.FunctionUtils;
import com.ebay.kijiji.utils.MemoryUtils;
import com.ebay.kijiji.utils.PriceUtils;
import com.ebay.kijiji.utils.SocialUtils;
import com.ebay.kijiji.utils.SpacesItemDecoration;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.view.EBayFollowButton;
import com.ebay.kijiji.view.EBaySliderView;
import com.ebay.kijiji.view.EditTextSelectable;
import com.ebay.kijiji.view.adapter.EBayHorizontalAdAdapter;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EBayViewItemPageActivity extends EBayActivity {
	/**
	 * Mirrors whether the current ad is in the local watchlist cache. checkBookMarked sets it, and
	 * the watchlist button flips it at once, before its request returns.
	 */
	private boolean bookmarked;
	private Button markAsSold;

	/**
	 * POSTMESSAGE, joined with the ad ID, tags the apply-for-job message request.
	 */
	private enum RequestTag { GETAD, POSTMESSAGE, GETCONVERSATION }

	/**
	 * Tags passed to the shared request manager with each request, one per kind of request this
	 * page makes.
	 */
	private static final String TAG_AD_DETAIL           = "TAG_AD_DETAIL";
	private static final String TAG_USER_DETAIL         = "TAG_USER_DETAIL";
	private static final String TAG_RELATED_ITEMS       = "TAG_RELATED_ITEMS";
	private static final String TAG_SELLER_ITEMS        = "TAG_SELLER_ITEMS";
	private static final String TAG_REPORT_AD           = "TAG_REPORT_AD";
	private static final String TAG_ADD_WATCHLIST       = "TAG_ADD_WATCHLIST";
	private static final String TAG_REMOVE_WATCHLIST    = "TAG_REMOVE_WATCHLIST";
	private static final String TAG_GET_REPORT_REASONS  = "TAG_GET_REPORT_REASONS";

	/**
	 * Prefixes joined with an ad ID to tag watchlist requests from the related and seller item
	 * lists, so requests for different ads carry different tags.
	 */
	public final String ADDWATCHLIST = "ADDWATCHLIST_";
	public final String DELETEWATCHLIST = "DELETEWATCHLIST_";

	private EBayAPIRequestManager requestManager;

	/**
	 * Intent extra keys. EBAYAD carries a serialized ad, AD_ID an ID to fetch, SHARE_ELEMENT the
	 * transition-name suffix, EBAYADIMAGE a preview image URL, and PRICE a price string that
	 * overrides the ad's own price.
	 */
	public static final String EBAYAD = "EBAYAD";
	public static final String AD_ID = "AD_ID";
	public static final String SHARE_ELEMENT = "SHARE_ELEMENT";
	public static final String EBAYADIMAGE = "EBAYADIMAGE";
	public static final String PRICE = "PRICE";

	private LinearLayout mContainer;
	private ObservableScrollView mScrollView;
	private View mButtonToggleAttr;
	private TextView mTxtTitle;
	private TextView mTxtPrice;
	private TextView mTxtDateCount;
	private TextView mTxtAddress;
	private TextView mTxtUser;

	private TextView mTxtSellerItems;
	private TextView mTxtSeller;
	private TextView mTxtRelatedItems;
	private EBayAd mAd;
	private EBayProfile mUser;
	private CircleImageView mImgUser;
	private CircleImageView mImgSeller;
	private ImageView mImgPreload;
	private SliderLayout mSlider;
	private PagerIndicator mIndicator;
	private LinearLayout mButtonBar;
	private LinearLayout mAttributes;
	private ImageView mButtonShareFB;
	private ImageView mButtonShareFBMsg;
	private ImageView mButtonShareTwitter;
	private ImageView mButtonShareWhatsapp;
	private ImageView mButtonWatchlist;
	private ImageView mButtonShareLine;
	private ImageView mButtonShareLink;
	private ImageView mButtonShareMore;
	private RelativeLayout mSliderLayout;
	private LinearLayout mButtonMessage;
	private LinearLayout mButtonCall;
	private TextView mButtonReport;
	private RecyclerView mRelatedItemsLyt;
	private RecyclerView mSellerItemsLyt;
	private ArrayList<EBayAd> mSellerItems;
	private ArrayList<EBayAd> mRelatedItems;
	private EBayHorizontalAdAdapter sellerItemsAdapter;
	private EBayHorizontalAdAdapter relatedItemsAdapter;
	private EBayFollowButton mButtonFollow;
	private ArrayList<EBayProfile> mFollowerProfiles;
	private CardView mCard;
	/**
	 * False until the attribute header is tapped; tracks whether the attribute table is expanded.
	 */
	private boolean mAttrIsOpened;
	public ImageView urgentLabel;
	private FrameLayout mImageViewer;
	private boolean userDetailLoaded;
	/**
	 * Becomes true once the full ad has arrived. loadAd checks it, so it does not start a second
	 * fetch when it runs from inside the fetch's own callback.
	 */
	private boolean adDetailLoaded;
	private TextView mTxtDescription;
	private TextView mTxtDescriptionMoreBtn;
	private LinearLayout mTxtDescriptionContainer;
	/**
	 * True while the bottom button bar is pushed off screen; stops the same translation from being
	 * restarted.
	 */
	private boolean hiding;
	/**
	 * Full measured height of the description in pixels. Zero means not yet measured: the first
	 * layout pass stores the height and later passes reuse it.
	 */
	private int descriptionTextHeight;
	private Snackbar snackbar;
	private View vipLoadingLty;
	/**
	 * Counts slider images whose load has ended, whether it succeeded or failed; loadAd resets it
	 * to 0.
	 */
	private int imageLoaded;
	/**
	 * Suffix for shared-element transition names, or -1 when the intent gives none. Each related
	 * or seller ad opened from here gets this value plus one.
	 */
	private int shareElementParams;

	private String jobPrice;
	private LinearLayout mButtonApplyNow;
	private RelativeLayout applyJobTips;
	/**
	 * Set when a tips animation is requested and cleared when it ends, so scrolling does not start
	 * another one meanwhile.
	 */
	private boolean jobApplyAnimationMark;
	private View mTxtHint;
	private Fragment imageFragment;

	/**
	 * The follower cache is read only for a logged-in user. The browse history entry is written
	 * here only if init already set mAd from a serialized ad; otherwise loadAdDetails writes it
	 * later.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_view_item_page_activity);
		setStyle(Style.TRANSPARENT_CARD, 0);

		init();

		if (EBayProfileManager.getInstance().isLogged()) {
			checkFollowerCache();
		}
		saveBrowseHistory();
	}

	/**
	 * Animates the apply-job tips bubble to the given scale after delay ms, over duration ms:
	 * scale 1 shows it, scale 0 hides it. Every call first checks KEY_APPLY_JOB_TIPS, and that key
	 * is saved once a hide animation ends, so after that the bubble is never shown again.
	 */
	private void setApplyJobTips(final float scale, int delay, int duration) {
		jobApplyAnimationMark = true;
		if(!MemoryUtils.getBooleanData("KEY_APPLY_JOB_TIPS")) {
			applyJobTips.animate().setStartDelay(delay).setDuration(duration).scaleX(scale).scaleY(scale).setInterpolator(new AccelerateInterpolator(2)).setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {
				}

				@Override
				public void onAnimationEnd(Animator animator) {
					jobApplyAnimationMark = false;
					// Only a completed hide (scale 0) marks the tips as seen; a completed show
					// leaves the key unset.
					if(scale == 0) {
						MemoryUtils.saveData("KEY_APPLY_JOB_TIPS", true);
					}
				}

				@Override
				public void onAnimationCancel(Animator animator) {

				}

				@Override
				public void onAnimationRepeat(Animator animator) {

				}
			});
		}
	}

	private final int cardViewPadding = 10;

	/**
	 * Binds every view, then branches on the intent. With a serialized ad, the page renders at
	 * once and loadAd starts a fresh detail fetch. With only an ID, it shows the optional preview
	 * image and waits for loadAdDetails. Views must be bound before this branch, because loadAd
	 * writes to them immediately.
	 */
	private void init() {
		initDrawers(true, true);

		requestManager = new EBayAPIRequestManager(this);
		mCard = (CardView) findViewById(R.id.vip_card);
		mTxtHint = findViewById(R.id.vip_des_hint);
		mScrollView = (ObservableScrollView) findViewById(R.id.vip_scroll_view);
		mContainer = (LinearLayout) findViewById(R.id.vip_container);
		mSlider = (SliderLayout) findViewById(R.id.vip_slider);
		mSliderLayout = (RelativeLayout) findViewById(R.id.vip_slider_layout);
		mImgUser = (CircleImageView) findViewById(R.id.vip_user_image);
		mImgSeller = (CircleImageView) findViewById(R.id.vip_seller_profile_pic);
		mIndicator = (PagerIndicator) findViewById(R.id.vip_images_indicator);
		mTxtUser = (TextView) findViewById(R.id.vip_user_name);
		mTxtSeller = (TextView) findViewById(R.id.vip_seller_user_name);
		mTxtPrice = (TextView) findViewById(R.id.vip_price);
		mTxtTitle = (TextView) findViewById(R.id.vip_title);
		mImgPreload = (ImageView) findViewById(R.id.vip_preload_image);
		mButtonBar = (LinearLayout) findViewById(R.id.vip_button_bar);
		mButtonCall = (LinearLayout) findViewById(R.id.vip_button_call);
		mButtonMessage = (LinearLayout) findViewById(R.id.vip_button_message);
		mButtonApplyNow = (LinearLayout) findViewById(R.id.vip_button_apply_job);
		mAttributes = (LinearLayout) findViewById(R.id.vip_attributes_table);
		mImageViewer = (FrameLayout) findViewById(R.id.vip_image_viewer);
		mTxtDateCount = (TextView) findViewById(R.id.vip_date_count);
		mTxtAddress = (TextView) findViewById(R.id.vip_address);
		mButtonReport = (TextView) findViewById(R.id.vip_button_report);
		mRelatedItemsLyt = (RecyclerView) findViewById(R.id.vip_related_items);
		mSellerItemsLyt = (RecyclerView) findViewById(R.id.vip_seller_items);
		mTxtRelatedItems = (TextView) findViewById(R.id.vip_related_items_empty);
		mTxtSellerItems = (TextView) findViewById(R.id.vip_seller_items_empty);
		mButtonShareFB = (ImageView) findViewById(R.id.vip_share_fb);
		mButtonShareFBMsg = (ImageView) findViewById(R.id.vip_share_fb_msg);
		mButtonShareTwitter = (ImageView) findViewById(R.id.vip_share_twitter);
		mButtonShareLine = (ImageView) findViewById(R.id.vip_share_line);
		mButtonShareLink = (ImageView) findViewById(R.id.vip_share_link);
		mButtonShareMore = (ImageView) findViewById(R.id.vip_share_more);
		mButtonShareWhatsapp = (ImageView) findViewById(R.id.vip_share_whatsapp);
		mButtonToggleAttr = findViewById(R.id.vip_attributes_container_header);
		mButtonWatchlist = (ImageView) findViewById(R.id.vip_button_bookmark);
		mButtonFollow = (EBayFollowButton) findViewById(R.id.vip_seller_follow_button);
		urgentLabel = (ImageView) findViewById(R.id.eBayAdDetailUrgent);
		mTxtDescription = (TextView) findViewById(R.id.vip_des_container_title);
		mTxtDescriptionMoreBtn = (TextView) findViewById(R.id.vip_des_container_more);
		mTxtDescriptionContainer = (LinearLayout) findViewById(R.id.vip_des_container);
		vipLoadingLty = findViewById(R.id.vipLoadingLty);
		// Starts the contact bar 55dp below its resting place. showAdDetails slides it up to 0,
		// and hideButtonBar uses the same 55dp offset.
		mButtonBar.setTranslationY(UIUtils.dip2px(55));
		markAsSold = (Button) findViewById(R.id.vip_sold_out);
		applyJobTips = (RelativeLayout) findViewById(R.id.applyJobTips);

		mSellerItemsLyt.addItemDecoration(new SpacesItemDecoration(0, (int) UIUtils.dip2px(3), 0));
		mRelatedItemsLyt.addItemDecoration(new SpacesItemDecoration(0, (int) UIUtils.dip2px(3), 0));

		// Any scroll on a job ad hides the tips bubble, unless it was already dismissed for good
		// or an animation is still running.
		mScrollView.setScrollViewCallbacks(new ObservableScrollViewCallbacks() {
			@Override
			public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
				if(!MemoryUtils.getBooleanData("KEY_APPLY_JOB_TIPS") && !jobApplyAnimationMark) {
					if(mAd != null && EBayCategoryManager.getInstance().isJobCategory(mAd.getCategory().getId())) {
						setApplyJobTips(0, 0, 500);
					}
				}
			}

			@Override
			public void onDownMotionEvent() {

			}

			@Override
			public void onUpOrCancelMotionEvent(ScrollState scrollState) {

			}
		});

		if (getIntent() != null) {
			// Read before the ad branch, because loadAd uses jobPrice for the price line.
			shareElementParams = getIntent().getIntExtra(SHARE_ELEMENT, -1);
			jobPrice = getIntent().getStringExtra(PRICE);
			if (getIntent().getSerializableExtra(EBAYAD) != null) {
				EBayAd ad = (EBayAd) getIntent().getSerializableExtra(EBAYAD);
				loadAd(ad);
				// A serialized ad may have no category. In that case the apply button is decided
				// later, when loadAdDetails delivers the full ad.
				if (ad.getCategory() != null) {
					setApplyNowButton(ad.getCategory().getId());
				}
				loadUserData();
			} else if (getIntent().getStringExtra(AD_ID) != null) {
				final String adID = getIntent().getStringExtra(AD_ID);
				if (getIntent().getStringExtra(EBAYADIMAGE) != null) {
					setPreloadImage(getIntent().getStringExtra(EBAYADIMAGE));
				}
				loadAdDetails(adID);
			}
		}

		// On API 21 and later, each shared view gets a transition name ending in
		// shareElementParams. For example, with suffix 2 the title becomes ADTITLEVIEW + 2, so a
		// page opened from another detail page uses names that differ from its parent's.
		if (FunctionUtils.isSDKVersion(21)) {
			findViewById(R.id.vip_card_dummy).setTransitionName(ConstantUtils.ADCARDVIEW + shareElementParams);
			mImgPreload.setTransitionName(ConstantUtils.ADIMAGEVIEW + shareElementParams);
			mImgUser.setTransitionName(ConstantUtils.ADUSERIMAGEVIEW + shareElementParams);
			mTxtTitle.setTransitionName(ConstantUtils.ADTITLEVIEW + shareElementParams);
		}

		// The bubble starts collapsed; showAdDetails grows it for job ads.
		applyJobTips.setScaleX(0);
		applyJobTips.setScaleY(0);
	}

	/**
	 * Builds the apply-for-job form shown inside the given dialog. Name and phone are prefilled
	 * from the logged-in profile when present. Submit needs a non-empty name; otherwise it puts an
	 * error on the name field and keeps the dialog open. With a name, it also needs a login, then
	 * sends the application and closes the dialog. Null phone or description text becomes an empty
	 * string.
	 */
	private View createApplyJobView(final AlertDialog dialog) {
		View view = View.inflate(this, R.layout.dialog_apply_job, null);

		((LinearLayout) view.findViewById(R.id.dialog_title_bar)).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UIUtils.getActionBarHeight()));

		((ImageView) view.findViewById(R.id.dialog_dismiss)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		final EditTextSelectable nameText = (EditTextSelectable) view.findViewById(R.id.dialog_name);
		if(EBayProfileManager.getInstance().isLogged() && EBayProfileManager.getInstance().getLoggedProfile().getNickname() != null) {
			nameText.setText(EBayProfileManager.getInstance().getLoggedProfile().getNickname());
		}
		final EditText descriptionText = (EditText) view.findViewById(R.id.dialog_description);
		final TextView phoneText = (TextView) view.findViewById(R.id.dialog_phone);
		if(EBayProfileManager.getInstance().isLogged() && EBayProfileManager.getInstance().getLoggedProfile().getPhone() != null) {
			phoneText.setText(EBayProfileManager.getInstance().getLoggedProfile().getPhone());
		}

		((ImageView) view.findViewById(R.id.dialog_submit)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(nameText.getText() != null && !nameText.getText().toString().equals("")) {
					if (!EBayProfileManager.getInstance().isLogged()) {
						Toast.makeText(EBayViewItemPageActivity.this, getString(R.string.errorCode00Message), Toast.LENGTH_SHORT).show();
						return;
					}
					Toast.makeText(EBayViewItemPageActivity.this, getString(R.string.MessageSending), Toast.LENGTH_SHORT).show();
					String phone = "";
					if(phoneText.getText() != null) {
						phone = phoneText.getText().toString();
					}
					String selfIntro = "";
					if(descriptionText.getText() != null) {
						selfIntro = descriptionText.getText().toString();
					}
					applyJobAction(nameText.getText().toString(), phone, selfIntro);
					dialog.dismiss();
				} else {
					nameText.setError(getString(R.string.PleaseInputName));
				}
			}
		});

		view.setBackgroundColor(getResources().getColor(R.color.white));
		return view;
	}

	/**
	 * Turns the form fields into one text and posts it to the ad owner, along with the user's
	 * email, the entered phone and the nickname. Nothing is sent when mAd is null or no one is
	 * logged in.
	 */
	private void applyJobAction(String applicantName, final String phone, String selfIntro) {
		String message = generateMessage(applicantName, phone, selfIntro);

		Log.i("message job", "message job 1: ");
		if (mAd != null && EBayProfileManager.getInstance().isLogged()) {
			EBayMessageManager.getInstance().postMessage(mAd.getId(), EBayProfileManager.getInstance().getLoggedProfile().getEmail(), phone, message, null, EBayProfileManager.getInstance().getLoggedProfile().getNickname(), EBayMessage.Direction.TO_OWNER, new ObjectResponseHandler<Object>() {
					@Override
					public void onSuccess(Object messageResponse) {
						if(EBayViewItemPageActivity.this != null) {
							EBayViewItemPageActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(EBayViewItemPageActivity.this != null) {
										Toast.makeText(EBayViewItemPageActivity.this, getString(R.string.MessageSent), Toast.LENGTH_SHORT).show();
										GA.trackEvent("VIP", "R2SChatSuccess", getCD(), EBayViewItemPageActivity.this);

										try {
											// The FIRST_REPLY flag makes the conversion
											// confirmation fire only for the first successful
											// reply, for as long as the saved flag persists. Any
											// exception from tracking is swallowed, so the success
											// toast still shows.
											if (MemoryUtils.getBooleanData("FIRST_REPLY") == false) {
												CriteoHelper.trackTransactionConfirm("ww45xr", mAd.getAmount(), mAd.getId(), EBayProfileManager.getInstance().isLogged() ? EBayProfileManager.getInstance().getLoggedProfile().getId() : null, mAd.isJobAd());
												MemoryUtils.saveData("FIRST_REPLY", true);
											}
										} catch (Exception e) {
										}
									}
								}
							});
						}
					}

					@Override
					public void onFailure(EBayResponseException ex) {
						if (EBayViewItemPageActivity.this != null) {
							EBayViewItemPageActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (EBayViewItemPageActivity.this != null) {
										// Every failure shows the wrong-phone message, whatever
										// the actual error was.
										Toast.makeText(EBayViewItemPageActivity.this, getString(R.string.WrongPhone), Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					}
				}
					, requestManager, RequestTag.POSTMESSAGE.toString() + mAd.getId()

			);
		}
	}

	private String generateMessage(String name, String number, String selfIntro) {
		String message = "";
		message += "Hi there, this is " + name;
		message += " and I'm interested in this job.";
		message += " Please contact me ";
		// A null or empty phone falls back to the chat wording instead of a number.
		if(number != null && !number.equals("")) {
			message += "at " + number;
		} else {
			message += "via Gumtree chat";
		}
		message += ". Hope to hear from you soon.";
		// A non-empty self-introduction goes after the closing sentence, behind a lead-in line
		// that ends in a newline.
		if(selfIntro != null && !selfIntro.equals("")) {
            message += "You can also find out mor about me below:\n" + selfIntro;
        }
		return message;
	}

	/**
	 * For job categories, the message button is replaced by apply-now; other categories leave the
	 * buttons unchanged. A tap while logged in hides the tips bubble and opens the form dialog;
	 * otherwise it opens sign-in.
	 */
	private void setApplyNowButton(String categoryID) {
		if (EBayCategoryManager.getInstance().isJobCategory(categoryID)) {
			mButtonMessage.setVisibility(View.GONE);
			mButtonApplyNow.setVisibility(View.VISIBLE);
			mButtonApplyNow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(EBayProfileManager.getInstance().isLogged()) {
						setApplyJobTips(0, 0, 500);
						final AlertDialog dialog = new AlertDialog.Builder(EBayViewItemPageActivity.this).create();
						dialog.setView(createApplyJobView(dialog));
						// The window animation is set before show, so the dialog's entrance uses
						// it.
						dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
						dialog.show();
					} else {
						startSignInActivity(null, 0);
					}
				}
			});
		}
	}

	/**
	 * Shows the image URL from the intent as a square, device-width preview while the full ad
	 * loads; a load error shows the placeholder.
	 */
	private void setPreloadImage(String url) {
		mImgPreload.setLayoutParams(new RelativeLayout.LayoutParams(UIUtils.getDeviceWidth(), UIUtils.getDeviceWidth()));
		Picasso.with(this).load(url).into(mImgPreload, new Callback() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onError() {
				mImgPreload.setImageResource(R.drawable.placeholder);
			}
		});
	}

	/**
	 * Sets up the follow button for the seller, on the UI thread, because callers include network
	 * callbacks. The button is hidden when the seller is the logged-in user. Otherwise it is reset
	 * to not following, then marked following if the seller's ID is in mFollowerProfiles.
	 */
	private void initFollowBtn(final EBayProfile ownProfile) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (EBayProfileManager.getInstance().isLogged() && ownProfile.getId().equals(EBayProfileManager.getInstance().getLoggedProfile().getId())) {
					mButtonFollow.setVisibility(View.INVISIBLE);
				} else {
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

	/**
	 * Reads the profile manager's follower cache on a background thread. A null result means
	 * nothing is cached, so the list is fetched from the server; a non-null list is used as is,
	 * even if empty. When not logged in, it only sets up the follow button, and only if the seller
	 * is already known.
	 */
	private void checkFollowerCache() {
		if (EBayProfileManager.getInstance().isLogged()) {
			new AsyncTask<Void, Void, ArrayList<EBayProfile>>() {
				@Override
				protected ArrayList<EBayProfile> doInBackground(Void... voids) {
					return EBayProfileManager.getInstance().getFollowerCache();
				}

				@Override
				protected void onPostExecute(ArrayList<EBayProfile> followers) {
					if (followers == null) {
						getFollowerListInBg();
					} else {
						mFollowerProfiles = followers;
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
	 * Asks getFollowees for profiles from offset 0 up to MAX_FOLLOW_SIZE. It stores the result
	 * with setFollowerCache, which checkFollowerCache later reads back, and then refreshes the
	 * follow button. A failure leaves the button as it was last set.
	 */
	private void getFollowerListInBg() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				EBayProfileManager.getInstance().getFollowees(0, EBayProfileManager.MAX_FOLLOW_SIZE, false, requestManager, new ProfileResponseHandler<EBayUserProfileList>() {
					@Override
					public void onSuccess(EBayUserProfileList profileList) {
						EBayProfileManager.getInstance().setFollowerCache(profileList.getProfilesList());
						mFollowerProfiles = profileList.getProfilesList();
						if (mUser != null) {
							initFollowBtn(mUser);
						}
					}

					@Override
					public void onFailure(EBayResponseException ex) {
					}

				});
			}
		});
	}

	/**
	 * Stores the ad and fills everything that needs only the ad object: title, price, preview
	 * image, seller images and all button listeners. The listeners read mAd at click time, so they
	 * see the newer ad once loadAdDetails replaces it. Ends by fetching full details unless they
	 * are already loaded.
	 */
	private void loadAd(EBayAd ad) {
		mAd = ad;
	/*Set ad detail*/
		mTxtTitle.setText(mAd.getTitle());
		// Price precedence: a price string from the intent wins. Next, any price type other than
		// SPECIFIED_AMOUNT is shown as that type's text. Then the amount is used: "0" shows as
		// FREE, and "250" shows as "$" plus its formatted form. With no amount, the price line is
		// hidden.
		if(jobPrice != null && !jobPrice.equals("")) {
			mTxtPrice.setText(jobPrice);
		} else  if (mAd.getPriceType() != null && !mAd.getPriceType().equals("SPECIFIED_AMOUNT")) {
			String priceStr = PriceUtils.getPriceString(mAd.getPriceType(), EBayApplication.context);
			mTxtPrice.setText(priceStr);
		} else if (mAd.getAmount() != null) {
			if (!mAd.getAmount().equals("0")) {
				mTxtPrice.setText("$" + PriceUtils.formatPrice(this, mAd.getAmount()));
			} else {
				mTxtPrice.setText("FREE");
			}
		} else {
			mTxtPrice.setVisibility(View.GONE);
		}

		// Resets the counter that setupProductImages uses to reveal the slider.
		imageLoaded = 0;
		// Preview and slider are both square, as wide as the device.
		mImgPreload.setLayoutParams(new RelativeLayout.LayoutParams(UIUtils.getDeviceWidth(), UIUtils.getDeviceWidth()));
		if (mAd.getPictureList() != null && mAd.getPictureList().size() > 0) {
			Picasso.with(this).load(mAd.getPictureList().get(0).getLarge()).into(mImgPreload);
		} else {
			mImgPreload.setImageResource(R.drawable.placeholder);
		}
		mSliderLayout.setLayoutParams(new RelativeLayout.LayoutParams(UIUtils.getDeviceWidth(), UIUtils.getDeviceWidth()));
		// Auto-cycling is stopped, so photos change only when the user swipes.
		mSlider.stopAutoCycle();
		mSlider.setCustomIndicator(mIndicator);
		// A single picture, or a null picture list, hides the page indicator.
		if (mAd.getPictureList() == null || mAd.getPictureList().size() == 1) {
			mIndicator.setVisibility(View.GONE);
		}
		UIUtils.loadImageViewFromInternet(mImgUser, mAd.getUserImage(), R.drawable.user_placeholder);
		mImgUser.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(EBayApplication.context, ProfileActivity.class);
											intent.putExtra("USER_ID", mAd.getUserId());
											startActivity(intent);
											GA.trackEvent("VIP", "UserClick", mAd.getUserId(), getCD(), EBayViewItemPageActivity.this);
										}
									}
		);
		UIUtils.loadImageViewFromInternet(mImgSeller, mAd.getUserImage(), R.drawable.user_placeholder);
		mImgSeller.setOnClickListener(new View.OnClickListener() {
										  @Override
										  public void onClick(View v) {
											  Intent i = new Intent(EBayApplication.context, ProfileActivity.class);
											  i.putExtra("USER_ID", mAd.getUserId());
											  startActivity(i);
											  GA.trackEvent("VIP", "UserClick", mAd.getUserId(), getCD(), EBayViewItemPageActivity.this);
										  }
									  }
		);
		mButtonReport.setOnClickListener(new View.OnClickListener() {
									 @Override
									 public void onClick(View v) {
										 reportAd();
									 }
								 }
		);

		mButtonCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callSeller();
				GA.trackEvent("VIP", "R2SPhoneBegin", getCD(), EBayViewItemPageActivity.this);
			}
		});

		mButtonMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				messageSeller();
				GA.trackEvent("VIP", "R2SChatBegin", getCD(), EBayViewItemPageActivity.this);
			}
		});

		// Must run before the watchlist listener is set, because the listener reads bookmarked.
		checkBookMarked();
		// The icon and the bookmarked flag change immediately, before the add or delete request
		// returns. With no logged-in profile, the tap opens sign-in instead.
		mButtonWatchlist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (EBayProfileManager.getInstance().getLoggedProfile() != null) {
					if (bookmarked) {
						EBayAdManager.getInstance().deleteWatchListAdsById(mAd.getId(), requestManager, TAG_REMOVE_WATCHLIST);
						mButtonWatchlist.setImageResource(R.drawable.liked_off);
						bookmarked = false;
						GA.trackEvent("VIP", "WatchlistRemove", getCD(), EBayViewItemPageActivity.this);
					} else {
						EBayAdManager.getInstance().addWatchListAdsById(mAd.getId(), requestManager, TAG_ADD_WATCHLIST);
						mButtonWatchlist.setImageResource(R.drawable.liked_on);
						bookmarked = true;
						GA.trackEvent("VIP", "WatchlistAdd", getCD(), EBayViewItemPageActivity.this);
					}
				} else {
					startSignInActivity(null, 0);
				}
			}
		});

		initSocialButtons();

		if (!adDetailLoaded) {
			this.loadAdDetails(ad.getId());
		}
	}

	/**
	 * Reconciles the ad's favourite flag with the local watchlist ID cache. A favourite missing
	 * from the cache is added; a cached ID that is no longer a favourite is removed. The icon and
	 * bookmarked are then read from the cache alone.
	 */
	private void checkBookMarked() {
		if (mAd.getFavourite() && !EBayAdManager.getInstance().getAllWatchListAdsID().contains(mAd.getId())) {
			EBayAdManager.getInstance().addWatchListCache(mAd.getId());
		} else if (!mAd.getFavourite() && EBayAdManager.getInstance().getAllWatchListAdsID().contains(mAd.getId())) {
			EBayAdManager.getInstance().deleteWatchListCache(mAd.getId());
		}

		if (!EBayAdManager.getInstance().getAllWatchListAdsID().contains(mAd.getId())) {
			mButtonWatchlist.setImageResource(R.drawable.liked_off);
			bookmarked = false;
		} else {
			mButtonWatchlist.setImageResource(R.drawable.liked_on);
			bookmarked = true;
		}
	}

	/**
	 * The snackbar is created once, anchored to the card and indefinite, so later calls keep the
	 * first message. If it is not already showing, it appears after a 200 ms delay;
	 * dismissActionBar hides it.
	 */
	private void showSnackBar(String str) {
		if(snackbar == null) {
			snackbar = Snackbar.make(mCard, str, Snackbar.LENGTH_INDEFINITE);
		}
		if(!snackbar.isShown()) {
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(snackbar != null) {
						snackbar.show();
					}
				}
			}, 200);
		}
	}

	@Subscribe
	public void onBusUpdateWatchListAd(BusUpdateWatchListAdEvent event) {
		if (event.mFavouriteAd != null && event.mFavouriteAd.getId().equals(mAd.getId())) {
		} else if (event.mRemoveAdID != null) {
			if (event.mRemoveAdID.equals(mAd.getId())) {
			}
		}
	}

	/**
	 * Each app-specific share button is visible only when that app's package is installed on the
	 * device. Copy-link and the system share dialog are always available. Every share sends the ad
	 * title and its public web link.
	 */
	private void initSocialButtons() {
		mButtonShareFB.setVisibility(SocialUtils.hasService(this, "com.facebook.katana") ? View.VISIBLE : View.GONE);
		mButtonShareFB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SocialUtils.share(EBayViewItemPageActivity.this, "com.facebook.katana", null, mAd.getTitle(), mAd.getSelfPublicWebsiteLink());
				GA.trackEvent("VIP", "ShareAdBegin", "Facebook", getCD(), EBayViewItemPageActivity.this);
			}
		});
		mButtonShareFBMsg.setVisibility(SocialUtils.hasService(this, "com.facebook.orca") ? View.VISIBLE : View.GONE);
		mButtonShareFBMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SocialUtils.share(EBayViewItemPageActivity.this, "com.facebook.orca", null, mAd.getTitle(), mAd.getSelfPublicWebsiteLink());
				GA.trackEvent("VIP", "ShareAdBegin", "FacebookMessager", EBayViewItemPageActivity.this);
			}
		});
		mButtonShareTwitter.setVisibility(SocialUtils.hasService(this, "com.twitter.android") ? View.VISIBLE : View.GONE);
		mButtonShareTwitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SocialUtils.share(EBayViewItemPageActivity.this, "com.twitter.android", null, mAd.getTitle(), mAd.getSelfPublicWebsiteLink());
				GA.trackEvent("VIP", "ShareAdBegin", "Twitter", getCD(), EBayViewItemPageActivity.this);
			}
		});
		mButtonShareWhatsapp.setVisibility(SocialUtils.hasService(this, "com.whatsapp") ? View.VISIBLE : View.GONE);
		mButtonShareWhatsapp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SocialUtils.share(EBayViewItemPageActivity.this, "com.whatsapp", null, mAd.getTitle(), mAd.getSelfPublicWebsiteLink());
				GA.trackEvent("VIP", "ShareAdBegin", "Whatsapp", getCD(), EBayViewItemPageActivity.this);
			}
		});
		mButtonShareLine.setVisibility(SocialUtils.hasService(this, "jp.naver.line.android") ? View.VISIBLE : View.GONE);
		mButtonShareLine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SocialUtils.share(EBayViewItemPageActivity.this, "jp.naver.line.android", null, mAd.getTitle(), mAd.getSelfPublicWebsiteLink());
				GA.trackEvent("VIP", "ShareAdBegin", "Line", getCD(), EBayViewItemPageActivity.this);
			}
		});
		mButtonShareLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SocialUtils.copyLink(EBayViewItemPageActivity.this, mAd.getSelfPublicWebsiteLink());
			}
		});
		mButtonShareMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SocialUtils.openShareDialog(EBayViewItemPageActivity.this, mAd.getTitle(), mAd.getSelfPublicWebsiteLink());
			}
		});
	}

	/**
	 * Hides the loading snackbar after time ms. The Handler is created inside the UI-thread
	 * runnable, so it binds to the main looper even when this is called from a network callback.
	 */
	private void dismissActionBar(final int time) {
		EBayViewItemPageActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(snackbar != null && EBayViewItemPageActivity.this != null) {
							snackbar.dismiss();
						}
					}
				}, time);
			}
		});
	}

	/**
	 * Fetches the full ad by ID, with network caching on, and shows a loading snackbar meanwhile.
	 * On success it either renders the page for the first time (mAd is null because the page was
	 * opened by ID) or swaps in the fresh ad and reloads the seller. In both cases it then updates
	 * the apply button, shows the detail sections and records a product view. A failure dismisses
	 * the snackbar and shows an error dialog.
	 */
	private void loadAdDetails(final String adId) {
		showSnackBar(getString(R.string.LoadingAdDetails));
		EBayAdManager.getInstance().getAdById(new ObjectResponseHandler<EBayAd>() {
			@Override
			public void onSuccess(final EBayAd ad) {
				// The favourite flag is taken from the local watchlist, so the later
				// checkBookMarked call in loadAd leaves the cache unchanged.
				ad.setFavourite(EBayAdManager.getInstance().getAllWatchListAdsID().contains(ad.getId()));
				adDetailLoaded = true;
				dismissActionBar(500);

				if (mAd == null && EBayViewItemPageActivity.this != null) {
					EBayViewItemPageActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// First-render order matters: loadAd sets mAd, which loadUserData,
							// saveBrowseHistory and setupProductImages all read. adDetailLoaded is
							// already true, so loadAd does not fetch again.
							loadAd(ad);
							loadUserData();
							saveBrowseHistory();
							setupProductImages();
						}
					});
				} else {
					// The page was opened with a serialized ad and is already drawn, so only mAd
					// and the seller data are refreshed.
					mAd = ad;
					loadUserData();
				}

				if (ad.getCategory() != null) {
					setApplyNowButton(ad.getCategory().getId());
				}

				showAdDetails();

				if (mAd != null) {
					CriteoHelper.trackViewProduct(mAd.getId(), EBayProfileManager.getInstance().isLogged() ? EBayProfileManager.getInstance().getLoggedProfile().getId() : null, mAd.isJobAd());
				}
			}

			@Override
			public void onFailure(final EBayResponseException ex) {
				dismissActionBar(500);
				EBayViewItemPageActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						EBayResponseManager.getInstance().handleErrorExceptionWithDialog(ex, EBayViewItemPageActivity.this);
					}
				});
			}

		}, adId, new EBayNetworkCache(true), requestManager, TAG_AD_DETAIL);
}

	/**
	 * Writes the seller's nickname into both the header and the seller card, posted to the UI
	 * thread because it runs from the profile callback.
	 */
	private void showUserInfo() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mUser != null) {
					mTxtUser.setText(mUser.getNickname());
					mTxtSeller.setText(mUser.getNickname());
				}
			}
		});
	}

	/**
	 * Loads the seller's profile by the ad's user ID. On success it stores mUser, shows the name,
	 * loads the seller's other ads and sets up the follow button. On failure the seller views stay
	 * as they are.
	 */
	private void loadUserData() {
		EBayProfileManager.getInstance().getProfile(mAd.getUserId(), new ObjectResponseHandler<EBayProfile>() {
			@Override
			public void onSuccess(final EBayProfile profile) {
				userDetailLoaded = true;
				mUser = profile;
				if (userDetailLoaded) {
					showUserInfo();
					loadSellerAds();
					initFollowBtn(mUser);
				}
			}

			@Override
			public void onFailure(final EBayResponseException ex) {
			}
		}, requestManager, TAG_USER_DETAIL);
	}

	/**
	 * On the UI thread, fills the sections that need the full ad: sold state, button bar, tips,
	 * urgent label, views and date, address with its map link, description, related items and
	 * attributes.
	 */
	private void showAdDetails() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// A sold ad shows the sold marker instead of making the contact bar visible; the
				// slide-up animation still runs on the bar.
				if(mAd.isSoldOut()) {
					markAsSold.setVisibility(View.VISIBLE);
				} else {
					mButtonBar.setVisibility(View.VISIBLE);
				}
				mButtonBar.animate().setStartDelay(500).translationY(0).setInterpolator(new AccelerateInterpolator(2));
				// Job ads grow the tips bubble after a 500 ms delay, over 500 ms.
				if(EBayCategoryManager.getInstance().isJobCategory(mAd.getCategory().getId())) {
					setApplyJobTips(1, 500, 500);
				}
				if (mAd != null) {
					urgentLabel.setVisibility(mAd.hasFeature(EBayFeature.FeatureAdType.urgentAd) ? View.VISIBLE : View.GONE);
					if(mAd.getStartDatetime() != null) {
						// With a count of 12, this shows "12", a space, the localized views label
						// and two spaces, then the pretty start date. Without a count, only the
						// date shows.
						mTxtDateCount.setText((mAd.getViewAdCount() != null ? mAd.getViewAdCount() + " " + getString(R.string.views) + "  " : "") + DateUtils.pretty(mAd.getStartDatetime()));
					}
					// A full address with positive latitude and longitude is preferred, and opens
					// a geo URI with the address as its query. Otherwise the first location's name
					// and coordinates are used. With neither, the address line is hidden.
					if (mAd.getFullAddress() != null && mAd.getLatitude() > 0 && mAd.getLongitude() > 0) {
						mTxtAddress.setVisibility(View.VISIBLE);
						mTxtAddress.setText(mAd.getFullAddress());
						mTxtAddress.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Uri uri = Uri.parse("geo:" + mAd.getLatitude() + "," + mAd.getLongitude() + "?q=" + mAd.getFullAddress());
								Intent i = new Intent(Intent.ACTION_VIEW, uri);
								// The intent is limited to the Maps app package. If no activity
								// resolves it, the place opens as a web URL in the in-app web view
								// instead.
								i.setPackage("com.google.android.apps.maps");
								if (i.resolveActivity(getPackageManager()) != null) {
									startActivity(i);
								} else {
									String url;
									try {
										// The address is URL-encoded as UTF-8. The address-free
										// URL is used only if that encoding is reported
										// unsupported.
										url = "http://maps.google.com/maps?z=12&t=m&q=" + URLEncoder.encode(mAd.getFullAddress(), "utf-8") + "&loc:" + mAd.getLatitude() + "+" + mAd.getLongitude();
									} catch (UnsupportedEncodingException e) {
										url = "http://maps.google.com/maps?z=12&t=m&q=" + "loc:" + mAd.getLatitude() + "+" + mAd.getLongitude();
									}
									Intent i2 = new Intent(EBayViewItemPageActivity.this, WebActivity.class);
									i2.putExtra("url", url);
									startActivity(i2);
								}
							}
						});
					} else if (mAd.getLocationList() != null && mAd.getLocationList().size() > 0 && mAd.getLocationList().get(0) != null) {
						mTxtAddress.setVisibility(View.VISIBLE);
						mTxtAddress.setText(mAd.getLocationList().get(0).getLocalizedName());
						mTxtAddress.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								final Uri uri = Uri.parse("geo:" + mAd.getLocationList().get(0).getLatitude() + "," + mAd.getLocationList().get(0).getLongitude());
								Intent i = new Intent(Intent.ACTION_VIEW, uri);
								i.setPackage("com.google.android.apps.maps");
								if (i.resolveActivity(getPackageManager()) != null) {
									startActivity(i);
								} else {
									String url = "http://maps.google.com/maps?z=12&t=m&" + "loc:" + mAd.getLatitude() + "+" + mAd.getLongitude();
									Intent i2 = new Intent(EBayViewItemPageActivity.this, WebActivity.class);
									i2.putExtra("url", url);
									startActivity(i2);
								}
							}
						});
					} else {
						mTxtAddress.setVisibility(View.GONE);
					}
					loadAdsDescriptionText();
					loadRelatedItems();
					if (mAd.getAttributeList() != null) {
						setupAttrTable();
					}
				}
			}
		});
	}

	/**
	 * Renders the description and sets up the More/Less toggle. Line breaks of every style become
	 * <br /> first, because Html.fromHtml treats raw newlines as plain whitespace. ListTagHandler
	 * handles list tags, and if parsing throws, the raw text is shown. A missing or empty
	 * description hides the whole section.
	 */
	private void loadAdsDescriptionText() {
		mTxtDescriptionMoreBtn.setText(getString(R.string.More).toUpperCase());
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		if (mAd != null && mAd.getDescription() != null && !mAd.getDescription().equals("")) {
			try {
				mTxtDescription.setText(Html.fromHtml(mAd.getDescription().replaceAll("(\r\n|\n\r|\r|\n)", "<br />"), null, new ListTagHandler()));
			} catch (final Exception e) {
				e.printStackTrace();
				mTxtDescription.setText(mAd.getDescription());
			}
			// Height is known only after layout, so a one-shot global layout listener measures it.
			// Text taller than 120dp is clamped to 120dp and shows More. Shorter text wraps, and
			// the More button and hint are hidden. The listener removes itself after the first
			// pass.
			mTxtDescription.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
				if (descriptionTextHeight == 0) {
					descriptionTextHeight = mTxtDescription.getHeight();
				}
				if (descriptionTextHeight > UIUtils.dip2px(120)) {
					mTxtDescriptionMoreBtn.setVisibility(View.VISIBLE);
					findViewById(R.id.moreBtnDummy).setVisibility(View.GONE);
				} else {
					mTxtDescriptionMoreBtn.setVisibility(View.GONE);
					mTxtHint.setVisibility(View.GONE);
					findViewById(R.id.moreBtnDummy).setVisibility(View.VISIBLE);
				}
				mTxtDescription.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, descriptionTextHeight > (int)UIUtils.dip2px(120) ? (int)UIUtils.dip2px(120) : RelativeLayout.LayoutParams.WRAP_CONTENT));
				mTxtDescription.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		} else {
			mTxtDescriptionContainer.setVisibility(View.GONE);
		}

		// The duration is fixed here, from the height at this moment: height divided by
		// UIUtils.getDeviceDPI() (integer division), times 10. For example, 960 px at 320 gives 30
		// ms.
		final int time = mTxtDescription.getHeight()/(int)UIUtils.getDeviceDPI() * 10;

		mTxtDescriptionMoreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonDescriptionAnimation(time);
			}
		});
	}

	/**
	 * Toggles the description between its clamped and full heights. A height exactly equal to
	 * 120dp counts as collapsed: it animates to the measured full height, sets the line limit and
	 * shows Less. Any other height collapses back to 120dp and shows More with the hint. The
	 * animation is started on the card view.
	 */
	private void buttonDescriptionAnimation(int time) {
		ResizeHeightAnimation animation;

		if (mTxtDescription.getHeight() == UIUtils.dip2px(120)) {
			animation = new ResizeHeightAnimation(
					mTxtDescription,
					descriptionTextHeight,
					mTxtDescription.getHeight()
			);

			// The line limit is full height divided by line height; for example, 600 px with 40 px
			// lines allows 15 lines.
			mTxtDescription.setMaxLines(descriptionTextHeight/mTxtDescription.getLineHeight());
			mTxtDescriptionMoreBtn.setText(getString(R.string.Less).toUpperCase());
			mTxtHint.setVisibility(View.GONE);
		} else {
			mTxtDescriptionMoreBtn.setText(getString(R.string.More).toUpperCase());
			mTxtHint.setVisibility(View.VISIBLE);

			animation = new ResizeHeightAnimation(
					mTxtDescription,
					(int)UIUtils.dip2px(120),
					mTxtDescription.getHeight()
			);

			animation.setAnimationListener(new Animation.AnimationListener() {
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

		animation.setDuration(time);
		animation.setResizeHeightUpdateListener(new ResizeHeightAnimation.ResizeHeightUpdateListener() {
			@Override
			public void OnHeightUpdate(int height) {
			}
		});

		mCard.startAnimation(animation);
	}

	/**
	 * Rebuilds the attribute table from scratch, so repeat calls do not duplicate rows. Each
	 * attribute shows its localized value, or its search value when the localized one is empty; an
	 * attribute with neither is skipped. Fixed rows follow: ad ID, address, category, listing date
	 * and view count, each only when present.
	 */
	private void setupAttrTable() {
		mAttributes.removeAllViews();

		List<EBayAdAttributeForDisplay> list = mAd.getAttributeList();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getLocalizedValue() != null && !list.get(i).getLocalizedValue().isEmpty()) {
					addRowToAttrTable(list.get(i).getLocalizedLabel(), list.get(i).getLocalizedValue());
				} else if(list.get(i).getSearchValue() != null && !list.get(i).getSearchValue().isEmpty()) {
					addRowToAttrTable(list.get(i).getLocalizedLabel(), list.get(i).getSearchValue());
				}
			}
		}
		if (mAd.getId() != null) {
			addRowToAttrTable(getString(R.string.AttrAdId), mAd.getId());
		}
		if (mAd.getFullAddress() != null) {
			addRowToAttrTable(getString(R.string.AttrLabelAddress), mAd.getFullAddress());
		}
		if (mAd.getCategory() != null && mAd.getCategory().getLocalizedName() != null) {
			addRowToAttrTable(getString(R.string.Category), mAd.getCategory().getLocalizedName());
		}
		if(mAd.getStartDatetime() != null) {
			addRowToAttrTable(getString(R.string.AttrLabelDateListed), DateUtils.pretty(mAd.getStartDatetime()));
		}
		if(mAd.getViewAdCount() != null) {
			addRowToAttrTable(getString(R.string.AttrVisit), mAd.getViewAdCount().toString());
		}
		// Each tap flips mAttrIsOpened, expands or collapses the table and swaps the arrow icon.
		// The flag starts false, so the first tap expands.
		mButtonToggleAttr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mAttrIsOpened) {
					mAttrIsOpened = false;
					ExpandCollapseHelper.collapse(mAttributes);
					((ImageView) findViewById(R.id.vip_attributes_container_toggle)).setImageResource(R.drawable.ic_open);
				} else {
					mAttrIsOpened = true;
					ExpandCollapseHelper.expand(mAttributes);
					((ImageView) findViewById(R.id.vip_attributes_container_toggle)).setImageResource(R.drawable.ic_close);
				}
			}
		});
	}

	private void addRowToAttrTable(String label, String value) {
		addRowToAttrTable(label, value, null);
	}

	/**
	 * A row whose value is null or only whitespace is skipped entirely. When valueView is given,
	 * it is added to the row's value group after the text value.
	 */
	private void addRowToAttrTable(String label, String value, View valueView) {
		if (value != null && !value.trim().equals("")) {
			View convertView = LayoutInflater.from(this).inflate(R.layout.view_attribute_row, null, false);
			TextView ItemAttrTable_label = (TextView) convertView.findViewById(R.id.ItemAttrTable_label);
			LinearLayout ItemAttrTable_valueGroup = (LinearLayout) convertView.findViewById(R.id.ItemAttrTable_valueGroup);
			TextView ItemAttrTable_valueView = (TextView) convertView.findViewById(R.id.ItemAttrTable_valueView);

			ItemAttrTable_label.setText(label);
			ItemAttrTable_valueView.setText(value);
			if (valueView != null) {
				ItemAttrTable_valueGroup.addView(valueView);
			}

			mAttributes.addView(convertView);
		}
	}

	/**
	 * Fills the slider with one slide per picture, using each picture's extra-large URL. It runs
	 * from onStart and after a by-ID load, so it clears old slides first. The preview image stays
	 * in front until slides load: each load end, success or failure, schedules a swap to the
	 * slider 1000 ms later. Tapping a slide opens the full-screen viewer at that index.
	 */
	private void setupProductImages() {
		if (mAd != null && mAd.getPictureList() != null) {
			mSlider.removeAllSliders();
			for (int i = 0; i < mAd.getPictureList().size(); i++) {
				EBaySliderView sliderView = new EBaySliderView(this, mAd.getPictureList().get(i).getExtraLarge());
				sliderView.setHeaderBarEnable(false);
				sliderView.setScaleType(BaseSliderView.ScaleType.CenterCrop);
				sliderView.setImageLoadListener(new EBaySliderView.ImageLoadListener() {
					@Override
					public void onStart(BaseSliderView target) {
					}

					@Override
					public void onEnd(boolean result, BaseSliderView target, Bitmap bitmap) {
						imageLoaded = imageLoaded+1;
						if(imageLoaded > 0)
							new android.os.Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mImgPreload.setVisibility(View.GONE);
							mSlider.setVisibility(View.VISIBLE);
						}
					}, 1000);
					}
				});
				// Copied into a final local, so the click listener captures this slide's index
				// rather than the loop variable.
				final int pos = i;
				sliderView.setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
					@Override
					public void onSliderClick(BaseSliderView slider) {
						showImageViewer(mAd, pos);
					}
				});
				mSlider.addSlider(sliderView);
			}
			// With a single picture, a transformer that does nothing replaces the paging effect.
			if (mAd.getPictureList().size() == 1) {
				mSlider.setPagerTransformer(false, new BaseTransformer() {
					protected void onTransform(View view, float v) {
					}
				});
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		setupProductImages();
		BusManager.getInstance().register(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume records a screen view and counts one browsed ad toward the rating prompt,
		// which may then appear.
		GA.trackScreenView("VIP", getCD(), this);

		EBayRatingManager.getInstance().addAdBrowsedCountForRating();
		EBayRatingManager.getInstance().promptRatingDialog(this, EBayRatingManager.BROWSE);
	}

	@Override
	public void onStop() {
		super.onStop();
		BusManager.getInstance().unregister(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Calls removeAllRequest on the page's request manager, which every request on this page
		// was given.
		requestManager.removeAllRequest();
	}

	@Override
	public void onBackPressed() {
		// The preview image carries the shared transition name, so it is made visible again before
		// the back navigation finishes the activity.
		revertView();
		super.onBackPressed();
	}

	private void revertView() {
		if (mImgPreload != null) {
			mImgPreload.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Requests ads in the same category with date-descending sort, offset 0 and size 20, caching
	 * on. On success it builds a horizontal adapter. A tap opens a new detail page. The heart icon
	 * adds or removes the ad from the watchlist according to its favourite flag at that moment, or
	 * opens sign-in. An empty list shows the no-related-items text instead.
	 */
	private void loadRelatedItems() {
		final LinearLayoutManager linearManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		EBayAdManager.getInstance().getAds(
				new AdResponseHandler<EBayPage<EBayAd>>() {
					@Override
					public void onSuccess(EBayPage<EBayAd> adss) {
						mRelatedItems = adss.getList();
						EBayViewItemPageActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
			/*related items*/
								relatedItemsAdapter = new EBayHorizontalAdAdapter(
										EBayViewItemPageActivity.this,
										mRelatedItems,
										R.layout.viewholder_ebayad_grid,
										new EBayHorizontalAdAdapter.EBayAdAdapterViewListener() {
											@Override
											public void onItemClicked(int position, View v) {
												EBayAd ad = mRelatedItems.get(position);
												goToDetailPage(ad, v);
												GA.trackEvent("VIP", "RelatedAdClick", getCD(), EBayViewItemPageActivity.this);
											}

											@Override
											public void onRightBottomIconClicked(int position, boolean favourite) {
												EBayAd ad = mRelatedItems.get(position);
												if (EBayProfileManager.getInstance().getLoggedProfile() != null) {
													if (ad.getFavourite()) {
														// The request tag joins ADDWATCHLIST or
														// DELETEWATCHLIST with the ad ID, so requests for
														// different ads are tagged apart.
														EBayAdManager.getInstance().addWatchListAdsById(ad.getId(), requestManager, ADDWATCHLIST + mRelatedItems.get(position).getId());
														GA.trackEvent("VIP", "RelatedAdWatchlistAdd", getCD(), EBayViewItemPageActivity.this);
													} else {
														EBayAdManager.getInstance().deleteWatchListAdsById(ad.getId(), requestManager, DELETEWATCHLIST + mRelatedItems.get(position).getId());
														GA.trackEvent("VIP", "RelatedAdWatchlistRemove", getCD(), EBayViewItemPageActivity.this);
													}
												} else {
													startSignInActivity(null, 0);
												}
											}

											@Override
											public void onUserImageClicked(int position) {
											}
										});
								mRelatedItemsLyt.setLayoutManager(linearManager);
								mRelatedItemsLyt.setAdapter(relatedItemsAdapter);
								if (mRelatedItems.size() > 0) {
									mRelatedItemsLyt.setVisibility(View.VISIBLE);
								} else {
									mTxtRelatedItems.setText(getString(R.string.NoRelatedItems));
								}
							}
						});
					}

					@Override
					public void onFailure(EBayResponseException relatedEx) {
					}
				},
				mAd.getCategory().getId(), EBayAPI.AdSortType.DATE_DESCENDING, 0, 20, new EBayNetworkCache(true), requestManager, TAG_RELATED_ITEMS);
	}

	/**
	 * Requests the seller's ads with offset 0 and size 21, then removes the ad shown on this page,
	 * so only the seller's other listings appear. It then hides the loading view and builds the
	 * list the same way as loadRelatedItems, with its own analytics events.
	 */
	private void loadSellerAds() {
		final LinearLayoutManager linearManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		EBayAdManager.getInstance().getAdsByUserId(
				new AdResponseHandler<EBayPage<EBayAd>>() {
					@Override
					public void onSuccess(EBayPage<EBayAd> ads) {
						mSellerItems = ads.getList();
						Iterator<EBayAd> iter = mSellerItems.iterator();
						while (iter.hasNext()) {
							EBayAd sellerAd = iter.next();
							// Removal goes through the iterator, because removing from the list
							// directly inside this loop would throw
							// ConcurrentModificationException.
							if (sellerAd.getId() != null && sellerAd.getId().equals(mAd.getId()))
								iter.remove();
						}

						EBayViewItemPageActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
			/*seller items*/
								vipLoadingLty.setVisibility(View.GONE);
								sellerItemsAdapter = new EBayHorizontalAdAdapter(
										EBayViewItemPageActivity.this,
										mSellerItems,
										R.layout.viewholder_ebayad_grid,
										new EBayHorizontalAdAdapter.EBayAdAdapterViewListener() {
											@Override
											public void onItemClicked(int position, View v) {
												EBayAd ad = mSellerItems.get(position);
												goToDetailPage(ad, v);
												GA.trackEvent("VIP", "SellerOtherAdClick", getCD(), EBayViewItemPageActivity.this);
											}

											@Override
											public void onRightBottomIconClicked(int position, boolean favourite) {
												EBayAd ad = mSellerItems.get(position);
												if (EBayProfileManager.getInstance().getLoggedProfile() != null) {
													if (ad.getFavourite()) {
														EBayAdManager.getInstance().addWatchListAdsById(ad.getId(), requestManager, ADDWATCHLIST + mSellerItems.get(position).getId());
														GA.trackEvent("VIP", "UserAdWatchlistAdd", getCD(), EBayViewItemPageActivity.this);
													} else {
														EBayAdManager.getInstance().deleteWatchListAdsById(ad.getId(), requestManager, DELETEWATCHLIST + mSellerItems.get(position).getId());
														GA.trackEvent("VIP", "UserAdWatchlistRemove", getCD(), EBayViewItemPageActivity.this);
													}
												} else {
													startSignInActivity(null, 0);
												}
											}

											@Override
											public void onUserImageClicked(int position) {
											}
										});
								mSellerItemsLyt.setLayoutManager(linearManager);
								mSellerItemsLyt.setAdapter(sellerItemsAdapter);
								// An empty list keeps the recycler hidden and shows the
								// no-seller-items text.
								if (mSellerItems.size() > 0) {
									mSellerItemsLyt.setVisibility(View.VISIBLE);
								} else {
									mTxtSellerItems.setText(getString(R.string.NoSellerItems));
								}

							}
						});
					}

					@Override
					public void onFailure(EBayResponseException sellerEx) {

					}

				},
				mAd.getUserId(), 0, 21, new EBayNetworkCache(true), requestManager, TAG_SELLER_ITEMS);
	}

	/**
	 * Slides the contact bar down by 55dp, the same offset set in init; the hiding flag turns
	 * repeat calls into no-ops.
	 */
	public void hideButtonBar() {
		if (!hiding) {
			mButtonBar.animate().translationY(UIUtils.dip2px(55)).setInterpolator(new AccelerateInterpolator(2));
			hiding = true;
		}
	}

	/**
	 * Clears any running animation, then slides the bar back to its resting place.
	 */
	public void showButtonBar() {
		if (hiding) {
			hiding = false;
			mButtonBar.clearAnimation();
			mButtonBar.animate().translationY(0).setInterpolator(new AccelerateInterpolator(2));
		}
	}

	/**
	 * Opens the full-screen image fragment for the ad, at pos, inside the viewer frame. The
	 * transaction goes on the back stack and uses commitAllowingStateLoss, so it does not throw if
	 * the state is already saved. The fragment is kept in imageFragment for closeImageViewer.
	 */
	public void showImageViewer(EBayAd ad, final int pos) {
		imageFragment = new EBayProductImageFragment();
		final Bundle args = new Bundle();
		args.putSerializable("KEY_PRODUCT_DATA", ad);
		args.putInt("KEY_PRODUCT_POSITION", pos);
		imageFragment.setArguments(args);
		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction transaction = fm.beginTransaction();
		transaction.add(R.id.vip_image_viewer, imageFragment).addToBackStack(null);
		transaction.commitAllowingStateLoss();
		mImageViewer.setVisibility(View.VISIBLE);
		mImageViewer.setClickable(true);
	}

	/**
	 * Removes the fragment that showImageViewer stored and hides the viewer frame; it relies on
	 * imageFragment having been set there.
	 */
	public void closeImageViewer() {
		FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction transaction = fm.beginTransaction();
		transaction.remove(imageFragment);
		transaction.commitAllowingStateLoss();
		mImageViewer.setVisibility(View.GONE);
		mImageViewer.setClickable(false);
	}

	/**
	 * Adds the current ad to recent browsing when one is known. Called from onCreate and again
	 * after a by-ID load.
	 */
	private void saveBrowseHistory() {
		if (mAd != null) {
			EBayAdManager.getInstance().addRecentBrowse(mAd);
		}
	}

	/**
	 * Fetches the report reasons, each a pair of ID (first) and label (second), and shows the
	 * labels in a list dialog. The picked pair goes to showReportInputDialog. On failure, nothing
	 * shows beyond the loading toast.
	 */
	private void reportAd() {
		Toast.makeText(this, getString(R.string.Loading), Toast.LENGTH_SHORT).show();
		EBayAdManager.getInstance().getReportReasons(new ObjectResponseHandler<List<Pair<String, String>>>() {
															 @Override
															 public void onSuccess(final List<Pair<String, String>> reasons) {
																 EBayViewItemPageActivity.this.runOnUiThread(new Runnable() {
																												 @Override
																												 public void run() {
																													 ArrayList<String> items = new ArrayList<String>();
																													 for (int i = 0; i < reasons.size(); i++) {
																														 items.add(reasons.get(i).second);
																													 }
																													 final ArrayAdapter<String> adapter = new ArrayAdapter<String>(EBayViewItemPageActivity.this, android.R.layout.simple_list_item_1, items);
																													 UIUtils.showListDialog(EBayViewItemPageActivity.this, null, adapter, -1, new DialogInterface.OnClickListener() {
																														 @Override
																														 public void onClick(DialogInterface dialog, int which) {
																															 dialog.dismiss();
																															 showReportInputDialog(reasons.get(which));
																															 GA.trackEvent("VIP", "ReportAdBegin", getCD(), EBayViewItemPageActivity.this);
																														 }
																													 });
																												 }
																											 }
																 );
															 }

															 @Override
															 public void onFailure(EBayResponseException ex) {
															 }

														 }, requestManager, TAG_GET_REPORT_REASONS
		);
	}

	/**
	 * A login re-syncs the bookmark icon and follow state; a logout resets both buttons to off.
	 */
	@Subscribe
	public void onBusLoginEvent(BusLoginEvent event) {
		Log.d("VIP Login " + event.result);
		if (event.result) {
			checkBookMarked();
			checkFollowerCache();
		} else {
			mButtonFollow.setFollowing(false);
			mButtonWatchlist.setImageResource(R.drawable.liked_off);
		}
	}

	/**
	 * Builds a text dialog for the report: an email field only when not logged in, plus a
	 * multi-line reason field. OK sends the report with the reason ID, the text and an email.
	 * Analytics record the attempt, success or failure, tagged with the reason ID.
	 */
	private void showReportInputDialog(final Pair<String, String> reason) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(20, 20, 20, 20);
		final EditText inputEmail = new EditText(this);
		if (!EBayProfileManager.getInstance().isLogged()) {
			inputEmail.setInputType(InputType.TYPE_CLASS_TEXT);
			inputEmail.setSingleLine(true);
			inputEmail.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
			inputEmail.setHint(getString(R.string.Email));
			layout.addView(inputEmail);
		}
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		input.setSingleLine(false);
		input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		input.setHint(getString(R.string.ReportReason));
		layout.addView(input);
		builder.setView(layout);
		builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!EBayProfileManager.getInstance().isLogged() && inputEmail.getText().toString().isEmpty()) {
					inputEmail.setError(getString(R.string.PleaseInputEmail));
				}
				String msg = input.getText().toString();
				String email;
				// The email comes from the logged-in profile when it has one, otherwise from the
				// email field.
				if (EBayProfileManager.getInstance().getLoggedProfile() != null && EBayProfileManager.getInstance().getLoggedProfile().getEmail() != null) {
					email = EBayProfileManager.getInstance().getLoggedProfile().getEmail();
				} else {
					email = inputEmail.getText().toString();
				}
				EBayAdManager.getInstance().reportAd(
						new ObjectResponseHandler() {
							@Override
							public void onSuccess(Object o) {
								EBayViewItemPageActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(EBayViewItemPageActivity.this, getString(R.string.AdReported), Toast.LENGTH_SHORT).show();
										GACustomDimension gaCd = getCD();
										gaCd.addCustomDimension(GACustomDimension.REASON_ID, reason.first);
										GA.trackEvent("VIP", "ReportAdSuccess", gaCd, EBayViewItemPageActivity.this);
									}
								});
							}

							@Override
							public void onFailure(final EBayResponseException ex) {
								GACustomDimension gaCd = getCD();
								gaCd.addCustomDimension(GACustomDimension.REASON_ID, reason.first);
								GA.trackEvent("VIP", "ReportAdFail", gaCd, EBayViewItemPageActivity.this);
							}
						},
						mAd.getId(),
						email,
						msg,
						reason.first,
						requestManager,
						TAG_REPORT_AD
				);
				GA.trackEvent("VIP", "ReportAdAttempt", getCD(), EBayViewItemPageActivity.this);
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				GA.trackEvent("VIP", "ReportAdCancel", getCD(), EBayViewItemPageActivity.this);
			}
		});
		builder.show();
	}

	/**
	 * Opens the message screen with the ad, unless the logged-in user owns the ad, in which case a
	 * dialog is shown instead. Logged-out users go to sign-in.
	 */
	private void messageSeller() {
		if (EBayProfileManager.getInstance().isLogged()) {
			EBayProfile self = EBayProfileManager.getInstance().getLoggedProfile();
			if (mAd.getUserId() != null && mAd.getUserId().equals(self.getId())) {
				UIUtils.showDialog("", getString(R.string.could_not_send_to_myself), getString(R.string.OK), this);
			} else {
				Intent intent = new Intent(this, VIPMessageActivity.class);
				intent.putExtra("AD", mAd);
				startActivity(intent);
			}
		} else {
			startSignInActivity(null, 0);
			GA.trackEvent("Login", "LoginBegin", getCD(), this);
		}
	}

	/**
	 * No phone shows a toast. A comma-separated phone string lets the user pick one number first;
	 * a single number goes straight to the confirm dialog. The attempt is tracked in every case,
	 * and any tracking exception is swallowed.
	 */
	private void callSeller() {
		if (mAd.getPhone() == null || mAd.getPhone().equals("")) {
			Toast.makeText(this, getString(R.string.TelephoneNotExist), Toast.LENGTH_SHORT).show();
		} else {
			final String number = mAd.getPhone();
			if(number.contains(",")) {
				doPickPhoneNumber(number);
			} else {
				openCallDialog(number);
			}
		}

		try {
			GA.trackEvent("VIP", "R2SPhoneAttempt", getCD(), this);
			CriteoHelper.trackTransactionConfirm("k7avsq", mAd.getAmount(), mAd.getId(), EBayProfileManager.getInstance().isLogged() ? EBayProfileManager.getInstance().getLoggedProfile().getId() : null, mAd.isJobAd());
		} catch (Exception e) {
		}
	}

	/**
	 * ACTION_DIAL only opens the dialer with the number filled in; it does not place the call. If
	 * starting it fails, a toast says calls are not supported.
	 */
	private void openCallDialog(final String _number) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.Call) + " " + _number)
				.setNeutralButton(getResources().getString(R.string.Yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									Uri uri = Uri.parse("tel:" + _number);
									Intent intent = new Intent(Intent.ACTION_DIAL, uri);
									startActivity(intent);
									dialog.dismiss();
								} catch (Exception ex) {
									Toast.makeText(EBayViewItemPageActivity.this, getString(R.string.PhoneCallNotSupported), Toast.LENGTH_SHORT).show();
								}
							}
						}
				).setNegativeButton(
				getString(R.string.No),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						GA.trackEvent("VIP", "R2SPhoneCancel", getCD(), EBayViewItemPageActivity.this);
					}
				}
		).create();
		builder.show();
	}

	/**
	 * Splits on commas: "0400,0411" gives two choices, and picking one opens the call dialog for
	 * it. Spaces around the numbers are kept as they are.
	 */
	private void doPickPhoneNumber(final String numbers) {
		final String[] choices = numbers.split(",");
		if(choices != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(builder.getContext(), android.R.layout.simple_list_item_1, choices);
			builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					openCallDialog(choices[which]);
				}
			});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Opens another detail page for the tapped ad. It passes the ad itself, so the page renders at
	 * once, and a transition suffix one higher than this page's.
	 */
	private void goToDetailPage(EBayAd ad, View v) {
		Intent intent = new Intent(this, EBayViewItemPageActivity.class);
		intent.putExtra(EBAYAD, ad);
		intent.putExtra(SHARE_ELEMENT, shareElementParams+1);
		startActivity(intent);
	}

	/**
	 * Analytics dimensions for this page. Before the ad is known, each call returns a new object
	 * without an ad. After that, one object is built from mAd and cached, and it stays even if mAd
	 * is later replaced.
	 */
	private GACustomDimension cd;
	private GACustomDimension getCD() {
		if(mAd == null) {
			return new GACustomDimension("AdConversation");
		} else {
			if(cd == null) {
				cd = new GACustomDimension("AdConversation", mAd);
			}
			return cd;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Fires the VIPLoaded engagement event every time the window gains focus, not only on the
		// first load.
		if(hasFocus) {
			Apptentive.engage(EBayViewItemPageActivity.this, "VIPLoaded");
		}
	}
}

/*
 * Shows a user's profile screen: a header with avatar, cover image, name, tagline and a follow or
 * edit button, above a tabbed sectioned pager of ads, watchlist, recent browsing, followers and
 * following. The user's identity comes from saved state first, then from the fragment arguments,
 * and last from the logged-in profile. ownProfile then decides the tab set, the menu items and
 * whether the images can be tapped. Profile data and the followee list load asynchronously, and
 * their results are applied on the UI thread. The fragment registers on the event bus in onCreate
 * and unregisters in onDestroy, and in between its subscriber methods update cached tab contents
 * and titles.
 */
package com.ebay.kijiji.activity.profile;

import android.animation.ArgbEvaluator;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebay.kijiji.Log;
import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBaySVPActivity;
import com.ebay.kijiji.activity.WebActivity;
import com.ebay.kijiji.activity.camera.CameraActivity;
import com.ebay.kijiji.activity.camera.imagezoomcrop.CameraListener;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.animation.ResizeHeightAnimation;
import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.event.BusLoginEvent;
import com.ebay.kijiji.event.BusProfilePicUpdatedEvent;
import com.ebay.kijiji.event.BusProfileStatChangedEvent;
import com.ebay.kijiji.event.BusUpdateBrowseAdEvent;
import com.ebay.kijiji.event.BusUpdateFollowUserEvent;
import com.ebay.kijiji.event.BusUpdateWatchListAdEvent;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.job.BusManager;
import com.ebay.kijiji.manager.job.EBayJobManager;
import com.ebay.kijiji.manager.job.ProfileImageUploadJob;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.manager.profile.handler.ProfileResponseHandler;
import com.ebay.kijiji.model.profile.EBayProfile;
import com.ebay.kijiji.model.profile.EBayUserProfileList;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.utils.BitmapUtils;
import com.ebay.kijiji.utils.MemoryUtils;
import com.ebay.kijiji.utils.SocialUtils;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.utils.handler.DialogResponseHandler;
import com.ebay.kijiji.view.EBayFollowButton;
import com.ebay.kijiji.view.sectionedViewPager.SectionedViewPager;
import com.ebay.kijiji.view.sectionedViewPager.SectionedViewPagerContent;
import com.path.android.jobqueue.AsyncAddCallback;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Profile Screen
 */
public class EBayProfileFragment extends Fragment {

    /**
     * Bundle keys shared by the fragment arguments and the saved instance state, so initData can
     * read either source the same way.
     */
    public static final String USER_ID = "USER_ID";
    public static final String USER_EMAIL = "USER_EMAIL";
    public static final String USER_PROFILE = "USER_PROFILE";
    public static final String TABPOSITION = "TABPOSITION";
    public static final String FROM_HOME_ACTIVITY = "FROM_HOME_ACTIVITIY";

    /**
     * Holds the loaded profile. clearProfileView resets it to null, and setFollowButton and the
     * share action depend on it being non-null.
     */
    public EBayProfile userProfile;
    private View coverImageMask;
    private String userId;
    private String userEmail;

    /**
     * True only when the logged-in user is viewing their own profile. It selects the tab layout,
     * the menu items and whether the avatar and cover images respond to taps.
     */
    private boolean ownProfile;
    private Button editProfileBtn;
    private EBayFollowButton followBtn;

    private TextView name;
    private TextView profileDescription;
    /**
     * Pixel height the description expands to when tapped. It is measured in
     * reloadNameAndDescription.
     */
    private int descriptionTextHeight;

    private View verifyLty;
    private LinearLayout profileTopView;
    /**
     * Page selected when the view is created. It is restored from saved state or from the
     * arguments, and defaults to 0.
     */
    private int tabPosition;

    private SectionedViewPager sectionedViewPager;
    /**
     * Lazily built tab contents, keyed "tab_" plus the tab index, so each index creates its page
     * only once per setViewPager call.
     */
    private HashMap<String, SectionedViewPagerContent> tabContents;
    private ArrayList tabTitles;

    /**
     * Maps a tab index to its page kind. Its order must match tabTitles, because
     * generatePagerContent looks up the same index the pager asks for.
     */
    private HashMap<Integer, PageType> fragmentType;

    private EBayAPIRequestManager requestManager;
    /**
     * Profile handed in through the arguments or saved state. It is this field, not userProfile,
     * that onSaveInstanceState writes.
     */
    private EBayProfile tempProfile;

    RelativeLayout profileimageLoading;
    RelativeLayout profilecoverLoading;

    /**
     * Profiles the logged-in user follows. It stays null until the cache read or the network fetch
     * succeeds, and until then setFollowButton shows the user as not followed.
     */
    private ArrayList<EBayProfile> mProfiles;
    private MenuItem shareButton;

    private boolean fromHomeActivity;

    View userProfileBottomLty;
    RelativeLayout userProfileLty;
    View userProfileTopLty;
    CircleImageView profilePic;
    ImageView coverPic;

    /**
     * Remote image URLs. They are set only when no local cropped image path is stored, and they
     * are later used to evict stale entries from the image cache.
     */
    private String profileImageUrl;
    private String profileCoverUrl;
    private String pausedSavedUrl;
    private boolean uploadingCover;
    private boolean uploadingProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration makes the @Subscribe methods below receive bus events. onDestroy undoes it.
        BusManager.getInstance().register(this);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        // initData runs before onViewCreated, so ownProfile and fragmentType are ready when
        // setViewPager builds the tabs.
        initData(savedInstanceState);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(USER_ID, userId);
        outState.putString(USER_EMAIL, userEmail);
        outState.putSerializable(USER_PROFILE, tempProfile);
        outState.putInt(TABPOSITION, tabPosition);
        super.onSaveInstanceState(outState);
    }

    private void initData(Bundle savedInstanceState) {
        // Saved state wins over the arguments. With neither source present, the fields keep their
        // defaults: null ids, tab 0 and not opened from home.
        if (savedInstanceState != null) {
            userId = savedInstanceState.getString(USER_ID);
            userEmail = savedInstanceState.getString(USER_EMAIL);
            tempProfile = (EBayProfile) savedInstanceState.getSerializable(USER_PROFILE);
            tabPosition = savedInstanceState.getInt(TABPOSITION,0);
            fromHomeActivity = savedInstanceState.getBoolean(FROM_HOME_ACTIVITY,false);
        } else if (getArguments() != null) {
            userId = getArguments().getString(USER_ID);
            userEmail = getArguments().getString(USER_EMAIL);
            tempProfile = (EBayProfile) getArguments().getSerializable(USER_PROFILE);
            tabPosition = getArguments().getInt(TABPOSITION,0);
            fromHomeActivity = getArguments().getBoolean(FROM_HOME_ACTIVITY,false);
        }
        // With no id supplied, the screen falls back to the logged-in user's own profile. If
        // nobody is logged in, userId stays null.
        if(userId == null && EBayProfileManager.getInstance().isLogged()){
            userId =  EBayProfileManager.getInstance().getLoggedProfile().getId();
            userEmail =  EBayProfileManager.getInstance().getLoggedProfile().getId();
        }
        // ownProfile is true only when someone is logged in and the resolved id equals the
        // logged-in profile's id.
        ownProfile = (userId != null && EBayProfileManager.getInstance().isLogged() && userId.equals(EBayProfileManager.getInstance().getLoggedProfile().getId())) ? true : false;
        setFragmentType();
    }

    /**
     * Own profiles get five tabs at indices 0 to 4. Other users get three tabs: ads, followers and
     * following.
     */
    private void setFragmentType() {
        fragmentType = new HashMap<>();
        if (ownProfile) {
            fragmentType.put(0, PageType.MYADS);
            fragmentType.put(1, PageType.WATCHLIST);
            fragmentType.put(2, PageType.RECENTBROWSE);
            fragmentType.put(3, PageType.FOLLOWER);
            fragmentType.put(4, PageType.FOLLOWING);
        } else {
            fragmentType.put(0, PageType.MYADS);
            fragmentType.put(1, PageType.FOLLOWER);
            fragmentType.put(2, PageType.FOLLOWING);
            // Follow status is only meaningful for a logged-in viewer, so the followee list is
            // loaded only in that case.
            if (EBayProfileManager.getInstance().isLogged()) {
                checkFollowerCache();
            }
        }
    }

    /**
     * Reads the followee cache in the background. onPostExecute then runs on the UI thread, which
     * is why it can touch fields and views directly. A null cache falls through to a network
     * fetch.
     */
    private void checkFollowerCache() {
        new AsyncTask<Void,Void,ArrayList<EBayProfile>>() {
            @Override
            protected ArrayList<EBayProfile> doInBackground(Void... params) {
                return EBayProfileManager.getInstance().getFollowerCache();
            }
            @Override
            protected void onPostExecute(ArrayList<EBayProfile> eBayProfiles) {
                if (eBayProfiles == null) {
                    getFollowerListInBg();
                } else {
                    mProfiles = eBayProfiles;
                    // The profile may still be loading. In that case updateUserProfile calls
                    // setFollowButton later, and it will find mProfiles already filled.
                    if (userProfile != null) {
                        setFollowButton();
                    }
                }
            }
        }.execute();
    }

    private void getFollowerListInBg() {
        getFollowerListInBg(null);
    }

    /**
     * Fetches the followee list. On success it updates both the shared cache and mProfiles on the
     * UI thread. The listener is called only when userProfile is already loaded. A failure is
     * ignored, so mProfiles keeps its previous value.
     */
    private void getFollowerListInBg(final EBayCallBackListener listener) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Requests the followee list from offset 0, up to MAX_FOLLOW_SIZE entries,
                    // through this fragment's request manager.
                    EBayProfileManager.getInstance().getFollowees(0, EBayProfileManager.MAX_FOLLOW_SIZE, false, requestManager, new ProfileResponseHandler<EBayUserProfileList>() {
                        @Override
                        public void onSuccess(final EBayUserProfileList obj) {
                            // The response can arrive after the fragment has detached, and
                            // getActivity() is then null, so the update is skipped.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        EBayProfileManager.getInstance().setFollowerCache(obj.getProfilesList());
                                        mProfiles = obj.getProfilesList();
                                        if (userProfile != null) {
                                            setFollowButton();
                                            if (listener != null) {
                                                listener.onSuccess();
                                            }
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(EBayResponseException error) {

                        }
                    });
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first stops items inflated by the host activity from showing twice.
        menu.clear();
        inflater.inflate(R.menu.menu_profile, menu);
        MenuItem reportOptionItem = menu.findItem(R.id.action_report);
        shareButton = menu.findItem(R.id.action_share);
        if (reportOptionItem != null) {
            // Users cannot report their own profile.
            reportOptionItem.setVisible(!ownProfile);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_report:
                // Opens the report page in WebActivity and records the click together with the
                // viewed user id.
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("url", "http://help.classifieds.example/sg/index.php?a=add");
                getActivity().startActivity(intent);
                GA.trackEvent("OthersAdsMain", "ProfileReportClick", "UserId=" + userId, getActivity());
                return true;
            case R.id.action_share:
                // The share text replaces the "userName" placeholder in the string resource with
                // the nickname and appends a profile link built from the alias. The avatar's
                // current bitmap is attached as the stream. The tracking call below runs even when
                // nothing was shared.
                if(userProfile != null) {
                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    Uri uri = BitmapUtils.getLocalBitmapUri(profilePic);
                    String shareText = getResources().getString(R.string.ProfileShareText).replace("userName", userProfile.getNickname());
                    shareText += " https://profile.classifieds.example/" + userProfile.getAlias();
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    sharingIntent.setType("image/*");
                    startActivity(sharingIntent);
                }
                GA.trackEvent(ownProfile?"MyAdsMain":"OthersAdsMain", "ProfileShareClick", getActivity());
                return true;

            case R.id.action_copy_link:
                if (userProfile != null) {
                    // The link uses the alias, falling back to the user id when the alias is null.
                    String url ="http://profile.classifieds.example/" + (userProfile.getAlias()!=null?userProfile.getAlias():userProfile.getId());
                    SocialUtils.copyLink(getActivity(), url, getString(R.string.UserCopied));
                }
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        verifyLty = v.findViewById(R.id.verifyLty);

        profileTopView = (LinearLayout) v.findViewById(R.id.profile_topview);
        userProfileLty = (RelativeLayout) v.findViewById(R.id.userprofile_lty);
        // The header is as wide as the screen and half as tall, plus a 50dp bottom strip. For
        // example, with a width of 1080 and a density of 3 the height is 540 + 150 = 690 px.
        userProfileLty.setLayoutParams(new LinearLayout.LayoutParams(UIUtils.getDeviceWidth(), UIUtils.getDeviceWidth()/2 + (int) (50 * getResources().getDisplayMetrics().density)));

        sectionedViewPager = (SectionedViewPager) v.findViewById(R.id.profile_sectioned_viewpager);
        // setViewPager needs profileTopView, so that view must be looked up before this call.
        setViewPager();

        userProfileTopLty = v.findViewById(R.id.profileTop_lty);
        // The cover area is width by width/2. The avatar and the bottom strip below are positioned
        // against its bottom edge.
        userProfileTopLty.setLayoutParams(new RelativeLayout.LayoutParams(UIUtils.getDeviceWidth(), UIUtils.getDeviceWidth()/2));

        TextView verifyText = (TextView) v.findViewById(R.id.verify);
        verifyText.setText(getString(R.string.Verified) + ": ");

        userProfileBottomLty = v.findViewById(R.id.profileBottom_lty);
        profilePic =  (CircleImageView) v.findViewById(R.id.userImage);
        profileimageLoading = (RelativeLayout) v.findViewById(R.id.userImagePb);
        profilecoverLoading = (RelativeLayout) v.findViewById(R.id.coverImagePb);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(50 * getResources().getDisplayMetrics().density));
        // The strip starts at the cover's bottom edge and is indented 120dp so it sits clear of
        // the avatar.
        params.setMargins((int)(120 * getResources().getDisplayMetrics().density), UIUtils.getDeviceWidth()/2, 0 ,0);
        userProfileBottomLty.setLayoutParams(params);

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams((int)(80 * getResources().getDisplayMetrics().density), (int)(80 * getResources().getDisplayMetrics().density));
        // The avatar is an 80dp square raised by 40dp, so it straddles the cover's bottom edge.
        // With a width of 1080 and a density of 3 it is 240 px square and spans 420 to 660,
        // centred on 540.
        params2.setMargins((int)(20 * getResources().getDisplayMetrics().density), UIUtils.getDeviceWidth()/2 - (int)(40 * getResources().getDisplayMetrics().density), 0 ,0);
        profilePic.setLayoutParams(params2);

        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams((int)(80 * getResources().getDisplayMetrics().density), (int)(80 * getResources().getDisplayMetrics().density));
        params4.setMargins((int)(20 * getResources().getDisplayMetrics().density), UIUtils.getDeviceWidth()/2 - (int)(40 * getResources().getDisplayMetrics().density), 0 ,0);
        // The loading overlay uses the same geometry so that it covers the avatar exactly.
        profileimageLoading.setLayoutParams(params4);

        profilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the owner can change the avatar, and not while an upload flag is set.
                // Request code 1001 with source 3 marks the avatar flow, while the cover flow
                // below uses 1002 with source 4.
                if (ownProfile && !uploadingProfile) {
                    UIUtils.showDialog("", getString(R.string.TakeProfilePic), getString(R.string.OK), getString(R.string.cancel), new DialogResponseHandler() {
                        @Override
                        public void onPositiveAction(Object tag) {
                            Intent intent = new Intent(getActivity(), CameraActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("source", 3);
                            intent.putExtras(bundle);
                            getActivity().startActivityForResult(intent, 1001);
                        }

                        @Override
                        public void onNegativeAction(Object tag) {

                        }
                    }, getActivity(), true);
                }
            }
        });

        coverImageMask = v.findViewById(R.id.coverImageMask);
        profileDescription = (TextView) v.findViewById(R.id.profileDescription);
        profileDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ResizeHeightAnimation anim;
                // The collapsed height is the layout's 50dp, rounded to pixels as the layout rounds
                // it. In that state, tapping expands to the measured text height and raises the
                // line limit to fit it.
                final int collapsedHeight = (int) (50 * UIUtils.getDeviceDPI() + 0.5f);
                // An exact match with the collapsed height means the text is collapsed, so the tap
                // expands it. Any other height collapses it. The line limit becomes the number of
                // whole lines that fit the measured height.
                if(profileDescription.getHeight() == collapsedHeight){
                    anim = new ResizeHeightAnimation(profileDescription, descriptionTextHeight, profileDescription.getHeight());
                    profileDescription.setMaxLines(descriptionTextHeight / profileDescription.getLineHeight());
                } else {
                    anim = new ResizeHeightAnimation(profileDescription, collapsedHeight, profileDescription.getHeight());
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Lines are cut back to two only after the shrink ends, so the text is
                            // not clipped while the view is still animating.
                            profileDescription.setMaxLines(2);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                }
                // Each height step moves the header, so every tab's top padding is adjusted again
                // to stay below it.
                anim.setDuration(200);
                anim.setResizeHeightUpdateListener(new ResizeHeightAnimation.ResizeHeightUpdateListener() {
                    @Override
                    public void OnHeightUpdate(int viewHeighr) {
                        sectionedViewPager.adjustAllTabContentTopPadding();
                    }
                });
                profileTopView.startAnimation(anim);
            }
        });

        name = (TextView) v.findViewById(R.id.name);
        coverPic = (ImageView) v.findViewById(R.id.coverImage);
        // Other users' covers get no tap listener at all. The ownProfile check inside the listener
        // covers a change of state after it is attached.
        if(ownProfile) {
            coverPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickView) {
                    if (ownProfile && !uploadingCover) {
                        UIUtils.showDialog("", getString(R.string.TakeCoverImage), getString(R.string.OK), getString(R.string.cancel), new DialogResponseHandler() {
                            @Override
                            public void onPositiveAction(Object tag) {
                                Intent intent = new Intent(getActivity(), CameraActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putInt("source", 4);
                                intent.putExtras(bundle);
                                getActivity().startActivityForResult(intent, 1002);
                            }

                            @Override
                            public void onNegativeAction(Object tag) {

                            }
                        }, getActivity(), true);
                    }
                }
            });
        }

        followBtn = (EBayFollowButton) v.findViewById(R.id.profile_btn_follow);

        editProfileBtn = (Button) v.findViewById(R.id.profile_btn_edit);
        // Assumes the host activity is a ProfileActivity. The crop listener below makes the same
        // cast.
        editProfileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ProfileActivity)getActivity()).openEditProfile();
            }
        });

        // Caches the cropped image path locally and queues its upload
        ((ProfileActivity)getActivity()).setImageCropListener(new CameraListener() {
            @Override
            public void OnCoverImageCompleted(final String imagePath) {
                // Storing the path makes loadProfilePicsAndCoverImage skip the remote cover and
                // makes loadCachedProfileImages show the local file.
                MemoryUtils.saveData("TEMP_COVER_IMAGE", imagePath);
                // Evicts any cached bitmap for this path, so a new crop saved at the same path is
                // decoded again.
                Picasso.with(getContext()).invalidate(imagePath);

                EBayJobManager.getInstance().addJobInBackground(new ProfileImageUploadJob(EBayProfileManager.ProfilePicType.COVER_PHOTO, imagePath), new AsyncAddCallback() {
                    @Override
                    public void onAdded(long l) {
                        // Once the upload job is queued, the old remote cover is dropped from the
                        // image cache so the next network load does not show it.
                        Picasso.with(getContext()).invalidate(profileCoverUrl);
                    }
                });

                // Records the remote cover URL in the shared profile manager.
                EBayProfileManager.getInstance().setCoverImage("https://profile.classifieds.example/api/users/" + userId + "/files/coverImage/large");
            }

            @Override
            public void OnAvatarImageCompleted(final String imagePath) {
                // Same flow as the cover above, but for the avatar, using its own storage key,
                // upload type and URL.
                MemoryUtils.saveData("TEMP_PROFILE_PIC", imagePath);
                Picasso.with(getContext()).invalidate(imagePath);

                EBayJobManager.getInstance().addJobInBackground(new ProfileImageUploadJob(EBayProfileManager.ProfilePicType.PROFILE_PIC, imagePath), new AsyncAddCallback() {
                    @Override
                    public void onAdded(long l) {
                        Picasso.with(getContext()).invalidate(profileImageUrl);
                    }
                });

                EBayProfileManager.getInstance().setProfilePic("https://profile.classifieds.example/api/users/" + userId + "/files/profilePic/small");
            }
        });

        if (tempProfile != null) {
            userProfile = tempProfile;
        }
        setProfileView();
        // Restores the tab that was open, or the one requested in the arguments.
        sectionedViewPager.setCurrentPage(tabPosition);
    }
    public void setProfileView() {
        // clearProfileView loops over tabTitles, so setViewPager must already have run.
        // onViewCreated and onBusLoginEvent both keep that order.
        clearProfileView();
        loadProfilePicsAndCoverImage(userId);
        requestManager = new EBayAPIRequestManager(getActivity());
        // clearProfileView has just set userProfile to null, so each call to this method fetches
        // the profile again.
        if (userProfile == null) {
            // The request is tagged with the GETPROFILE name plus the user id. The result is
            // applied on the UI thread only while the fragment is still attached.
            EBayProfileManager.getInstance().getProfile(userId, new ProfileResponseHandler<EBayProfile>() {
                @Override
                public void onSuccess(final EBayProfile result) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                userProfile = result;
                                updateUserProfile(result);
                            }
                        });
                    }
                }

                @Override
                public void onFailure(EBayResponseException error) {

                }
            }, requestManager, RequestTag.GETPROFILE.toString() + userId);
        }
    }

    /**
     * While loading, the edit button and the verification row are hidden.
     */
    private void setProfileLoadingView(boolean loading){
        if(loading){
            editProfileBtn.setVisibility(View.GONE);
            verifyLty.setVisibility(View.GONE);
        } else {
            editProfileBtn.setVisibility(View.VISIBLE);
            verifyLty.setVisibility(View.VISIBLE);
        }
    }

    private void loadProfilePicsAndCoverImage(String userId) {
        // A remote image is loaded only when no locally cropped image path is stored for it, so a
        // pending upload keeps showing the local file.
        if (profilePic != null && (MemoryUtils.getStringData("TEMP_PROFILE_PIC").equals(""))) {
            profileImageUrl = "https://profile.classifieds.example/api/users/" + userId + "/files/profilePic/small";
            UIUtils.loadImageViewFromInternet(profilePic, profileImageUrl, R.drawable.user_placeholder);
        }

        if (coverPic != null && (MemoryUtils.getStringData("TEMP_COVER_IMAGE").equals(""))) {
            profileCoverUrl = "https://profile.classifieds.example/api/users/" + userId + "/files/coverImage/large";
            UIUtils.loadImageViewFromInternet(coverPic, profileCoverUrl, ownProfile?R.drawable.profile_cover_bg:R.drawable.profile_other_cover);
        }
        // Posts the current URL fields. When a load above was skipped, a field keeps its earlier
        // value, which may be null.
        BusManager.getInstance().post(new BusProfilePicUpdatedEvent(profileCoverUrl, profileImageUrl));
    }

    /**
     * Works on the passed profile, which shadows the field. onResume passes the logged-in profile
     * here. The loading state is cleared even when the profile is null, and the follow button is
     * set up only once the field is loaded.
     */
    private void updateUserProfile(EBayProfile userProfile) {
        setProfileLoadingView(false);
        if (userProfile == null) {
            return;
        }
        verifyLty.setVisibility(View.VISIBLE);
        if (userProfile != null && getActivity() != null) {
            reloadNameAndDescription(userProfile.getTagline(), userProfile.getNickname());
            ((ProfileActivity) getActivity()).setActionBarTitle(userProfile.getNickname());
            ((ProfileActivity) getActivity()).setActionBarColor(ContextCompat.getColor(getContext(), R.color.transparent));
        }
        if (this.userProfile != null) {
            setFollowButton();
        }
    }

    /**
     * Owners see the edit button. Other users see the follow button, initialised with the profile
     * and the request manager. It shows followed only if the logged-in user's followee list is
     * loaded and contains this user.
     */
    private void setFollowButton() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ownProfile) {
                        followBtn.setVisibility(View.GONE);
                        editProfileBtn.setVisibility(View.VISIBLE);
                    } else {
                        followBtn.setVisibility(View.VISIBLE);
                        editProfileBtn.setVisibility(View.GONE);
                        followBtn.init(userProfile, 12, false, requestManager);
                        if (EBayProfileManager.getInstance().getLoggedProfile() != null && mProfiles != null) {
                            followBtn.setFollowing(checkUserFollowStatus(userProfile.getId()));
                        } else {
                            followBtn.setFollowing(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Linear search of mProfiles by id. The caller must ensure mProfiles is non-null.
     */
    private boolean checkUserFollowStatus(String userId) {
        for (int i = 0; i < mProfiles.size(); ++i) {
            if (userId.equals(mProfiles.get(i).getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empty or null taglines leave the existing description text in place. The expanded height is
     * measured for 12-size text across the screen width, with padding of 10dp horizontally and 4dp
     * vertically, plus 10dp extra. At density 2 the paddings are 20 and 8 px and the extra is 20
     * px.
     */
    public void reloadNameAndDescription(String descriptionText, String nameText) {
        name.setText(nameText);
        if(descriptionText != null && !descriptionText.equals("")) {
            profileDescription.setText(descriptionText);
        }
        if (getActivity() != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            descriptionTextHeight = (UIUtils.getTextHeight(getActivity(),descriptionText, 12 ,dm.widthPixels, (int)(10 * UIUtils.getDeviceDPI()), (int)(4 *UIUtils.getDeviceDPI()), (int)(10 *UIUtils.getDeviceDPI()), (int)(4 *UIUtils.getDeviceDPI())) + (int)(10 *UIUtils.getDeviceDPI()));
        }
    }

    /**
     * Rebuilds the pager from scratch and drops all cached tab contents. The titles are added in
     * the same order as fragmentType: five for an owner, three for other users.
     */
    private void setViewPager() {
        sectionedViewPager.removeAllViewsInLayout();
        ((EBaySVPActivity) getActivity()).setSectionedViewPager(sectionedViewPager);
        sectionedViewPager.setRefreshable(true);

        sectionedViewPager.setTopOffset(UIUtils.getActionBarHeight());
        tabContents = new HashMap<>();
        tabTitles = new ArrayList();
        if (ownProfile) {
            tabTitles.add(getString(R.string.MyAds));
            tabTitles.add(getString(R.string.Watchlist));
            tabTitles.add(getString(R.string.RecentBrowse));
        } else {
            tabTitles.add(getString(R.string.UserAds));
        }
        tabTitles.add(getString(R.string.Followers));
        tabTitles.add(getString(R.string.Following));

        sectionedViewPager.init(getActivity().getSupportFragmentManager(), profileTopView, !ownProfile, new SectionedViewPager.SectionedViewPagerListener() {
            @Override
            public void OnScrollChanged(int y) {
                // Vertical scroll drives the cover parallax and the action bar fade.
                setParallaxEffect(y);
            }

            @Override
            public void OnRefresh() {
                // Pull-to-refresh fetches the profile again and reloads every tab that has been
                // created.
                setProfileView();
                refreshViewPages();
            }

            @Override
            public int OnGetTotalTabNumber() {
                return tabTitles.size();
            }

            @Override
            public SectionedViewPagerContent OnGetTabContent(int tabIndex) {
                SectionedViewPagerContent content = null;
                // A tab's content is created on first request and reused after that. Either way it
                // is pointed at the current pager and told its index.
                if (tabContents.get("tab_" + tabIndex) == null) {
                    Log.d("Profile View Pager OnGetTabContent 1 " + sectionedViewPager);
                    content = generatePagerContent(tabIndex);
                    content.setSectionedViewPager(sectionedViewPager);
                    tabContents.put("tab_" + tabIndex, content);
                } else {
                    Log.d("Profile View Pager OnGetTabContent 2 " + sectionedViewPager);
                    content = tabContents.get("tab_" + tabIndex);
                    content.setSectionedViewPager(sectionedViewPager);
                }
                content.setTabPosition(tabIndex);

                return content;
            }

            @Override
            public void OnPageChanged(int pageIndex) {
            }

            @Override
            public void OnScrollUp() {

            }

            @Override
            public void OnScrollDown() {

            }
        });

        // The titles are set after the data change notification, and the tabs are refreshed once
        // after a 500 ms delay.
        sectionedViewPager.notifyDataSetChanged();
        for (int i = 0; i < tabTitles.size(); ++i) {
            sectionedViewPager.setTabTitle(i, (String) tabTitles.get(i));
        }
        Log.d("Profile View Pager SetViewPager");
        sectionedViewPager.notifyAllViewPagers(tabTitles.size());
        refreshViewPages(500);
    }

    /**
     * A positive delay posts the refresh through a Handler on the calling thread's looper. It is
     * skipped if the fragment has detached by the time it runs. Zero or a negative delay refreshes
     * immediately.
     */
    private void refreshViewPages(int delayMillis){
        if(delayMillis > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (EBayProfileFragment.this != null && getActivity() != null) {
                        refreshViewPages();
                    }
                }
            }, delayMillis);
        } else {
            refreshViewPages();
        }
    }


    /**
     * Shows the loading state, re-applies the tab titles and drops the loaded profile, so that
     * setProfileView will fetch it again.
     */
    private void clearProfileView(){
        setProfileLoadingView(true);

        for (int i = 0; i < tabTitles.size(); ++i) {
            sectionedViewPager.setTabTitle(i, (String) tabTitles.get(i));
        }
        userProfile = null;
    }
    /**
     * Refreshes only tabs that already exist. Tabs not yet created are null, and null fails every
     * instanceof check.
     */
    private void refreshViewPages() {
        for (int i = 0; i < tabTitles.size(); ++i) {
            SectionedViewPagerContent currentContent = tabContents.get("tab_" + i);
            if (currentContent instanceof EBayMyAdsFragment) {
                ((EBayMyAdsFragment) currentContent).refreshAll(getActivity());
            }
            if (currentContent instanceof EBayWatchListFragment) {
                ((EBayWatchListFragment) currentContent).refreshAll(getActivity());
            }
            if (currentContent instanceof EBayRecentBrowseFragment) {
                ((EBayRecentBrowseFragment) currentContent).refreshAll(getActivity());
            }
            if (currentContent instanceof EBayFollowProfileFragment) {
                ((EBayFollowProfileFragment) currentContent).refreshAll(getActivity());
            }
        }
    }

    /**
     * An index outside fragmentType returns null. Every page gets the screen type, user id and
     * email, and the follower pages also get their list type and the ownership flag.
     */
    private SectionedViewPagerContent generatePagerContent(int tabIndex) {
        SectionedViewPagerContent result = null;
        Bundle bundle = new Bundle();
        if(tabIndex < fragmentType.size()) {
            if (fragmentType.get(tabIndex).equals(PageType.MYADS)) {
                result = new EBayMyAdsFragment();
                bundle.putInt(TABPOSITION, tabIndex);
                bundle.putBoolean("OWN_PROFILE", ownProfile);
            } else if (fragmentType.get(tabIndex).equals(PageType.WATCHLIST)) {
                result = new EBayWatchListFragment();
                bundle.putInt(TABPOSITION, tabIndex);
            } else if (fragmentType.get(tabIndex).equals(PageType.RECENTBROWSE)) {
                result = new EBayRecentBrowseFragment();
                bundle.putInt(TABPOSITION, tabIndex);
            } else if (fragmentType.get(tabIndex).equals(PageType.FOLLOWER)) {
                result = new EBayFollowProfileFragment();
                bundle.putInt(TABPOSITION, tabIndex);
                bundle.putString("TYEPKEY", EBayFollowProfileFragment.Type.FOLLOWER.toString());
                bundle.putBoolean("OWN_PROFILE", ownProfile);
            } else if (fragmentType.get(tabIndex).equals(PageType.FOLLOWING)) {
                result = new EBayFollowProfileFragment();
                bundle.putInt(TABPOSITION, tabIndex);
                bundle.putString("TYEPKEY", EBayFollowProfileFragment.Type.FOLLOWING.toString());
                bundle.putBoolean("OWN_PROFILE", ownProfile);
            }
            bundle.putString("SCREENTYPE", "MyProfile");
            bundle.putString("USERID", userId);
            bundle.putString("USEREMAIL", userEmail);
            if (result != null) {
                result.setArguments(bundle);
            }
        }
        return result;
    }

    @Subscribe
    public void onBusProfileStatChanged(BusProfileStatChangedEvent e){
        sectionedViewPager.refreshTabTitles();
    }

    @Subscribe
    public void onBusLoginEvent(BusLoginEvent e){
        if(e.result && getActivity() != null){
            getFollowerListInBg(new EBayCallBackListener() {
                @Override
                public void onSuccess() {
                    refreshViewPages();
                }
            });
        } else if (ownProfile) {
            if(fromHomeActivity) {
                getActivity().finish();
            }else {
                ownProfile = false;
                setFragmentType();
                setViewPager();
                setProfileView();
            }
        }
    }

    @Subscribe
    public void onBusUpdateBrowseAd(BusUpdateBrowseAdEvent e){
        if(tabContents != null) {
            // The enum ordinal is used as the tab index, which matches the own-profile layout: 0
            // for ads, 1 for watchlist, 2 for recent browsing, 3 for followers and 4 for
            // following.
            SectionedViewPagerContent nc = tabContents.get("tab_" + PageType.RECENTBROWSE.ordinal());
            if(nc instanceof EBayRecentBrowseFragment){
                ((EBayRecentBrowseFragment) nc).updateAd(e.mAd);
                sectionedViewPager.setTabTitle(PageType.RECENTBROWSE.ordinal(),((EBayRecentBrowseFragment) nc).getTabTitle());
            }
        }
    }

    @Subscribe
    public void onBusUpdateFollowUser(BusUpdateFollowUserEvent e){
        if(tabContents != null) {
            // Hands the changed follow state to the following tab and then updates that tab's
            // title.
            SectionedViewPagerContent nc = tabContents.get("tab_" + PageType.FOLLOWING.ordinal());
            if(nc instanceof EBayFollowProfileFragment){
                ((EBayFollowProfileFragment) nc).updateUserView(e.mProfile, e.mFollow);
                sectionedViewPager.setTabTitle(PageType.FOLLOWING.ordinal(),((EBayFollowProfileFragment) nc).getTabTitle());
            }
        }
    }

    @Subscribe
    public void onBusUpdateWatchListAd(BusUpdateWatchListAdEvent e){
        if(tabContents != null) {
            // A watchlist change updates both the watchlist tab and the recent browsing tab, but
            // only the watchlist title is refreshed here.
            SectionedViewPagerContent nc1 = tabContents.get("tab_" + PageType.WATCHLIST.ordinal());
            if (nc1 instanceof EBayWatchListFragment) {
                ((EBayWatchListFragment) nc1).updateFavouriteAdList(e.mFavouriteAd, e.mRemoveAdID);
                sectionedViewPager.setTabTitle(PageType.WATCHLIST.ordinal(), ((EBayWatchListFragment) nc1).getTabTitle());
            }

            SectionedViewPagerContent nc2 = tabContents.get("tab_" + PageType.RECENTBROWSE.ordinal());
            if (nc2 instanceof EBayRecentBrowseFragment) {
                ((EBayRecentBrowseFragment) nc2).updateFavouriteAdList(e.mFavouriteAd, e.mRemoveAdID);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if(ownProfile) {
            updateUserProfile(EBayProfileManager.getInstance().getLoggedProfile());
            loadCachedProfileImages();
        }
    }

    private void loadCachedProfileImages(){
        String coverFilePath = MemoryUtils.getStringData("TEMP_COVER_IMAGE");
        String profileFilePath = MemoryUtils.getStringData("TEMP_PROFILE_PIC");

        if(!coverFilePath.isEmpty()) {
            Picasso.with(getContext()).load(new File(coverFilePath)).error(ownProfile ? R.drawable.profile_cover_bg : R.drawable.profile_other_cover).fit().centerCrop().into(coverPic);
        }
        if(!profileFilePath.isEmpty()) {
            Picasso.with(getContext()).load(new File(profileFilePath)).error(R.drawable.user_placeholder).fit().centerCrop().into(profilePic);
        }
        // An update event is posted only when at least one local path is stored and that path
        // differs from the URL field it is compared with.
        if((!coverFilePath.isEmpty() && !coverFilePath.equals(profileImageUrl)) || (!profileFilePath.isEmpty() && !profileFilePath.equals(profileCoverUrl))){
            BusManager.getInstance().post(new BusProfilePicUpdatedEvent(coverFilePath, profileFilePath));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending requests are cancelled before the bus registration is removed.
        requestManager.removeAllRequest();
        BusManager.getInstance().unregister(this);
    }

    /**
     * The action bar fades from transparent to the theme colour between fromY, which is the cover
     * height minus the action bar height, and toY, which is where the tabs reach the top. For
     * example, with a cover of 540 and a bar of 168, fromY is 372. If toY is 588, a scroll of 480
     * gives 108 / 216 = 0.5. The fraction is clamped to the range 0 to 1. The cover moves by half
     * the scroll, using integer division.
     */
    private void setParallaxEffect(int y) {
        float fromY = (float) coverPic.getHeight() - UIUtils.getActionBarHeight();
        if (y >=  (float) coverPic.getHeight() - UIUtils.getActionBarHeight()) {
            float toY = (float) sectionedViewPager.getTopViewHeight() - sectionedViewPager.getTopOffset() - sectionedViewPager.getSlidingTabHeight();
            float percentage = (Math.min(y, toY) - fromY) / (toY - fromY);

            if(percentage < 0) percentage = 0;
            if(percentage >= 1) percentage = 1;

            ArgbEvaluator evaluator = new ArgbEvaluator();
            int result = (int) evaluator.evaluate(percentage, ContextCompat.getColor(EBayApplication.context, R.color.transparent), ContextCompat.getColor(EBayApplication.context, R.color.theme_color));
            int result2 = (int) evaluator.evaluate(percentage, ContextCompat.getColor(EBayApplication.context, R.color.transparent), ContextCompat.getColor(EBayApplication.context, R.color.white));

            ((ProfileActivity)getActivity()).setActionBarColor(result, result2);
        } else {
            ((ProfileActivity)getActivity()).setActionBarColor(ContextCompat.getColor(getContext(), R.color.transparent));
        }
        coverPic.setTranslationY(y / 2); // Scroll child view
    }

    @Subscribe
    public void onBusProfilePicUpdatedEvent(BusProfilePicUpdatedEvent e){
    }

    /**
     * Prefix for profile request tags. Its name is joined with the user id.
     */
    private enum RequestTag {
        GETPROFILE
    }

    /**
     * The declaration order matters, because ordinals double as own-profile tab indices in the bus
     * handlers.
     */
    public enum PageType {
        MYADS,
        WATCHLIST,
        RECENTBROWSE,
        FOLLOWER,
        FOLLOWING
    }

    /**
     * Called after the followee list loads successfully while a profile is shown.
     */
    public interface EBayCallBackListener{
        public void onSuccess();
    }
}

/*
 * Shows a user profile screen. onCreate reads the user id, email, tab position and flags from the
 * launching intent and works out whether the profile belongs to the logged-in user. It then adds
 * one EBayProfileFragment with those values as arguments, or looks up the restored fragment after
 * recreation. The fragment works through public methods that recolor and retitle the toolbar,
 * register a CameraListener and open the edit screen. onActivityResult sends image-picker and crop
 * results to that listener, passing a picked photo through ImageCropActivity before the avatar
 * callback. The ownProfile flag shapes the fragment arguments, hides the report menu item and
 * picks which Apptentive event fires on focus.
 */
package com.ebay.kijiji.activity.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.apptentive.android.sdk.Apptentive;
import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.activity.EBaySVPActivity;
import com.ebay.kijiji.activity.camera.imagezoomcrop.CameraListener;
import com.ebay.kijiji.activity.camera.imagezoomcrop.ImageCropActivity;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.manager.rating.EBayRatingManager;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.view.sectionedViewPager.SectionedViewPager;

import java.util.ArrayList;

public class ProfileActivity extends EBaySVPActivity {


    /**
     * Keys shared by the intent extras read in onCreate and onResume and by the fragment's
     * argument bundle.
     */
    public final static String USER_ID = "USER_ID";
    public final static String USER_EMAIL = "USER_EMAIL";
    public final static String TABPOSITION = "TABPOSITION";
    public final static String POST_AD_AC_CREATED = "POST_AD_AC_CREATED";
    public final static String FROM_HOME_ACTIVITY = "FROM_HOME_ACTIVITIY";
    public final static String SHOW_RATING = "SHOW_RATING";

    /**
     * Stays null until setImageCropListener is called, so image results that arrive earlier are
     * silently dropped.
     */
    private CameraListener mCameraListener;
    private EBayProfileFragment profileFragment;
    /**
     * Fixed in onCreate and not recomputed if the logged-in user changes while this activity
     * lives.
     */
    private boolean ownProfile;
    private String userID;
    private String userEmail;
    private Toolbar toolbar;
    private MenuItem shareButton;
    private MenuItem copyButton;
    private int tabPosition;

    private boolean createRegAcSuccessDialog;
    private boolean fromHomePage;
    private boolean activitySet;
    SectionedViewPager svp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Intent extras = getIntent();

        if (extras != null) {
            userID = getIntent().getStringExtra(USER_ID);
            userEmail = getIntent().getStringExtra(USER_EMAIL);
            tabPosition = getIntent().getIntExtra(TABPOSITION, 0);
            fromHomePage = getIntent().getBooleanExtra(FROM_HOME_ACTIVITY, false);

            // RegisterFragment puts this extra on a redirect to ProfileActivity, so a newly
            // registered user sees the confirmation dialog here.
            if (getIntent().getBooleanExtra(POST_AD_AC_CREATED, false) == true)
                createSignInDialog(getString(R.string.SignInDialogConfirmReg), EBayActivity.SignType.REGISTER);
        }

        // False when USER_ID is absent or no profile is logged in, so both cases are treated as
        // someone else's profile.
        ownProfile = userID != null && EBayProfileManager.getInstance().getLoggedProfile() != null && userID.equals(EBayProfileManager.getInstance().getLoggedProfile().getId()) ? true : false;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_menu_white);

        if (savedInstanceState == null) {
            profileFragment = new EBayProfileFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(TABPOSITION, tabPosition);
            // USER_ID goes into the arguments only for other users' profiles; for the own profile
            // the fragment gets just the tab position and home flag.
            if (!ownProfile)
                bundle.putString(USER_ID, userID);
            bundle.putBoolean(FROM_HOME_ACTIVITY, fromHomePage);
            profileFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            fragmentTransaction.add(R.id.activity_profile_content, profileFragment).commit();

        }
        // On recreation the fragment restored by the fragment manager is looked up; the activity
        // finishes only when no restored fragment is found.
        if (savedInstanceState != null)
            profileFragment = (EBayProfileFragment) getSupportFragmentManager().findFragmentById(R.id.activity_profile_content);
        if (savedInstanceState != null && profileFragment == null) {
            finish();
        }

        initDrawers(true, true);
        // setActionBarTitle calls getSupportActionBar, which relies on setSupportActionBar having
        // run above.
        setActionBarTitle("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        super.onActivityResult(requestCode, resultCode, data);

        // Take photo from camera
        if (requestCode == 1001) {
            if (data != null) {
                ArrayList<String> imagePath = data.getStringArrayListExtra("image_paths");
                if (imagePath != null && imagePath.size() > 0) {
                    Intent intent = new Intent(this, ImageCropActivity.class);
                    intent.putExtra("Type", data.getIntExtra("source", 4) == 4 ? ImageCropActivity.TYPE_RECTANGLE : ImageCropActivity.TYPE_CIRCLE);
                    intent.putExtra("ImagePath", imagePath.get(0));
                    startActivityForResult(intent, 1003);
                }
            }

        }
        //for cover image upload
        else if (requestCode == 1002) {
            if (data != null) {
                ArrayList<String> imagePath = data.getStringArrayListExtra("image_paths");
                if (imagePath != null && imagePath.size() > 0) {
                    if (mCameraListener != null) mCameraListener.OnCoverImageCompleted(imagePath.get(0));
                }
            }

        }

        //for profile avatar upload
        else if (requestCode == 1003) {
            // Only circle-type crops reach OnAvatarImageCompleted, so a rectangle crop that
            // returns OK is ignored here. A result that is neither OK nor cancelled shows the
            // error_msg extra as a toast.
            if (resultCode == Activity.RESULT_OK) {

                String croppedImagePath = data.getStringExtra("cropped_image_path");
                int typeFlag = data.getIntExtra("Type", ImageCropActivity.TYPE_CIRCLE);
                if (mCameraListener != null && typeFlag == ImageCropActivity.TYPE_CIRCLE) {
                    mCameraListener.OnAvatarImageCompleted(croppedImagePath);
                }
            } else if (resultCode != Activity.RESULT_CANCELED) {
                Toast.makeText(this, data.getStringExtra("error_msg"), Toast.LENGTH_LONG).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * A later call replaces the earlier listener; results are delivered only to the most recent
     * one.
     */
    public void setImageCropListener(CameraListener mCameraListener) {
        this.mCameraListener = mCameraListener;

    }

    public void openEditProfile() {
        Intent intent = new Intent(this, EditProfileActivity.class);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getIntent().getBooleanExtra(SHOW_RATING, false)) {
            EBayRatingManager.getInstance().addAdPostedCountForRating();
            EBayRatingManager.getInstance().promptRatingDialog(this, EBayRatingManager.POSTAD);

        }
    }

    /**
     * Uses one color for both the background and the toolbar tint, so setActionBarColor(c) behaves
     * like setActionBarColor(c, c).
     */
    public void setActionBarColor(Integer resId) {


        setActionBarColor(resId, resId);
    }

    public void setActionBarTitle(String title) {

        getSupportActionBar().setTitle(title);

    }

    /**
     * Depends on toolbar having been assigned in onCreate. The background takes bgc directly,
     * while UIUtils tints the toolbar contents with fc.
     */
    public void setActionBarColor(Integer bgc, Integer fc) {

        toolbar.setBackgroundColor(bgc);
        UIUtils.colorizeToolbar(toolbar, fc, true, this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                // The drawer opens only when the toolbar background reports OPAQUE. With a
                // translucent or transparent background, tapping home does nothing here, and the
                // item still goes to super.
                if (toolbar.getBackground().getOpacity() == PixelFormat.OPAQUE)
                    openProfileMenuDrawer();

                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Clearing before inflating stops items from piling up, because this runs each time the
        // menu is prepared.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_profile, menu);

        // Replaced on every rebuild, so these always point at items of the current menu.
        shareButton = (MenuItem) menu.findItem(R.id.action_share);
        copyButton = (MenuItem) menu.findItem(R.id.action_copy_link);

        // The report action is hidden on the user's own profile.
        if (menu.findItem(R.id.action_report) != null)
            menu.findItem(R.id.action_report).setVisible(!ownProfile);
        return super.onPrepareOptionsMenu(menu);
    }


    public boolean isOwnProfile() {
        return ownProfile;
    }

    @Override
    public SectionedViewPager getSectionedViewPager() {
        return svp;
    }

    @Override
    public void setSectionedViewPager(SectionedViewPager svp) {
        this.svp = svp;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Fires on every focus gain, so the event repeats each time the window returns to the
        // foreground.
        if (hasFocus && ownProfile)
            Apptentive.engage(this, "MyProfileLoaded");

        else if (hasFocus)
            Apptentive.engage(this, "OtherProfileLoaded");
    }
}

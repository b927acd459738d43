/*
 * Base activity that subclasses set up after setting their content view. setStyle chooses between
 * three layouts: no toolbar, a support toolbar looked up by id, or a card laid under a translucent
 * status bar and padded below it. Drawer helpers wire a DrawerLayout whose message container holds
 * the message list, or on search screens is swapped to a filter fragment and back.
 * startSignInActivity sets bluring, so onPause covers the content with a blurred snapshot and
 * onResume removes it. Sign-in result codes show a success dialog, and the dialog and saved
 * message list state are static and shared.
 */
package com.ebay.kijiji.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.transition.Explode;
import android.transition.Transition;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apptentive.android.sdk.Apptentive;
import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.message.EBayMessageListFragment;
import com.ebay.kijiji.activity.profile.EBayProfileMenuFragment;
import com.ebay.kijiji.activity.profile.SignInAndRegistrationActivity;
import com.ebay.kijiji.activity.search.drawer.EBaySearchResultFilterMain;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.model.search.EBaySearchQuery;
import com.ebay.kijiji.utils.FunctionUtils;
import com.ebay.kijiji.utils.UIUtils;

import jp.wasabeef.blurry.Blurry;

public class EBayActivity extends AppCompatActivity {
    /**
     * Boolean intent extra; when true, setMessageLayout opens the message drawer 500 ms after
     * adding the list.
     */
    public static final String OPEN_MESSAGES = "OPEN_MESSAGES";
    /**
     * Extra key under which startSignInActivity stores the intent the user was heading to before
     * signing in.
     */
    public static final String REDIRECT_TO = "redirect_to";
    /**
     * FORGOT_PW_SUCCESS and REGISTER_SUCCESS are compared with the result code in
     * onActivityResult; SIGN_ACTIVITY is the request code used to launch sign-in.
     */
    public static final int FORGOT_PW_SUCCESS = 8207;
    public static final int REGISTER_SUCCESS = 8208;
    public static final int SIGN_ACTIVITY = 8209;

    // Action bar
    private Toolbar mToolbar;
    /**
     * Last alpha given to the toolbar background, kept within 0 to 255 by setToolbarAlpha.
     */
    private int mToolbarAlpha;
    private ImageView blurBg;
    /**
     * While true, onPause adds a blurred snapshot over the content, and onResume removes it and
     * clears this flag.
     */
    private boolean bluring;

    private Style mStyle;
    public enum Style {
        NO_TOOLBAR, HAS_TOOLBAR, TRANSPARENT_CARD
    }
    protected View statusBarOverlay; // status bar color overlay
    /**
     * Set only by setStatusBarTranslucent; getStatusAndToolbarHeight adds the status bar height
     * when it is true.
     */
    private boolean isStatusBarTranslucent = false;
    /**
     * Set only for Style.HAS_TOOLBAR; initStatusBar reads it to decide whether to push the toolbar
     * down.
     */
    private boolean hasToolBar = false;

    // drawer
    private DrawerLayout mDrawerLayout;
    /**
     * Holds the R.id.message_layout container; it is null until setMessageLayout or
     * initSearchFilter looks it up, and hasMessageDrawer reports the result of that lookup.
     */
    private FrameLayout leftDrawerLayout;
    private FrameLayout rightDrawerLayout;
    private EBaySearchResultFilterMain filterFragment;

    private EBayMessageListFragment messageListFragment;
    /**
     * Static, so one saved message list state is shared by all instances of this activity and its
     * subclasses, and it outlives any single one.
     */
    private static Fragment.SavedState messageListState;

    /**
     * Static: each createSignInDialog call replaces it, and the click listeners and the delayed
     * show act on whatever dialog it holds when they run.
     */
    private static AlertDialog alertDialog;
    private boolean openingMessages;

    public static enum SignType{
        FORGOTPW, REGISTER
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init runs before super.onCreate, so getStyle returns NO_TOOLBAR until a subclass calls
        // setStyle.
        init();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // Runs on every start, before super.onStart, and replaces the StrictMode thread policy of
        // the main thread.
        setThreadPolicy();
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void setStyle(Style style) {
        // Zero padding still gives TRANSPARENT_CARD a top padding equal to the status bar height.
        setStyle(style, 0);
    }

    public Toolbar getToolBar() {
        return mToolbar;
    }

    public void setStyle(Style style, int padding) {
        // NO_TOOLBAR only records the style. HAS_TOOLBAR needs R.id.toolbar in the content view
        // already, because initActionBar looks it up at once.
        this.mStyle = style;
        if(style.equals(Style.HAS_TOOLBAR)){
            hasToolBar = true;
            initActionBar();
        }else if(style.equals(Style.TRANSPARENT_CARD)){
            // Content is drawn under the status bar, so the root is padded to compensate: padding
            // 16 with a 24 px status bar gives left, top, right and bottom of 16, 40, 16, 16.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Only LinearLayout, RelativeLayout and FrameLayout roots are padded; a root of any
            // other type keeps its padding.
            if(getRootView() instanceof LinearLayout) {
                ((LinearLayout) getRootView()).setPadding(padding, UIUtils.getStatusBarHeight() + padding, padding, padding);
            } else if(getRootView() instanceof RelativeLayout) {
                ((RelativeLayout) getRootView()).setPadding(padding, UIUtils.getStatusBarHeight() + padding, padding, padding);
            } else if(getRootView() instanceof FrameLayout) {
                ((FrameLayout) getRootView()).setPadding(padding, UIUtils.getStatusBarHeight() + padding, padding, padding);
            }
        }
    }

    private void init(){
        mStyle = Style.NO_TOOLBAR;
    }

    public Style getStyle(){
        return mStyle;
    }

    public boolean getIsStatusBarTranslucent(){
        return isStatusBarTranslucent;
    }

    public View getStatusBarOverlay(){
        return statusBarOverlay;
    }

    public boolean getHasToolBar(){
        return hasToolBar;
    }

    public Toolbar getToolbar(){
        return mToolbar;
    }

    public int getToolbarAlpha(){
        return mToolbarAlpha;
    }

    public void setToolbarAlpha(int alpha){
        // Clamped to the 0 to 255 range that Drawable alpha takes, so 300 becomes 255 and -5
        // becomes 0. mToolbar must already exist, because its background is changed directly.
        if (alpha > 255) alpha = 255;
        else if (alpha < 0) alpha = 0;

        mToolbarAlpha = alpha;
        mToolbar.getBackground().setAlpha(mToolbarAlpha);
    }

    public void setTransitionStyle(){
        // requestFeature must run before the content view is set, so call this before
        // setContentView. When isSDKVersion(LOLLIPOP) is false, nothing is changed.
        if(FunctionUtils.isSDKVersion(Build.VERSION_CODES.LOLLIPOP)){
            getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);

            // enter transition
            Transition transitionEnter = new Explode();
            getWindow().setEnterTransition(transitionEnter);

            // return transition
            Transition transitionReturn = new Explode();
            getWindow().setReturnTransition(transitionReturn);

            // With overlap allowed, each Explode can start before the transition of the other
            // activity has finished.
            getWindow().setAllowEnterTransitionOverlap(true);
            getWindow().setAllowReturnTransitionOverlap(true);
        }
    }

    protected void setBackButtonEnable(boolean isEnable){
        // getSupportActionBar returns an action bar only after initActionBar has called
        // setSupportActionBar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(isEnable);
        getSupportActionBar().setHomeButtonEnabled(isEnable);
    }

    private void initActionBar(){
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        // The params are replaced by a new object of the same type that carries only a
        // MATCH_PARENT width and the action bar height; a parent of any other type keeps its
        // params.
        if(mToolbar.getLayoutParams() instanceof LinearLayout.LayoutParams){
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIUtils.getActionBarHeight());
            mToolbar.setLayoutParams(params);
        }else if(mToolbar.getLayoutParams() instanceof RelativeLayout.LayoutParams){
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIUtils.getActionBarHeight());
            mToolbar.setLayoutParams(params);
        }else if(mToolbar.getLayoutParams() instanceof FrameLayout.LayoutParams){
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIUtils.getActionBarHeight());
            mToolbar.setLayoutParams(params);
        }

        // Starts fully opaque, and setToolbarAlpha applies that to the background.
        mToolbarAlpha = 255;
        setToolbarAlpha(mToolbarAlpha);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        UIUtils.colorizeToolbar(mToolbar, Color.WHITE, this);
    }

    public int getPhoneWidth(){
        DisplayMetrics metrics = new DisplayMetrics();
        // Pixel width of the default display from DisplayMetrics; getPhoneHeight reads the height
        // from the same metrics.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return metrics.widthPixels;
    }

    public int getPhoneHeight(){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return metrics.heightPixels;
    }

    protected ViewGroup getRootView() {
        // Returns the first child of the android.R.id.content frame, which is the root of the
        // layout given to setContentView, so setContentView must run before this.
        return (ViewGroup)((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * start startActivity with login check
     * @param i
     */
    public void startActivityWithLoginCheck(Intent i){
        // A logged-in user goes straight to the intent; anyone else goes to sign-in with no delay,
        // and the intent is handed on for the redirect.
        if(EBayProfileManager.getInstance().isLogged()){
            startActivity(i);
        } else{
            startSignInActivity(i, 0);
        }
    }

    public void setStatusBarTranslucent() {
        // setStyle must run first, because initStatusBar reads hasToolBar and mToolbar at this
        // point; a toolbar set up later gets no status bar margin.
        if (FunctionUtils.isSDKVersion(Build.VERSION_CODES.LOLLIPOP)) {
            isStatusBarTranslucent = true;

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            initStatusBar();
        }
    }

    private void initStatusBar(){
        if(hasToolBar){
            if(mToolbar != null){
                // A top margin equal to the status bar height keeps the toolbar below the
                // translucent status bar.
                setToolBarMargin(0, UIUtils.getStatusBarHeight(), 0, 0);
            }
        }

        statusBarOverlay = new View(this);
        statusBarOverlay.setBackgroundColor(getResources().getColor(R.color.theme_color));
        // The overlay starts fully transparent; callers can change its alpha through
        // getStatusBarOverlay.
        statusBarOverlay.setAlpha(0f);

        RelativeLayout.LayoutParams statusBarParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                UIUtils.getStatusBarHeight());
        // addContentView lays the overlay over the existing content, sized to the status bar
        // height.
        addContentView(statusBarOverlay, statusBarParam);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The check is on resultCode alone, so any child activity that finishes with one of these
        // codes shows the matching dialog, whatever its requestCode.
        if(resultCode == FORGOT_PW_SUCCESS){
            createSignInDialog(getString(R.string.SignInDialogForgetPW), SignType.FORGOTPW);
        }else if(resultCode == REGISTER_SUCCESS){
            createSignInDialog(getString(R.string.SignInDialogConfirmReg), SignType.REGISTER);
        }
    }

    public void createSignInDialog(String signText, final SignType type){
        // signText goes into signInDialogText, but the REGISTER branch overwrites that text with
        // R.string.RegisterSuccess, so signText only shows for FORGOTPW.
        final View viewDialog = View.inflate(this, R.layout.dialog_sign_in_success, null);
        ((TextView)viewDialog.findViewById(R.id.signInDialogText)).setText(signText);
        alertDialog = new AlertDialog.Builder(this).create();
        // REGISTER hides the close, "or" and guest views, and its main button only dismisses.
        // FORGOTPW keeps those views, and its main button also opens an email app.
        if(type.equals(SignType.REGISTER)){
            viewDialog.findViewById(R.id.signInDialogClose).setVisibility(View.GONE);
            viewDialog.findViewById(R.id.signInOr).setVisibility(View.GONE);
            viewDialog.findViewById(R.id.signInDialogPlayAsGuest).setVisibility(View.GONE);
            ((TextView)viewDialog.findViewById(R.id.dialogTitleText)).setText(getString(R.string.RegisterSuccessText));
            ((TextView)viewDialog.findViewById(R.id.signInDialogText)).setText(getString(R.string.RegisterSuccess));
            ((TextView)viewDialog.findViewById(R.id.signInDialogCheckEmail)).setText(getString(R.string.RegisterSuccessBtn));
            viewDialog.findViewById(R.id.signInDialogCheckEmail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();

                }
            });
        }else{
            viewDialog.findViewById(R.id.signInDialogClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            viewDialog.findViewById(R.id.signInDialogPlayAsGuest).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            viewDialog.findViewById(R.id.signInDialogCheckEmail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    // ACTION_MAIN with CATEGORY_APP_EMAIL launches the device's email app;
                    // FLAG_ACTIVITY_NEW_TASK starts it in its own task.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_APP_EMAIL);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
        }
        alertDialog.setCancelable(true);
        alertDialog.setView(viewDialog);
        // Set on the window attributes before show, so the custom animation style is used when the
        // dialog appears.
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
        // The dialog is shown 500 ms later on this thread's looper; the null and isShowing checks
        // keep an already visible dialog from being shown again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(alertDialog != null){
                    if(!alertDialog.isShowing()) alertDialog.show();
                }
            }
        }, 500);
    }

    private void setToolBarMargin(int left, int top, int right, int bottom){
        // Sets the margins on the toolbar's current params object in place; params of any other
        // type are left as they are.
        if(mToolbar.getLayoutParams() instanceof LinearLayout.LayoutParams){
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mToolbar.getLayoutParams();
            params.setMargins(left, top, right, bottom);
        }else if(mToolbar.getLayoutParams() instanceof RelativeLayout.LayoutParams){
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mToolbar.getLayoutParams();
            params.setMargins(left, top, right, bottom);
        }else if(mToolbar.getLayoutParams() instanceof FrameLayout.LayoutParams){
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mToolbar.getLayoutParams();
            params.setMargins(left, top, right, bottom);
        }
    }

    public int getStatusAndToolbarHeight(){
        // Example: a translucent 24 px status bar plus a 56 px toolbar gives 80, and with neither
        // the result is 0.
        return (getIsStatusBarTranslucent() ? UIUtils.getStatusBarHeight() : 0)
                + (getHasToolBar() ? UIUtils.getActionBarHeight() : 0);
    }

    // === Drawers ===
    protected void initDrawers(boolean profile, boolean message){
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Every drawer starts locked closed, so none can be swiped open; they open only through
        // openMessageDrawer or openProfileMenuDrawer.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // setDrawerListener keeps a single listener, so a later initSearchFilter call replaces
        // this one.
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (drawerView == leftDrawerLayout) {
                    // Once the message drawer is open, it is locked open for the message
                    // container, so a swipe cannot close it; the back key and closeMessageDrawer
                    // close it in code.
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, findViewById(R.id.message_layout));

                    GA.trackScreenView("MessageCenter", EBayActivity.this);

                    // The engage event fires only while the container holds the message list, not
                    // any other fragment placed there.
                    if(getSupportFragmentManager().findFragmentById(R.id.message_layout) instanceof EBayMessageListFragment) {
                        Apptentive.engage(EBayActivity.this, "MessageCenterLoaded");
                    }
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // Profile drawer
        if(profile) setProfileLayout();
        // Message drawer
        if(message) setMessageLayout();
    }

    protected void setProfileLayout(){
        rightDrawerLayout = (FrameLayout) findViewById(R.id.profile_layout);
        // Layouts without R.id.profile_layout get no profile fragment, and each call that finds
        // the container adds another fragment instance.
        if (null != rightDrawerLayout) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.profile_layout, new EBayProfileMenuFragment())
                    .commit();
        }
    }

    protected void setMessageLayout(){
        leftDrawerLayout = (FrameLayout) findViewById(R.id.message_layout);
        // The fragment is created even when there is no container, so messageListFragment is
        // non-null after this call either way.
        messageListFragment = new EBayMessageListFragment();
        if (null != leftDrawerLayout) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.message_layout, messageListFragment)
                    .commit();
        }
        // When the launching intent carries OPEN_MESSAGES=true, the drawer opens 500 ms after
        // setup; getIntent is checked for null first.
        if(getIntent()!=null&&getIntent().getBooleanExtra(OPEN_MESSAGES, false)){
            // Open the message drawer after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mDrawerLayout != null) {
                        openMessageDrawer();
                    }
                }
            }, 500);
        }
    }

    protected void initSearchFilter(EBaySearchQuery query){
        // Unlike initDrawers, this sets no lock mode and always adds the profile fragment. The
        // message container is shared and holds the message list first.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        if(FunctionUtils.isSDKVersion(Build.VERSION_CODES.LOLLIPOP)){
            // LAYOUT_STABLE with LAYOUT_FULLSCREEN lets the content extend under the status bar;
            // the soft keyboard starts hidden and pans the window instead of resizing it.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        leftDrawerLayout = (FrameLayout) findViewById(R.id.message_layout);
        filterFragment = new EBaySearchResultFilterMain();
        Bundle bundle = new Bundle();
        // The query is passed to the filter fragment under the key QUERY. The fragment is not
        // added here; showFilterDrawer swaps it in later.
        bundle.putSerializable("QUERY", query);
        filterFragment.setArguments(bundle);

        messageListFragment = new EBayMessageListFragment();

        if (null != leftDrawerLayout) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.message_layout, messageListFragment)
                    .commit();
        }
        setProfileLayout();

        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if(getSupportFragmentManager().findFragmentById(R.id.message_layout) instanceof EBayMessageListFragment) {
                    Apptentive.engage(EBayActivity.this, "MessageCenterLoaded");
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if(getSupportFragmentManager() != null){
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.message_layout);
                    // When the drawer that held the filter closes, the same messageListFragment
                    // instance goes back into the container, so the next plain open shows messages
                    // again.
                    if(fragment != null && fragment instanceof EBaySearchResultFilterMain){
                        if(messageListFragment != null){
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.message_layout, messageListFragment)
                                    .commit();
                        }
                    }
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
    }

    public void showFilterDrawer(){
        // Swaps the filter into the message container before opening; without initSearchFilter,
        // the drawer just opens with whatever it holds.
        if (null != leftDrawerLayout && filterFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.message_layout, filterFragment)
                    .commit();
        }

        openMessageDrawer();
    }

    public void filterAddNewFragment(Fragment fragment) {
        if (filterFragment != null) {
            // filterAddNewFragment and popNewFragment both delegate to the filter fragment and do
            // nothing if initSearchFilter was never called.
            filterFragment.addNewFragment(fragment);
        }
    }

    public void popNewFragment() {
        if (filterFragment != null) {
            filterFragment.popNewFragment();
        }
    }

    public boolean hasMessageDrawer(){
        return (leftDrawerLayout != null);
    }

    /**
     * Closes the Gravity.LEFT drawer first, so only one drawer is open, then opens Gravity.RIGHT.
     * mDrawerLayout must already be set by initDrawers, initSearchFilter, closeDrawers or
     * onKeyDown.
     */
    public void openMessageDrawer(){
        // To close the profile drawer
        if(mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
        // To open the message drawer
        mDrawerLayout.openDrawer(Gravity.RIGHT);
    }

    public void closeMessageDrawer(){
        if(mDrawerLayout.isDrawerOpen(Gravity.RIGHT)){
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        }
    }

    /**
     * Mirrors openMessageDrawer: it closes Gravity.RIGHT, then opens Gravity.LEFT.
     */
    public void openProfileMenuDrawer(){
    	if(mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        }
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * When back is true (from onPause) and bluring is set, a blurred overlay is added; when back
     * is false (from onResume), it is removed and bluring is cleared. While bluring is false,
     * nothing happens.
     */
    private void setBlurViewAction(boolean back){
        if(back){
            if(bluring){
                View contentView = findViewById(android.R.id.content);
                // The old cache is destroyed first, so the snapshot shows the content as it looks
                // now.
                contentView.destroyDrawingCache();
                contentView.setDrawingCacheEnabled(true);
                contentView.buildDrawingCache();
                Bitmap cachedBitmap = contentView.getDrawingCache();

                blurBg = new ImageView(EBayApplication.context);
                blurBg.setImageBitmap(cachedBitmap);
                // The post runs the blur after this method returns, by which time addContentView
                // below has attached the ImageView.
                blurBg.post(new Runnable() {
                    @Override
                    public void run() {
                        Blurry.with(EBayActivity.this).capture(blurBg).into(blurBg);
                    }
                });

                addContentView(blurBg, new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            }
        }else{
            if(blurBg != null){
                if(bluring){
                    // With the flag cleared, the next pause adds no overlay unless
                    // setBluring(true) is called again.
                    bluring = false;

                    ((ViewGroup) blurBg.getParent()).removeView(blurBg);
                    blurBg.setImageBitmap(null);
                    System.gc();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        setBlurViewAction(true);
    }

    public void setBluring(boolean bluring) {
        this.bluring = bluring;
    }

    @Override
    protected void onResume() {
        super.onResume();

        setBlurViewAction(false);
    }

    public void closeDrawers(){
        // The layout is looked up again, so this works even when no init method has set
        // mDrawerLayout; layouts without R.id.drawer_layout make this a no-op.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawers();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (mDrawerLayout != null) {
            // Only a back press that is not a repeat closes drawers. If either drawer was open,
            // the press is consumed; otherwise default back handling runs. Example: with both
            // drawers open, both close and true is returned.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                boolean handled = false;
                if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                    handled = true;
                }
                if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                    handled = true;
                }
                return handled ? handled : super.onKeyDown(keyCode, event);
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void setThreadPolicy(){
        // permitAll turns off StrictMode detection for this thread, so disk and network work on it
        // is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    public static Fragment.SavedState getMessageListState() {
        return messageListState;
    }

    /**
     * Static store, read back by any instance through getMessageListState.
     */
    public static void saveMessageListState(Fragment.SavedState messageListState) {
        EBayActivity.messageListState = messageListState;
    }

    /**
     * to start and redirect to signin activity
     */
    public void startSignInActivity(){
        // With no target intent, nothing happens for a logged-in user, and anyone else gets
        // sign-in with no redirect.
        startSignInActivity(null, 0);
    }

    public void startSignInActivity(final Intent intent, int delay){
        // When already logged in, intent is started directly; a null intent starts nothing.
        if(EBayProfileManager.getInstance().isLogged()){
            if(intent != null){
                startActivity(intent);
            }
        }else{
            // Marks the screen for blurring, so the pause caused by the sign-in activity adds the
            // blurred overlay.
            setBluring(true);

            final Intent i = new Intent(EBayActivity.this, SignInAndRegistrationActivity.class);
            if(intent != null){
                i.putExtra(REDIRECT_TO, intent);
            }
            // The launch waits delay ms; even a delay of 0 posts it to a later loop pass rather
            // than starting it at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(i != null){
                        startActivityForResult(i, SIGN_ACTIVITY);
                    }
                }
            }, delay);
        }
    }
}

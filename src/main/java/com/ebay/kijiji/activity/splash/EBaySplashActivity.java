/*
 * Shows a logo splash screen while it loads categories, locations and promotion/version data and
 * waits for the GCM registration broadcast, then moves on to the next screen. Each loader sets its
 * own flag and calls finishLoading, which opens the next screen once every flag is set. That
 * screen is the post-ad screen if an image was shared, otherwise a deep link or the home page. The
 * first failure in a load round goes to failHandling, which either shows an error dialog or
 * cancels requests and calls retry. retry waits half a second, checks connectivity and then
 * reloads.
 */
package com.ebay.kijiji.activity.splash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;

import com.ebay.kijiji.Log;
import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.activity.WebActivity;
import com.ebay.kijiji.activity.home.HomePageActivity;
import com.ebay.kijiji.activity.postad.PostAdActivity;
import com.ebay.kijiji.manager.EBayDeeplinkManager;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.category.EBayCategoryManager;
import com.ebay.kijiji.manager.category.handler.CategoryResponseHandler;
import com.ebay.kijiji.manager.handler.ObjectResponseHandler;
import com.ebay.kijiji.manager.location.EBayLocationManager;
import com.ebay.kijiji.manager.location.handler.LocationResponseHandler;
import com.ebay.kijiji.manager.promotionAndVersion.EBayPromotionAndVersionManager;
import com.ebay.kijiji.manager.promotionAndVersion.handler.PromotionAndVersionInterface;
import com.ebay.kijiji.model.category.EBayCategory;
import com.ebay.kijiji.model.location.EBayLocation;
import com.ebay.kijiji.model.promotionAndVersion.EBayPromotionAndVersion;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.network.error.manager.EBayResponseManager;
import com.ebay.kijiji.service.GCMRegistrationIntentService;
import com.ebay.kijiji.utils.FunctionUtils;
import com.ebay.kijiji.utils.MemoryUtils;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.utils.handler.DialogResponseHandler;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class EBaySplashActivity extends EBayActivity {

    /**
     * Created again by dataInit on each load round and handed to every loader with a tag, so
     * failHandling can cancel that round's pending requests through removeAllRequest.
     */
    private EBayAPIRequestManager requestManager;
    /**
     * Readiness flags read together by finishLoading, and all reset to false by dataInit at the
     * start of each round.
     */
    private boolean catLoaded;
    private boolean locationLoaded;
    private boolean promotionLoaded;
    private boolean cannedSearchLoaded;
    /**
     * Blocks navigation after the first launch within a round; finishLoading and goToPage both
     * check and set it.
     */
    private boolean applicationLaunched;
    private boolean drfLoaded;
    /**
     * Set by the first failure of a round so that failures of the other loaders in that round show
     * no second dialog; dataInit clears it.
     */
    private boolean errorHandling;
    private boolean mRetry;
    /**
     * Non-null only when the activity was started by an image share; finishLoading gives it
     * priority over deep links and the home page.
     */
    private Intent redirectToPostAdIntent;
    /**
     * Request code for the system settings screen; onActivityResult calls retry when it comes
     * back, whatever the result code.
     */
    private int GO_TO_SETTING  = 9999;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Passed to the Play Services error dialog; onActivityResult acts only on GO_TO_SETTING.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Guards registerReceiver, which loadData and onResume both call, so the receiver is
     * registered at most once between pauses.
     */
    private boolean isReceiverRegistered;

    private enum Page {
        HOME
    }

    /**
     * The enum names, such as "CATEGORY", serve as request tags through toString.
     */
    private enum RequestTag {
        CATEGORY,
        LOCATION,
        PROMOTIONANDVERSION
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == GO_TO_SETTING) {
            retry();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        ImageView splashImage = (ImageView) findViewById(R.id.splashImage);
        Picasso.with(this).load(R.drawable.gt_logo_large).into(splashImage);

        // Get intent, action and MIME type
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // A single shared image: for example type "image/jpeg" copies its one stream URI, while
        // "text/plain" leaves the redirect null so normal navigation runs.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                redirectToPostAdIntent = new Intent(this, PostAdActivity.class);
                redirectToPostAdIntent.putExtra(Intent.EXTRA_STREAM, (Parcelable) intent.getParcelableExtra(Intent.EXTRA_STREAM));
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            // Several shared images: the list of URIs is copied under the same EXTRA_STREAM key.
            if (type.startsWith("image/")) {
                redirectToPostAdIntent = new Intent(this, PostAdActivity.class);
                redirectToPostAdIntent.putExtra(Intent.EXTRA_STREAM, intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
            }
        }

        setSplashAnimation();
        loadData();
    }

    /**
     * On the first run this opens the terms page in WebActivity and returns false; otherwise it
     * returns true. TNC_READ is saved as soon as the page is started, not when the page is closed.
     */
    private boolean checkTNC() {
        if (MemoryUtils.getBooleanData("TNC_READ") == false) {
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra("url", "https://info.classifieds.example/mobile/privacy/index.html");
            intent.putExtra("title", getString(R.string.TermsAndConditions));
            intent.putExtra("finishButton", true);

            startActivity(intent);
            MemoryUtils.saveData("TNC_READ", true);
            return false;
        } else
            return true;
    }

    /**
     * Fades splashView to full opacity over 300 ms, starting at once; the null listener clears any
     * listener left on the view's animator.
     */
    private void setSplashAnimation() {
        View splashView = findViewById(R.id.splashView);
        splashView.animate().alpha(1.0f)
                .setStartDelay(0)
                .setDuration(300)
                .setListener(null);
    }


    private void loadData() {
        // Resets the flags first, so results from an earlier failed round don't count toward this
        // one.
        dataInit();

        //Category Loading
        EBayCategoryManager.getInstance().getCategories(new CategoryResponseHandler<ArrayList<EBayCategory>>() {
            @Override
            public void onSuccess(ArrayList<EBayCategory> ebayCategories) {
                catLoaded = true;
                finishLoading();
            }

            @Override
            public void onFailure(EBayResponseException exception) {
                failHandling(exception);
            }
        }, requestManager, RequestTag.CATEGORY.toString());

        //Location Loading
        EBayLocationManager.getInstance().getLocations(new LocationResponseHandler<ArrayList<EBayLocation>>() {
            @Override
            public void onSuccess(ArrayList<EBayLocation> locations) {
                locationLoaded = true;
                finishLoading();
            }

            @Override
            public void onFailure(EBayResponseException exception) {
                failHandling(exception);
            }
        }, requestManager, RequestTag.LOCATION.toString());

        // Canned search makes no request, so it is marked done at once and never holds the splash
        // open.
        cannedSearchLoaded = true;
        finishLoading();

        //PromotionAndVersion Loading
        EBayPromotionAndVersionManager.getInstance().getPromotionAndVersion(new PromotionAndVersionInterface<EBayPromotionAndVersion>() {
            @Override
            public void onSuccess(EBayPromotionAndVersion ebayPromotionAndVersion) {
                // checkUpdate is given the activity, so it runs on the UI thread. If it returns
                // false the flag is set at once. If it returns true, the flag waits until its
                // handler reports false. A true report or a failure there leaves the splash open.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!EBayPromotionAndVersionManager.getInstance().checkUpdate(EBaySplashActivity.this, new ObjectResponseHandler<Boolean>() {
                            @Override
                            public void onSuccess(Boolean aBoolean) {
                                if (!aBoolean) {
                                    promotionLoaded = true;
                                    finishLoading();
                                }                            }

                            @Override
                            public void onFailure(EBayResponseException exception) {
                            }
                        })) {
                            promotionLoaded = true;
                            finishLoading();
                        }
                    }
                });
            }

            @Override
            public void onFailure(EBayResponseException exception) {
                failHandling(exception);
            }
        }, requestManager, RequestTag.PROMOTIONANDVERSION.toString());

        Log.d("GCM ");
        //Google Play Service & Registration
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
                Log.d("GCM sent token: " + sentToken);
                drfLoaded = true;
                finishLoading();
            }
        };

        registerReceiver();

        // When Play Services is unavailable no registration service starts and drfLoaded stays
        // false. On a device that can't be supported, checkPlayServices also finishes the
        // activity.
        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent gcmIntent = new Intent(this, GCMRegistrationIntentService.class);
            startService(gcmIntent);
        }
    }

    private void dataInit() {
        catLoaded = false;
        locationLoaded = false;
        promotionLoaded = false;
        applicationLaunched = false;
        errorHandling = false;
        cannedSearchLoaded = false;
        drfLoaded = false;
        // Each round gets a fresh manager, so removeAllRequest in failHandling acts only on the
        // manager from its round.
        requestManager = new EBayAPIRequestManager(this);
    }

    private void finishLoading() {
        // Callbacks may arrive on other threads; posting to the UI thread makes the flag check and
        // navigation run on one thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Navigation happens once, when all five flags are set. Each loader sets its own
                // flag and calls finishLoading, so the loaders may finish in any order, and the
                // check may pass more than once. Any flag still false keeps the splash screen open.
                if (catLoaded && locationLoaded && promotionLoaded && cannedSearchLoaded && drfLoaded && !applicationLaunched) {
                    // A shared image goes to the post-ad screen through the login check.
                    // Otherwise, when the deep link manager's check returns false, the home page
                    // opens.
                    if (redirectToPostAdIntent != null) {
                        startActivityWithLoginCheck(redirectToPostAdIntent);
                    } else if (!EBayDeeplinkManager.getInstance().check(EBaySplashActivity.this)) {
                        goToPage(Page.HOME);
                    }
                    applicationLaunched = true;
                    // Closes the splash so that Back from the next screen does not return to it.
                    finish();
                }
            }
        });
    }

    /**
     * After 500 ms, if there is no connection, a dialog offers Settings, which comes back through
     * onActivityResult to retry, or Retry, which calls retry again. Once connected, it runs a new
     * load round.
     */
    private void retry() {
        // Wait half a second before retrying.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRetry = true;

                if (!FunctionUtils.isInternetConnected()) {
                    UIUtils.showDialog("", getString(R.string.errorCode01Title),
                            getString(R.string.GoToSetting), getString(R.string.Retry), new DialogResponseHandler() {
                                @Override
                                public void onPositiveAction(Object params) {
                                    Intent goToIntent = new Intent(Settings.ACTION_SETTINGS);
                                    startActivityForResult(goToIntent, GO_TO_SETTING);

                                }

                                @Override
                                public void onNegativeAction(Object params) {
                                    retry();

                                }
                            }, EBaySplashActivity.this);
                } else {
                    loadData();
                }
            }
        }, 500);
    }

    /**
     * Only the first failure in a round acts. If handleErrorExceptionWithDialog returns true, its
     * dialog's retry button reruns loadData and its exit button closes the splash. If it returns
     * false, pending requests are cancelled and the connectivity retry path runs instead.
     */
    private void failHandling(final EBayResponseException exception) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!errorHandling) {
                    errorHandling = true;

                    if (!EBayResponseManager.getInstance().handleErrorExceptionWithDialog(exception, EBaySplashActivity.this, getString(R.string.retry), getString(R.string.exit), new DialogResponseHandler() {
                        @Override
                        public void onPositiveAction(final Object params) {
                            loadData();
                        }

                        @Override
                        public void onNegativeAction(final Object params) {
                            EBaySplashActivity.this.finish();
                        }
                    })) {

                        requestManager.removeAllRequest();

                        retry();
                    }
                }
            }
        });
    }

    private void goToPage(Page page) {
        // Starts the home page, then on the first run the terms page above it, with a fade
        // transition; applicationLaunched stops a second launch in the same round.
        if (page.equals(Page.HOME)) {
            if (!applicationLaunched) {
                applicationLaunched = true;
                Intent intent = new Intent(this, HomePageActivity.class);
                startActivity(intent);
                checkTNC();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again after onPause; in the first resume after onCreate the flag is already
        // set by loadData, so no duplicate is added.
        registerReceiver();
    }

    @Override
    protected void onPause() {
        // This unregisters every time the activity pauses. onResume registers again, but a
        // broadcast sent while paused is missed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        isReceiverRegistered=false;
        super.onPause();
    }

    /**
     * Listens only for local broadcasts with action "registrationComplete", the one that sets
     * drfLoaded.
     */
    private void registerReceiver() {
        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter("registrationComplete"));
            isReceiverRegistered = true;
        }

    }

    /**
     * Returns true only when Play Services reports SUCCESS. A fixable error shows the Play
     * Services dialog and returns false. Any other error finishes the activity and also returns
     * false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Log.i("Gogole Play", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

}

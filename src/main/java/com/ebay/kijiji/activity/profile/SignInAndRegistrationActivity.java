/*
 * Runs a sign-in and registration flow inside one container view, swapping fragments for the
 * chooser, sign-in, register and forgot-password screens and passing an optional redirect intent
 * to each. Facebook login is a chain of callbacks: signInWithFaceBook registers a callback and
 * asks for permissions, the result returns through onActivityResult into callbackManager, and the
 * token drives a Graph request whose email and name go to the profile manager's login. After a
 * successful login the name is set and the Facebook picture may be downloaded and uploaded before
 * finishLoginAction closes the screen, posts a login event and launches the redirect. The fields
 * fbID, fbName, fbProfilePic, accessTokenString and pd carry state between these asynchronous
 * steps.
 */
package com.ebay.kijiji.activity.profile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;
import android.widget.Toast;

import com.ebay.kijiji.Log;
import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.analytics.GACustomDimension;
import com.ebay.kijiji.event.BusLoginEvent;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.category.handler.CategoryResponseHandler;
import com.ebay.kijiji.manager.handler.ObjectResponseHandler;
import com.ebay.kijiji.manager.job.BusManager;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.model.profile.EBayProfile;
import com.ebay.kijiji.network.error.EBayAPIResponseError;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.utils.FileUtils;
import com.ebay.kijiji.utils.MemoryUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInAndRegistrationActivity extends EBayActivity {
    /**
     * This key is used to read the incoming extra and to pass that intent to each child fragment
     * as an argument.
     */
    private static final String REDIRECT_TO = "redirect_to";
    private SignInAndRegistrationFragment signInAndRegistrationFragment;
    private TextView facebookLogin;
    private CallbackManager callbackManager;
    private EBayAPIRequestManager requestManager;
    private Intent redirectIntent;
    private int retryLogin;
    private String accessTokenString;
    /**
     * Analytics dimension set labelled "Login". signInWithFaceBook adds the login method to it, so
     * events sent after that call carry it.
     */
    GACustomDimension cd;
    /**
     * Shared progress dialog. It is created in getDataFromgrapeAPIFacebook and dismissed on each
     * failure path and in finishLoginAction.
     */
    private ProgressDialog pd;

    /**
     * fbID holds the email address from the Graph response, not a Facebook id. fbProfilePic stays
     * null unless the response has picture.data.url.
     */
    private String fbID, fbName, fbProfilePic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin_registration);
        GA.trackScreenView("Login",this);
        cd = new GACustomDimension("Login");
        // init runs after setContentView because the fragment it adds goes into
        // R.id.sign_in_content, which must already exist in the layout.
        init();
    }

    @Override
    public void onStop() {
       // A LoginCancel event is sent each time the activity stops.
       GA.trackEvent("Login","LoginCancel",cd,this);
        super.onStop();
    }

    private void init() {
        requestManager = new EBayAPIRequestManager(this);
        callbackManager = CallbackManager.Factory.create();
        retryLogin = 0;

        if(getIntent() != null) {
            // If the extra is absent, redirectIntent is null and finishLoginAction just closes the
            // activity.
            redirectIntent = getIntent().getParcelableExtra(REDIRECT_TO);
        }

        signInAndRegistrationFragment = new SignInAndRegistrationFragment();
        // The chooser fragment is added without a back stack entry, so it is the screen
        // popFragment and Back return to.
        getSupportFragmentManager().beginTransaction().add(R.id.sign_in_content, signInAndRegistrationFragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook's login result arrives as this activity's result. Without this hand-off the
        // callback registered in signInWithFaceBook never fires.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each switch method replaces the container's fragment and adds the change to the back stack,
     * so Back returns to the previous screen. The redirect intent travels in the new fragment's
     * arguments.
     */
    public void switchRegistrationPage() {
        RegisterFragment registerFragment = new RegisterFragment();
        Bundle args = new Bundle();
        args.putParcelable(REDIRECT_TO, redirectIntent);
        registerFragment.setArguments(args);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The four animations are enter, exit, pop-enter and pop-exit.
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_left,
                R.anim.slide_out_left);
        fragmentTransaction.replace(R.id.sign_in_content, registerFragment).addToBackStack(null).commit();
    }

    public void switchSignInPage() {
        SignInFragment signInFragment = new SignInFragment();
        Bundle args = new Bundle();
        args.putParcelable(REDIRECT_TO, redirectIntent);
        signInFragment.setArguments(args);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_left,
                R.anim.slide_out_left);
        fragmentTransaction.replace(R.id.sign_in_content, signInFragment).addToBackStack(null).commit();
    }

    public void switchForgotPasswordFragment(String email) {
        ForgotPwFragment forgotPwFragment = new ForgotPwFragment();
        Bundle args = new Bundle();
        args.putParcelable(REDIRECT_TO, redirectIntent);
        // The email is passed under "FORGOT_PW_EMAIL" so the forgot-password screen can use it.
        args.putString("FORGOT_PW_EMAIL", email);
        forgotPwFragment.setArguments(args);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_left,
                R.anim.slide_out_left);
        fragmentTransaction.replace(R.id.sign_in_content, forgotPwFragment).addToBackStack(null).commit();
    }

    public void popFragment() {
        if (getSupportFragmentManager() != null) {
            // popBackStack is asynchronous and undoes the most recent replace.
            getSupportFragmentManager().popBackStack();
        }
    }

    public void signInWithFaceBook() {
        Log.i("signInWithFaceBook", "signInWithFaceBook");
        cd.addCustomDimension(GACustomDimension.LOGIN_METHOD,"Facebook");
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Only a non-null token continues to the Graph request. The raw token
                        // string is kept because the backend login needs it later.
                        if (loginResult.getAccessToken() != null) {
                            accessTokenString = loginResult.getAccessToken().getToken();
                            Log.i("signInWithFaceBook", "signInWithFaceBook token received");
                            getDataFromgrapeAPIFacebook(loginResult.getAccessToken());
                        } else {
                            Toast.makeText(SignInAndRegistrationActivity.this, getString(R.string.FbGetAccessTokenFailed), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException e) {
                        Log.i("signInWithFaceBook", "signInWithFaceBook error: " + e.toString());
                        e.printStackTrace();
                    }
                });

        // Email permission is requested because the Graph callback aborts when the response has no
        // email.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    private void getDataFromgrapeAPIFacebook(AccessToken accessToken) {
        // The dialog is created only when pd is null, and the existing instance is kept on later
        // calls.
        if (pd == null) {
            pd = ProgressDialog.show(this, null, getString(R.string.Loading));
        }

        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            // Without an email the login stops here, since the email is the
                            // identifier sent to the backend login.
                            if (object != null && object.has("email")) {
                                fbID = object.getString("email");
                                // The picture is optional; when any part of picture.data.url is
                                // missing, fbProfilePic keeps its earlier value.
                                if(object.has("picture") && object.getJSONObject("picture").has("data") & object.getJSONObject("picture").getJSONObject("data").has("url")){
                                    fbProfilePic = object.getJSONObject("picture").getJSONObject("data").getString("url");
                                }
                                // getString throws JSONException if "name" is missing, which lands
                                // in the catch and shows the same message as a missing email.
                                fbName = object.getString("name");
                                registerAccountFromFb(fbID, accessTokenString, fbName);
                            } else {
                                if (pd != null && pd.isShowing()) {
                                    pd.dismiss();
                                }

                                Toast.makeText(SignInAndRegistrationActivity.this, getString(R.string.FbGetIDFailed), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException jsone) {
                            if (pd != null && pd.isShowing()) {
                                pd.dismiss();
                            }
                            Toast.makeText(SignInAndRegistrationActivity.this, getString(R.string.FbGetIDFailed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // picture.type(large) asks Graph for the large picture, so data.url points to that size.
        parameters.putString("fields", "id,name,link,email,picture.type(large)");
        request.setParameters(parameters);
        // The request runs in the background; pd stays visible until a later step dismisses it.
        request.executeAsync();
    }

    private void registerAccountFromFb(final String fbId, final String accessToken, final String fbName) {
        // The login sends the email as the id, the Facebook token as the credential and
        // LoginType.Facebook. Both callbacks use runOnUiThread because they touch dialogs, toasts
        // and activities.
        EBayProfileManager.getInstance().login(new ObjectResponseHandler<EBayProfile>() {

                    @Override
                    public void onSuccess(EBayProfile object) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(fbName != null){
                                    EBayProfileManager.getInstance().setProfileName(fbName);
                                }
                                // The picture is uploaded only when Facebook gave one, a logged
                                // profile exists and it has no cover image. For example, a profile
                                // that already has a cover image skips the upload and finishes at
                                // once.
                                if(fbProfilePic != null && EBayProfileManager.getInstance().getLoggedProfile() != null && EBayProfileManager.getInstance().getLoggedProfile().getCoverImage() == null){
                                    updateNameAndProfilePic(fbProfilePic);
                                } else {
                                    finishLoginAction();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(final EBayResponseException ebayResponse) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(pd != null && pd.isShowing()) {
                                    pd.dismiss();
                                }

                                // When the error list is null, the dialog is dismissed but no
                                // toast or analytics event follows.
                                if (ebayResponse.getResponseErrorList() != null) {

                                    String toastMessage= getString(R.string.LoginError);
                                    if (ebayResponse.getResponseErrorList().size() > 0) {
                                        EBayAPIResponseError errorResponse = ebayResponse.getResponseErrorList().get(0);
                                        // Only the first error is inspected: a connection timeout
                                        // gets its own message, and any other error shows the
                                        // generic LoginError text.
                                        if (errorResponse.getErrorCode() == EBayAPIResponseError.Type.ConnectionTimeout) {
                                            toastMessage= getString(R.string.errorCode04Title);
                                        }
                                    }
                                    Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
                                    GA.trackEvent("Login", "LoginFail", ebayResponse.getLocalizedMessage(), cd, SignInAndRegistrationActivity.this);
                                }
                            }
                        });
                    }
                },
                fbId,
                accessToken,
                requestManager,
                RequestTag.LOGIN.toString(), EBayProfileManager.LoginType.Facebook);
        // LoginAttempt is sent right after the login call is issued, before any result arrives.
        GA.trackEvent("Login","LoginAttempt",cd,this);
    }

    /**
     * RequestTag.LOGIN's string form is the tag given to the login request.
     */
    private enum RequestTag {LOGIN}

    /**
     * Ends every successful path: the initial login with no picture to upload, and each outcome of
     * the picture download and upload.
     */
    private void finishLoginAction() {
        if(pd != null && pd.isShowing()) {
            pd.dismiss();
        }

        // finish runs before the redirect starts. Clearing redirectIntent afterwards stops a
        // repeated call from launching it twice.
        finish();
        // BusLoginEvent(true) tells bus subscribers that login succeeded.
        BusManager.getInstance().post(new BusLoginEvent(true));
        GA.trackEvent("Login","LoginSuccess",cd,this);
        if (redirectIntent != null) {
            startActivity(redirectIntent);
            redirectIntent = null;
        }
    }

    /**
     * Starts two independent asynchronous tasks. The picture load and upload end in
     * finishLoginAction on success and on every failure. The profile update runs alongside it, and
     * its result does not affect completion.
     */
    private void updateNameAndProfilePic(final String pic) {
        FileUtils.loadBitmap(pic, new FileUtils.LoadBitMapListener() {
            @Override
            public void successLoad(Bitmap bmp) {
                // The downloaded bitmap is written to a file because the upload takes a file path.
                File outputFile = FileUtils.saveFile(bmp, "gumtree");
                EBayProfileManager.getInstance().uploadProfilePic(EBayProfileManager.ProfilePicType.PROFILE_PIC, outputFile.getAbsolutePath(), new CategoryResponseHandler<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject imgUrl) {
                        // Overwrites the "TEMP_PROFILE_PIC" entry with an empty string.
                        MemoryUtils.saveData("TEMP_PROFILE_PIC", "");
                        // The stored picture URL is built from the logged profile's id rather than
                        // from the upload response.
                        String imageUrl =  "https://profile.classifieds.example/api/users/" + EBayProfileManager.getInstance().getLoggedProfile().getId() + "/files/profilePic/small";
                        EBayProfileManager.getInstance().setProfilePic(imageUrl);
                        // Invalidating the URL makes Picasso fetch the new image instead of a
                        // cached one stored under the same address.
                        Picasso.with(SignInAndRegistrationActivity.this).invalidate(imageUrl);
                        finishLoginAction();
                    }

                    @Override
                    public void onFailure(EBayResponseException e) {
                        finishLoginAction();
                    }
                });
            }

            @Override
            public void failLoad() {
                finishLoginAction();
            }
        });
        // This sends the logged profile, whose name setProfileName has just set to the Facebook
        // name.
        updateNameAsync(EBayProfileManager.getInstance().getLoggedProfile());
    }

    private void updateNameAsync(final EBayProfile ebayProfile) {
        // Both callbacks are empty, so the update's outcome is ignored.
        EBayProfileManager.getInstance().updateProfile(ebayProfile, new ObjectResponseHandler<EBayProfile>() {
            @Override
            public void onSuccess(EBayProfile object) {
            }

            @Override
            public void onFailure(EBayResponseException ebayResponse) {

            }
        });
    }
}

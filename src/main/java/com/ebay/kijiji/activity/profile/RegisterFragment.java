/*
 * Collects a name, email, password and confirmation and validates them locally. It then runs a
 * three-step chain: register with the email and password, log in with the same credentials, and
 * update the profile with the nickname. isRegistering blocks a second submit while the chain runs
 * and is cleared on registration failure or in finishAction. Network callbacks move to the UI
 * thread through the activity and return early if the fragment has detached. finishAction ends the
 * host activity, marks a redirect to PostAdActivity or ProfileActivity or else sets
 * REGISTER_SUCCESS, posts a BusLoginEvent, and starts any redirect intent.
 */
package com.ebay.kijiji.activity.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.activity.postad.PostAdActivity;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.event.BusLoginEvent;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.handler.ObjectResponseHandler;
import com.ebay.kijiji.manager.job.BusManager;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.model.profile.EBayProfile;
import com.ebay.kijiji.network.error.EBayAPIResponseError;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.view.LoadingButton;

public class RegisterFragment extends Fragment {
    /**
     * Argument key for an optional Intent that is started once registration finishes.
     */
    public static final String REDIRECT_TO = "redirect_to";
    private EditText nameText;
    private EditText emailText;
    private EditText passwordText;
    private EditText confirmPasswordText;
    private LoadingButton registrationBtn;
    private Intent redirectIntent;
    private EBayAPIRequestManager requestManager;
    /**
     * Set when register starts; cleared on registration failure or in finishAction.
     */
    private boolean isRegistering;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_registration, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init runs here because it needs both getView() and getActivity(), which are available by
        // this point.
        init();
    }

    @Override
    public void onStop() {
        // Logged on every stop, whether or not registration completed.
        GA.trackEvent("Register", "UserRegistrationCancel", getActivity());
        super.onStop();
    }

    private void init() {
        requestManager = new EBayAPIRequestManager(getActivity());
        if (getArguments() != null) {
            // Stays null when there are no arguments or the key is missing; finishAction then sets
            // REGISTER_SUCCESS instead of redirecting.
            redirectIntent = getArguments().getParcelable(REDIRECT_TO);
        }
        GA.trackScreenView("Register", getActivity());
        initBackBtn();
        initView();

    }

    /**
     * Uses the window token of whichever field has focus, checked in form order; nothing happens
     * if none is focused.
     */
    private void hideSoftwareKeyboard()

    {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (nameText != null && nameText.isFocused())
            imm.hideSoftInputFromWindow(nameText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        else if (emailText != null && emailText.isFocused())
            imm.hideSoftInputFromWindow(emailText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        else if (passwordText != null && passwordText.isFocused())
            imm.hideSoftInputFromWindow(passwordText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        else if (confirmPasswordText != null && confirmPasswordText.isFocused())
            imm.hideSoftInputFromWindow(confirmPasswordText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void initView() {
        nameText = (EditText) getView().findViewById(R.id.registration_name);
        emailText = (EditText) getView().findViewById(R.id.registration_email_address);
        passwordText = (EditText) getView().findViewById(R.id.registration_email_password);
        confirmPasswordText = (EditText) getView().findViewById(R.id.registration_email_confirm_password);
        InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focuses the name field and asks for the keyboard so typing can start right away.
        nameText.requestFocus();
        if (imgr != null) {
            imgr.showSoftInput(nameText, InputMethodManager.SHOW_IMPLICIT);
        }

        registrationBtn = (LoadingButton) getView().findViewById(R.id.registration_btn);
        registrationBtn.setTitle(getString(R.string.Register));

        registrationBtn.setBackgroundColor(getActivity().getResources().getColor(R.color.green_color));
        registrationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null Editable is treated as an empty string, so the equality checks below
                // never see null.
                String name = nameText.getText() == null ? "" : nameText.getText().toString();
                final String email = emailText.getText() == null ? "" : emailText.getText().toString();
                final String password = passwordText.getText() == null ? "" : passwordText.getText().toString();
                String confirmPassword = confirmPasswordText.getText() == null ? "" : confirmPasswordText.getText().toString();

                // Checks stop at the first failure, so each tap shows one error. A password must
                // be 6 to 25 characters inclusive: 5 characters fails, and 25 passes. An email
                // containing "+" is rejected even if it matches the pattern.
                if (name.equals(""))
                    nameText.setError(getString(R.string.LoginUserNameError));
                else if (email.equals(""))
                    emailText.setError(getString(R.string.LoginErrorInputName));
                else if ((!Patterns.EMAIL_ADDRESS.matcher(email).matches()) || email.contains("+"))
                    emailText.setError(getString(R.string.LoginErrorInputValidEmail));
                else if (password.equals(""))
                    passwordText.setError(getString(R.string.LoginErrorInputPassword));
                else if (password.length() < 6 || password.length() > 25)
                    passwordText.setError(getString(R.string.RegisterErrorPwLenght));
                else if (confirmPassword.equals(""))
                    confirmPasswordText.setError(getString(R.string.LoginErrorInputConfirmPassword));
                else if (!password.equals(confirmPassword))
                    confirmPasswordText.setError(getString(R.string.PwNotMatch));
                else {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Uses the password field's token whatever field is focused, which works
                    // because any token from this window hides the keyboard.
                    imm.hideSoftInputFromWindow(passwordText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    register(email, password, name);

                }

            }
        });

    }

    private void register(final String email, final String password, final String name) {
        // Ignores repeated taps while a request chain is already running.
        if (isRegistering)
            return;
        isRegistering = true;
        registrationBtn.showProgress();
        GA.trackEvent("Register", "UserRegistrationAttempt", getActivity());
        // Only the email and password go to registration; the name is carried through to
        // loginAfterRegistered and applied with updateProfile.
        EBayProfileManager.getInstance().register(new ObjectResponseHandler<EBayProfile>() {
            @Override
            public void onSuccess(EBayProfile eBayProfile) {
                final Activity activity = getActivity();
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GA.trackEvent("Register", "UserRegistrationSuccess", activity);
                        loginAfterRegistered(email, password, name);
                    }
                });
            }

            @Override
            public void onFailure(final EBayResponseException e) {
                final Activity activity = getActivity();
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isRegistering = false;
                        registrationBtn.hideProgress();
                        // Checked again on the UI thread because the fragment can detach between
                        // posting and running.
                        if (getActivity() == null)
                            return;
                        // Only the first error is examined. A connection timeout maps to a fixed
                        // string; otherwise the server message is shown, and if it contains the
                        // duplicate-registration text the email field is also flagged.
                        if (e.getResponseErrorList() != null) {
                            String error = "";
                            if (e.getResponseErrorList().size() > 0 && e.getResponseErrorList().get(0).getErrorCode() == EBayAPIResponseError.Type.ConnectionTimeout)
                                error = getString(R.string.errorCode04Title);
                            else if (e.getResponseErrorList().size() > 0 && e.getResponseErrorList().get(0).getErrorMessage() != null) {
                                error = e.getResponseErrorList().get(0).getErrorMessage();
                                if (error.contains(getActivity().getString(R.string.ErrorDuplicateReg)))
                                    emailText.setError(getActivity().getString(R.string.ErrorDuplicateReg));
                            }
                            Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                            GA.trackEvent("Register", "UserRegistrationFail", e.getLocalizedMessage(), getActivity());
                        }
                    }
                });
            }
        }, email, password, requestManager, RequestTag.REGISTER.toString());
    }

    /**
     * A login failure still goes to finishAction, so the account creation counts as complete even
     * if the login step fails.
     */
    private void loginAfterRegistered(final String email, final String password, final String name) {

        EBayProfileManager.getInstance().login(new ObjectResponseHandler<EBayProfile>() {
            @Override
            public void onSuccess(final EBayProfile eBayProfile) {
                // The nickname is set on the returned profile before updateProfile sends it.
                eBayProfile.setNickname(name);
                editProfileAfterLogin(eBayProfile);
            }

            @Override
            public void onFailure(EBayResponseException e) {
                finishAction();
            }

        }, email, password, requestManager, RequestTag.LOGIN.toString());
    }

    /**
     * Both outcomes call finishAction, because the account already exists at this point.
     */
    private void editProfileAfterLogin(EBayProfile profile) {
        EBayProfileManager.getInstance().updateProfile(profile, new ObjectResponseHandler<EBayProfile>() {
            @Override
            public void onSuccess(EBayProfile eBayProfile) {
                finishAction();
            }

            @Override
            public void onFailure(EBayResponseException e) {
                //if edit failed we don't show any error message as profile is already register.
                finishAction();
            }
        });
    }

    /**
     * Posts to the UI thread because login and update callbacks may arrive off it.
     */
    private void finishAction() {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (getActivity() != null) {
                        // A redirect whose component is PostAdActivity or ProfileActivity gets
                        // POST_AD_AC_CREATED. With no redirect, or a redirect to any other class,
                        // the host gets REGISTER_SUCCESS as its result instead.
                        if (redirectIntent != null && (redirectIntent == null || redirectIntent.getComponent().getClassName().equals(PostAdActivity.class.getName()) || redirectIntent.getComponent().getClassName().equals(ProfileActivity.class.getName()))) {
                            if (redirectIntent != null && (redirectIntent.getComponent().getClassName().equals(PostAdActivity.class.getName()) || redirectIntent.getComponent().getClassName().equals(ProfileActivity.class.getName())))
                                redirectIntent.putExtra(ProfileActivity.POST_AD_AC_CREATED, true);
                        } else
                            getActivity().setResult(EBayActivity.REGISTER_SUCCESS);
                        getActivity().finish();
                    }
                    // Posted even when the activity is gone, so subscribers learn of the login
                    // either way.
                    BusManager.getInstance().post(new BusLoginEvent(true));
                    isRegistering = false;
                    registrationBtn.hideProgress();
                    if (redirectIntent != null) {
                        startActivity(redirectIntent);
                        // Cleared so that a repeated finishAction does not start the redirect a
                        // second time.
                        redirectIntent = null;
                    }
                }
            });
    }

    private void initBackBtn() {
        // The cast requires the host to be a SignInAndRegistrationActivity; popFragment returns to
        // the previous screen.
        getView().findViewById(R.id.reg_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftwareKeyboard();
                if (getActivity() != null)
                    ((SignInAndRegistrationActivity) getActivity()).popFragment();
            }
        });
    }

    /**
     * Their names are passed as request tags for the register and login calls made through
     * requestManager.
     */
    private enum RequestTag {
        REGISTER, LOGIN;
    }

}

package com.ebay.kijiji.activity.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.handler.ObjectResponseHandler;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.model.profile.EBayProfile;
import com.ebay.kijiji.network.error.EBayAPIResponseError;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.view.LoadingButton;

/**
 * Forgot-password page of SignInAndRegistrationActivity, opened with the sign-in page's email
 * under "FORGOT_PW_EMAIL". It sends the reset request for the email; on success the sign-in
 * activity finishes with FORGOT_PW_SUCCESS, so the screen that opened it shows the check-email
 * dialog.
 */
public class ForgotPwFragment extends Fragment {

    private EditText emailText;
    private LoadingButton sendBtn;
    private EBayAPIRequestManager requestManager;
    private boolean isSending;

    private enum RequestTag {
        FORGOTPASSWORD
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_forgot_pw, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        requestManager = new EBayAPIRequestManager(getActivity());
        GA.trackScreenView(GA.ForgotPassword, getActivity());

        emailText = (EditText) getView().findViewById(R.id.forgot_pw_email_address);
        if (getArguments() != null) {
            emailText.setText(getArguments().getString("FORGOT_PW_EMAIL"));
        }

        getView().findViewById(R.id.forgot_pw_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SignInAndRegistrationActivity) getActivity()).popFragment();
            }
        });

        sendBtn = (LoadingButton) getView().findViewById(R.id.forgot_pw_btn);
        sendBtn.setTitle(getString(R.string.ForgotPwSend));
        sendBtn.setBackgroundColor(getResources().getColor(R.color.green_color));
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailText.getText() == null ? "" : emailText.getText().toString();
                if (email.equals("")) {
                    emailText.setError(getString(R.string.LoginErrorInputName));
                } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    emailText.setError(getString(R.string.LoginErrorInputValidEmail));
                } else {
                    sendRequest(email);
                }
            }
        });
    }

    private void sendRequest(String email) {
        if (isSending) {
            return;
        }
        isSending = true;
        sendBtn.showProgress();
        EBayProfileManager.getInstance().forgotPassword(new ObjectResponseHandler<EBayProfile>() {
            @Override
            public void onSuccess(EBayProfile profile) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isSending = false;
                            if (getActivity() != null) {
                                getActivity().setResult(EBayActivity.FORGOT_PW_SUCCESS);
                                getActivity().finish();
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(final EBayResponseException e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isSending = false;
                            sendBtn.hideProgress();
                            if (getActivity() != null && e.getResponseErrorList() != null && e.getResponseErrorList().size() > 0) {
                                EBayAPIResponseError error = e.getResponseErrorList().get(0);
                                String message = error.getErrorCode() == EBayAPIResponseError.Type.ConnectionTimeout
                                        ? getString(R.string.errorCode04Title) : error.getErrorMessage();
                                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }, email, requestManager, RequestTag.FORGOTPASSWORD.toString());
    }
}

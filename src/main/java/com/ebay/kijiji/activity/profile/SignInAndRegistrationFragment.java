/*
 * Shows the entry screen with Facebook login, sign-in, registration and a terms link, and hands
 * each button to the hosting SignInAndRegistrationActivity. The views are looked up in
 * onActivityCreated, after onCreateView has inflated the layout.
 */
package com.ebay.kijiji.activity.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.WebActivity;

/**
 * A simple {@link Fragment} subclass.
 */
public class SignInAndRegistrationFragment extends Fragment {
    private TextView facebookLogin, signIn, registration, tnc;

    public SignInAndRegistrationFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signin_registration, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    private void init() {
        // getView() is non-null here because onCreateView returned the inflated layout.
        facebookLogin = (TextView) getView().findViewById(R.id.facebookLogin);
        facebookLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInWithFaceBook();
            }
        });
        signIn = (TextView) getView().findViewById(R.id.sign_in_btn);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchSignInPage();
            }
        });
        registration = (TextView) getView().findViewById(R.id.reg_btn);
        registration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchRegisterPage();
            }
        });

        tnc = (TextView) getView().findViewById(R.id.tnc);
        // The terms text is HTML: the second string is shown in bold and followed by a period.
        tnc.setText(Html.fromHtml(getString(R.string.SignInText2) + " <b>" + getString(R.string.SignInText3) + "</b>."));
        tnc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens WebActivity with a url, a title and a finishButton flag as extras.
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("url", "https://info.classifieds.example/mobile/privacy/index.html");
                intent.putExtra("title", getActivity().getString(R.string.TermsAndConditions));
                intent.putExtra("finishButton",true);
                startActivity(intent);
            }
        });

    }

    private void signInWithFaceBook() {
        // The type check makes the Facebook button do nothing in another host. switchSignInPage
        // and switchRegisterPage cast without a check, so they require this activity as host.
        if(getActivity() instanceof SignInAndRegistrationActivity) {
            ((SignInAndRegistrationActivity)getActivity()).signInWithFaceBook();
        }
    }

    private void switchSignInPage() {
        ((SignInAndRegistrationActivity)getActivity()).switchSignInPage();
    }

    private void switchRegisterPage() {
        ((SignInAndRegistrationActivity)getActivity()).switchRegistrationPage();
    }
}

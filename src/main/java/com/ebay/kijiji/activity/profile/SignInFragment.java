/*
 * Shows a sign-in form and sends the typed email and password to EBayProfileManager for login.
 * init() runs once the host activity exists: it reads an optional redirect Intent from the
 * arguments, prefills the email and wires the back, login and forgot-password controls. A tap on
 * login checks the input, then calls login(), which sends one request at a time and handles the
 * result on the UI thread. On success the host activity is finished, a login event goes on the bus
 * and the pending redirect, if any, is started. Each step is also tracked in analytics under a
 * shared custom dimension.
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
import android.widget.TextView;
import android.widget.Toast;

import com.ebay.kijiji.R;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.analytics.GACustomDimension;
import com.ebay.kijiji.event.BusLoginEvent;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.handler.ObjectResponseHandler;
import com.ebay.kijiji.manager.job.BusManager;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.model.profile.EBayProfile;
import com.ebay.kijiji.network.error.EBayAPIResponseError;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.utils.MemoryUtils;
import com.ebay.kijiji.view.LoadingButton;

public class SignInFragment extends Fragment {

	/**
	 * Intent read from the REDIRECT_TO argument; it is started after a successful login and then
	 * set to null, so it fires only once.
	 */
	private Intent redirectIntent;
	private EditText emailText;
	private EditText passwordText;
	private TextView forgetPasswordTV;	
	private LoadingButton loginBtn;
	private EBayAPIRequestManager requestManager;
	
	/**
	 * True from the moment a request is sent until its success or failure callback runs; login()
	 * returns early while it is set, so repeated taps send only one request.
	 */
	private boolean isLoggingIn;
	
	/**
	 * Analytics dimension shared by every Login event this fragment tracks; init() builds it with
	 * an empty login-method value.
	 */
	GACustomDimension cd;
	
	public static final String REDIRECT_TO = "redirect_to";

	/**
	 * Its name is passed as the tag string of the login request.
	 */
	private enum RequestTag {
		LOGIN
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_signin, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// init() uses getView() and getActivity(), and both are available here because
		// onCreateView has already returned the inflated layout.
		init();
	}
	
    @Override public void onStop() {
		// Sent on each stop of the fragment, whatever happened on the screen before.
		GA.trackEvent("Login", "LoginCancel", cd, getActivity());
		super.onStop();
    }

	private void init() {		
		requestManager = new EBayAPIRequestManager(getActivity());
		
		cd = new GACustomDimension("Login");
        cd.addCustomDimension(GACustomDimension.LOGIN_METHOD, "");
		
		// Arguments are optional; without them redirectIntent stays null and a successful login
		// only finishes the activity.
		if (getArguments() != null)
			redirectIntent = (Intent) getArguments().getParcelable(REDIRECT_TO);
	
		initBackBtn();
		initView();
	}
	
	/**
     * hide software keyboard.
     */
    private void hideSoftwareKeyboard() {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);



        // The window token of the focused field is used to close the keyboard; if neither field
        // has focus, nothing is hidden.
        if (emailText != null && emailText.isFocused()) {

            imm.hideSoftInputFromWindow(emailText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        } else if (passwordText != null && passwordText.isFocused()) {

            imm.hideSoftInputFromWindow(passwordText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        }

    }

	private void initView() {
		this.emailText = (EditText)getView().findViewById(R.id.sign_in_email_address);
		this.passwordText = (EditText)getView().findViewById(R.id.sign_in_email_password);
		
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Prefills the email stored under the EMAIL key. When an email is present the password
		// field gets focus, so the user can type it straight away; otherwise the email field gets
		// focus.
		emailText.setText((MemoryUtils.getStringData("EMAIL")));
		if(!emailText.getText().toString().isEmpty()){
			passwordText.requestFocus();
			if (imm != null){
			    imm.showSoftInput(passwordText, InputMethodManager.SHOW_IMPLICIT);
			}
		}else{
			emailText.requestFocus();
			if(imm != null){
			   imm.showSoftInput(emailText, InputMethodManager.SHOW_IMPLICIT);
			}
		}
		
		loginBtn = (LoadingButton)getView().findViewById(R.id.sign_in_btn);
		loginBtn.setTitle(this.getString(R.string.Login));
		loginBtn.setTitleSize(16);
		loginBtn.setBackgroundColor(getActivity().getResources().getColor(R.color.green_color));
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A null Editable counts as empty text, so the checks below never see null.
				String username = SignInFragment.this.emailText.getText() == null?"":SignInFragment.this.emailText.getText().toString();
				String password = SignInFragment.this.passwordText.getText() == null?"":SignInFragment.this.passwordText.getText().toString(); 
			
				// The request is sent only when both fields are filled and the username matches
				// the platform email pattern.
				if(!username.equals("") && !password.equals("") && android.util.Patterns.EMAIL_ADDRESS.matcher(username).matches())	{
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(passwordText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					login(username, password);
				} else {
					// Only the first failed check shows an error, in this order: empty username,
					// username that is not an email, empty password. For example, "bob" with no
					// password shows only the email error.
					if (username.equals(""))
						SignInFragment.this.emailText.setError(SignInFragment.this.getString(R.string.LoginErrorInputName));
					else if (!Patterns.EMAIL_ADDRESS.matcher(username).matches())
						SignInFragment.this.emailText.setError(SignInFragment.this.getString(R.string.LoginErrorInputValidEmail));
					else if (password.equals(""))
						SignInFragment.this.passwordText.setError(SignInFragment.this.getString(R.string.LoginErrorInputPassword));
				}
			}
		});
		
		forgetPasswordTV = (TextView)getView().findViewById(R.id.forgetPasswordTV);
		forgetPasswordTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				forgetPasswordAction();
			}
		});
	}	
	
	private void forgetPasswordAction() {
		((SignInAndRegistrationActivity)getActivity()).switchForgotPasswordFragment(emailText.getText()==null?"":emailText.getText().toString());	
	}
	
	private void login(String username, String password) {
		// Guards against a second request while one is in flight; both callbacks clear the flag.
		if (isLoggingIn)
			return;
		
		isLoggingIn = true;
		loginBtn.showProgress();
		// Each callback does its view work through runOnUiThread. If the fragment is no longer
		// attached, it only clears isLoggingIn.
		EBayProfileManager.getInstance().login(new ObjectResponseHandler<EBayProfile>() {

			@Override
			public void onSuccess(EBayProfile profile) {
				
				Activity activity = getActivity();
				if (activity == null) {
					isLoggingIn = false;
					return;
				}
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// Finishes the host, posts a successful BusLoginEvent for listeners, then
						// starts the pending redirect, if there is one.
						if (getActivity() != null)
							getActivity().finish();
						
						BusManager.getInstance().post(new BusLoginEvent(true));
						isLoggingIn = false;
						
						loginBtn.hideProgress();
						if(redirectIntent!=null){
							startActivity(redirectIntent);
							redirectIntent = null;
						}
						
						GA.trackEvent("Login", "LoginSuccess", cd, getActivity());
					}
				});
				
			}

			@Override
			public void onFailure(final EBayResponseException e) {
				Activity activity = getActivity();
				if (activity == null) {
					isLoggingIn = false;
					return;
				}
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						isLoggingIn = false;
						loginBtn.hideProgress();
						// With a null error list, the progress is hidden and no toast is shown.
						// Otherwise a ConnectionTimeout in the first error picks the timeout
						// message, and any other error, or an empty list, picks the generic login
						// error.
						if (e.getResponseErrorList() != null) {
							String message = getString(e.getResponseErrorList().size() > 0 && e.getResponseErrorList().get(0).getErrorCode() == EBayAPIResponseError.Type.ConnectionTimeout? R.string.errorCode04Title : R.string.LoginError);
							Toast.makeText(getActivity(),message, Toast.LENGTH_SHORT).show();
							
							GA.trackEvent("Login", "LoginFail", e.getLocalizedMessage(), cd, getActivity());
						}
					}
				});
			}
		}, username, password, requestManager, RequestTag.LOGIN.toString());	
		
		// Logged only for a request that was actually sent; a repeated tap ignored by the guard
		// returns before reaching it.
		GA.trackEvent("Login", "LoginAttempt", cd, getActivity());
	}

	private void initBackBtn() {

		// The back button closes the keyboard first, then asks the host activity to pop this
		// fragment.
		getView().findViewById(R.id.sign_in_back_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hideSoftwareKeyboard();
						if (getActivity() != null) {
							((SignInAndRegistrationActivity)getActivity()).popFragment();
						}
					}
				});
	}
}

/*
 * Shows a follow toggle for one user profile and keeps it in step with the server. init hides the
 * button and builds a debounce handler. It then either fetches the signed-in user's followees to
 * pick the label, or shows the button at once. A tap by a signed-in user flips the label straight
 * away and schedules follow 500 ms later; follow reads isFollowing at that moment and adds or
 * deletes the followee. On success it updates the follower cache, posts a bus event and re-checks
 * status; on failure it restores the label. Signed-out taps open sign-in instead.
 */
package com.ebay.kijiji.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.event.BusUpdateFollowUserEvent;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.job.BusManager;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.manager.profile.handler.ProfileResponseHandler;
import com.ebay.kijiji.model.profile.EBayProfile;
import com.ebay.kijiji.model.profile.EBayUserProfileList;
import com.ebay.kijiji.network.error.EBayResponseException;

public class EBayFollowButton extends TextView{
	private EBayProfile userProfile;
	private EBayActivity activity;
	private EBayApplication application;
    /**
     * Desired follow state shown by the label; follow sends this value, so the label changes
     * before the request is made, not after it.
     */
    private boolean isFollowing =  true;
    /**
     * Debounce pair built by initHandler; the runnable captures the request manager passed to
     * init.
     */
    private Handler mHandler;
    private Runnable mRunnable;

    private String mTrackingView;
    private int mType;
    private String trackingCategory = "";

    /**
     * Text size in sp reused by setFollowing(boolean).
     */
    private int mTextSize;
    public EBayFollowButton(Context context) {
        super(context);
    }

    public EBayFollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EBayFollowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void init(EBayProfile userProfile, boolean checkStatusFlag, EBayAPIRequestManager requestManager) {
        // Delegates with 18 sp text and the followee check turned on.
        init(userProfile, 18, true, requestManager);
    }

    public void init(EBayProfile userProfile, int textSize, boolean checkStatusFlag, EBayAPIRequestManager requestManager) {
    	// Kept invisible until the followee check finishes, so no guessed state is shown.
    	setVisibility(View.INVISIBLE);
        // Casts the context, so this view must live in an EBayActivity; any other context throws
        // ClassCastException.
        activity = (EBayActivity)getContext();
        application = (EBayApplication)((Activity)getContext()).getApplication();

    	this.userProfile = userProfile;
        this.mTextSize = textSize;
        // The handler is built before the click listener that posts to it.
        initHandler( requestManager);
        if(checkStatusFlag){
            checkFollowingStatus(true, requestManager);
        } else {
            setVisibility(View.VISIBLE);
        }
        setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(EBayProfileManager.getInstance().isLogged()){
					setFollowing(!isFollowing);
                    // Removing the pending run before posting means rapid taps send one request:
                    // three taps within 500 ms flip the label three times and only the final state
                    // is sent.
                    mHandler.removeCallbacks( mRunnable );
                    mHandler.postDelayed(mRunnable, 500);
				} else {
					activity.startSignInActivity(null, 0);
                    GA.trackEvent("Login","LoginBegin",activity);
				}
			}
		});
    }

    /**
     * isAdd true logs FollowerAdd; nothing is logged until setTrackingParams supplies a view name.
     */
    private void trackingAction(boolean isAdd){
        if( mTrackingView != null  ){
            GA.trackEvent(mTrackingView, isAdd ?  "FollowerAdd" : "FollowerRemove" , activity );
        }
    }


    private void initHandler(final EBayAPIRequestManager requestManager){
        // new Handler() binds to the calling thread's looper, so init must run on a looper thread,
        // normally the UI thread, where the delayed follow then runs.
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                follow( requestManager);
            }
        };
    }

    public void setTrackingCategory(String category){
        this.trackingCategory = category;
    }

    public void setFollowing(boolean isFollowing){
        setFollowing(isFollowing,mTextSize);
    }
    
    public void setFollowing(boolean isFollowing, int textSize){
    	this.isFollowing = isFollowing;
    	// Following uses a filled white-text style; not following uses a bordered theme-colored
    	// style.
    	if(isFollowing){
        	setText(getResources().getString(R.string.Following));
        	setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        	setBackgroundDrawable(getResources().getDrawable(R.drawable.profile_theme_rounded_btn));
        	setTextColor(getResources().getColor(R.color.white));
    	} else {
        	setText(getResources().getString(R.string.Follow));
        	setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        	setBackgroundDrawable(getResources().getDrawable(R.drawable.profile_white_rounded_theme_border_btn));
        	setTextColor(getResources().getColor(R.color.theme_color));
    	}
    }
    
    private void follow(final EBayAPIRequestManager requestManager){
		if(EBayProfileManager.getInstance().isLogged()){
            // isFollowing holds the state just chosen by the tap, so true logs an add.
            trackingAction(isFollowing);

			if(isFollowing){
				EBayProfileManager.getInstance().addFollowees(userProfile.getId(), new ProfileResponseHandler<EBayUserProfileList>(){
					@Override
					public void onSuccess(final EBayUserProfileList response) {
						// Replaces the shared follower cache with the list the server returned.
						EBayProfileManager.getInstance().setFollowerCache(response.getProfilesList());
                        BusManager.getInstance().post(new BusUpdateFollowUserEvent(userProfile, true));
						if(activity != null){
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Re-fetches followees with bRefresh false and restyles the
									// label from that list on the UI thread.
									checkFollowingStatus(false, requestManager);
								}
							});
						}
					}
	
					@Override
					public void onFailure(EBayResponseException EBayResponseException) {
						if(activity != null){
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The follow was not saved, so the label goes back to not following.
									setFollowing(false);
								}
							});
						}
					}
				});
			} else {
				EBayProfileManager.getInstance().deleteFollowees(userProfile.getId(), new ProfileResponseHandler<EBayUserProfileList>(){
					@Override
					public void onSuccess(final EBayUserProfileList response) {
						EBayProfileManager.getInstance().setFollowerCache(response.getProfilesList());
                        BusManager.getInstance().post(new BusUpdateFollowUserEvent(userProfile, false));
						if(activity != null){
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									checkFollowingStatus(false, requestManager);
								}
							});
						}
					}
	
					@Override
					public void onFailure(EBayResponseException EBayResponseException) {
						if(activity != null){
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The unfollow was not saved, so the label goes back to following.
									setFollowing(true);
								}
							});
						}
					}
				});
			}
		} else {
			activity.startSignInActivity(null, 0);
            GA.trackEvent("Login","LoginBegin",activity);
		}
    }

    public void checkFollowingStatus(boolean bRefresh , EBayAPIRequestManager requestManager){
		// Requests followees from offset 0 up to MAX_FOLLOW_SIZE; only that returned list is
		// scanned for this profile.
		EBayProfileManager.getInstance().getFollowees( 0, EBayProfileManager.MAX_FOLLOW_SIZE, bRefresh, requestManager, new ProfileResponseHandler<EBayUserProfileList>(){
			@Override
			public void onSuccess(final EBayUserProfileList result) {
				if(activity != null){
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Defaults to not following, then a matching id switches to following;
							// a null result or null list leaves it not following.
							setFollowing(false);
							if(result != null && result.getProfilesList() != null){
								for(int i=0;i < result.getProfilesList().size();i++){
									if(result.getProfilesList().get(i).getId().equals(userProfile.getId())){
										setFollowing(true);
										break;
									}
								}
							}
							// Signed-out users get no button at all; GONE also frees its layout
							// space.
							if(EBayProfileManager.getInstance().isLogged()){
								setVisibility(View.VISIBLE);
							} else {
								setVisibility(View.GONE);
							}
						}
					});
				}
			}

			// Failure leaves label and visibility untouched, so a button hidden by init stays
			// invisible.
			@Override
			public void onFailure(
					EBayResponseException EBayResponseException) {

			}});
    }


    /**
     * Sets the view name that trackingAction needs before any follow event is logged.
     */
    public void setTrackingParams( String trackingView , int type ){
        mTrackingView = trackingView;
        mType = type;
    }

}

/*
 * Decides when to ask the user to rate the app and routes the answer. promptRatingDialog reads
 * persisted state (an already-rated flag, the time of the last prompt, and counts of ads browsed
 * and posted) and shows a RatingDialogFragment only when every gate passes, then stamps the prompt
 * time. That fragment calls back onRatingDialogRated, which marks the user as rated and opens
 * either a feedback form or the app-store page depending on the score. All state lives in one
 * private SharedPreferences file shared by the getters and setters below.
 */
package com.ebay.kijiji.manager.rating;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.WebActivity;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.manager.profile.EBayProfileManager;

import java.util.Calendar;

public class EBayRatingManager {

	/**
	 * Source tags passed to promptRatingDialog and on to the fragment; only these two values turn
	 * on a count threshold.
	 */
	public static String BROWSE = "BROWSE";
	public static String POSTAD = "POSTAD";
	
	/**
	 * The actual preferences file name is this prefix plus the app_name string, as built in each
	 * getter and setter below.
	 */
	public static final String SP_PREFS_NAME = "EBAY_PREFS";
	public static final String SP_KEY_ALREADY_RATED = "KEY_ALREADY_RATED";
	public static final String SP_KEY_LAST_RATING_PROMPT_DATE = "KEY_LAST_RATING_PROMPT_DATE";
	
	public static final String SP_KEY_AD_BROWSED_COUNT = "KEY_AD_BROWSED_COUNT";
	public static final String SP_KEY_AD_POSTED_COUNT = "KEY_AD_POSTED_COUNT";
	
	/**
	 * Scores at or above this go to the app store and lower scores go to the feedback form, so 4
	 * and 5 pass while 0 to 3 do not.
	 */
	private final static int RATING_PASS_LEVEL = 4;
	/**
	 * Minimum stored counts for the BROWSE and POSTAD sources. A prompt needs the count to be at
	 * least this, so 14 browsed ads is not enough but 15 is.
	 */
	private static int BROWSE_COUNT = 15;
	private static int POST_COUNT = 3;
	
	//15 days (in ms) after dismissed
	private static int PROMPT_AFTER_DISMISS = 15 * 24 * 60 * 60 * 1000;
	
	private static EBayRatingManager mInstance;
	
	public static synchronized EBayRatingManager getInstance(){
		if(mInstance == null){
			mInstance = new EBayRatingManager();
		}
		return mInstance;
	}
	
	/**
	 * Runs cheap checks in order and returns silently at the first one that fails. Any exception
	 * is swallowed too, so a null source, which throws on equals, just shows nothing.
	 */
	public void promptRatingDialog(FragmentActivity context, String source){
		
		try {
			long nowMilli = Calendar.getInstance().getTimeInMillis();
			
			if(getAlreadyRated()){
				return; //user has already rated
			}
			// The window is 15 days, or 1,296,000,000 ms, which still fits in an int. A stored
			// time of 0 means never prompted, so now minus 0 is far past the window and the first
			// prompt passes this gate.
			if(nowMilli - getLastRatingPromptDate() <= PROMPT_AFTER_DISMISS){
				return; //has been prompted recently, skip
			}
			// A source other than BROWSE or POSTAD skips both count checks and is gated only by
			// the rated flag and the time window.
			if(source.equals(BROWSE) && getAdBrowsedCountForRating() < BROWSE_COUNT){
				return;
			}
			if(source.equals(POSTAD) && getAdPostedCountForRating() < POST_COUNT){
				return;
			}

			if(context == null){
				return;
			}
			
			//show rating dialog
			FragmentManager fm = context.getSupportFragmentManager();
			RatingDialogFragment rdf = new RatingDialogFragment();
			rdf.setSource(source);
			rdf.show(fm, "fragment_rating");
			
			// Stamped when the dialog is shown, not when it is answered, so choosing rate later or
			// dismissing still starts a fresh 15-day wait.
			setLastRatingPromptDate();
			
			GA.trackEvent("RatingPrompt", "ShowRatingPrompt", context);
		}
		catch(Exception e){
		}
	}
	
	/**
	 * Shows a one-button dialog that opens the feedback form in WebActivity; cancelling the dialog
	 * is tracked as a rejection.
	 */
	public void redirectToFeedback(final Context context) {
		
		try {
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.RedirectToFeedbackMessage);
			
			builder.setNeutralButton(R.string.RedirectToFeedbackButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String url = "https://info.marketplace.example/mobile/feedback/index.html?";
						try {
							// Logged-in users get their email prefilled along with the app version
							// and device; guests get only the version and device. If building
							// either URL fails, the bare base URL is used.
							if(EBayProfileManager.getInstance().isLogged()){
								url = "https://info.marketplace.example/mobile/feedback/index.html?" + "entry.1398118326=" + EBayProfileManager.getInstance().getLoggedProfile().getEmail();
								url += "&entry.48774095=" + context.getString(R.string.VersionNumber);
								url += "&entry.1622832659=" + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
							}
							else{
								url = "https://info.marketplace.example/mobile/feedback/index.html?" + "entry.48774095=" + context.getString(R.string.VersionNumber); 
								url += "&entry.1622832659=" + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
							}
						} catch (Exception e) {
							//fail silently
						}
						
						Intent intent = new Intent(context, WebActivity.class);
						intent.putExtra("url", url);
						intent.putExtra("title", "");
						context.startActivity(intent);
				   
						GA.trackEvent("RatingPrompt", "AcceptFeedback", null);
					}
			});
			
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					GA.trackEvent("RatingPrompt", "RejectFeedback", null);
				}
			});
			
			AlertDialog alertDialog =  builder.create();
			alertDialog.show();
			TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
			textView.setGravity(Gravity.CENTER);
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Shows a one-button dialog whose button opens the store listing for this app's package
	 * through a market: URI.
	 */
	public void redirectToAppStore(final Context context) {
		
		try {
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.RedirectToAppStoreMessage);
			
			builder.setNeutralButton(R.string.RedirectToAppStoreButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+context.getApplicationContext().getPackageName())
		            );
				   try {
					   context.startActivity(intent);
				   } catch (ActivityNotFoundException e) {
					   Crittercism.logHandledException(e);
				   }
				   
				   GA.trackEvent("RatingPrompt", "AcceptAppStoreRating", null);
				}
			});			
			
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					GA.trackEvent("RatingPrompt", "RejectAppStoreRating", null);
				}
			});
			
			AlertDialog alertDialog =  builder.create();
			alertDialog.show();
			TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
			textView.setGravity(Gravity.CENTER);
		}
		catch (Exception e) {
			Crittercism.logHandledException(e);
		}
	}


	/**
	 * Only tracks the event and changes no preferences, so the prompt time stamped when the dialog
	 * was shown keeps the next prompt at least 15 days away.
	 */
	public void onRatingDialogNegativeClick(DialogFragment dialog) {
		GA.trackEvent("RatingPrompt", "RateLater", dialog == null ? null : dialog.getActivity());
	}
	
	/**
	 * Marks the user as rated before redirecting, so any score, even a low one, stops all future
	 * prompts. Example: a score of 3 is below the pass level and opens the feedback dialog, while
	 * 4 opens the store dialog.
	 */
	public void onRatingDialogRated(Context context, int rate, String source){
		
		setAlreadyRated();
		
		if(rate < RATING_PASS_LEVEL){
			redirectToFeedback(context);
		}
		else{
			redirectToAppStore(context);			
		}
		
		GA.trackEvent("RatingPrompt", "RateApp",  "Score=" + rate, null);
	}

	private SharedPreferences getPreferences(String preferenceName){
		SharedPreferences sPrefs = EBayApplication.context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		return sPrefs;
	}
	
	private int getAdPostedCountForRating(){
		SharedPreferences sPrefs = getPreferences(SP_PREFS_NAME + EBayApplication.context.getString(R.string.app_name));
		int adPostedCount = sPrefs.getInt(SP_KEY_AD_POSTED_COUNT, 0);
		return adPostedCount;
	}
	
	/**
	 * Reads, increments and commits the count. commit writes synchronously, so the next read sees
	 * the new value. The browse counter below works the same way.
	 */
	public void addAdPostedCountForRating(){
		SharedPreferences sPrefs = getPreferences(SP_PREFS_NAME + EBayApplication.context.getString(R.string.app_name));
		int adPostedCount = sPrefs.getInt(SP_KEY_AD_POSTED_COUNT, 0);
		adPostedCount++;
		
		SharedPreferences.Editor editor = sPrefs.edit();
		editor.putInt(SP_KEY_AD_POSTED_COUNT, adPostedCount);
		editor.commit();
	}
	
	private int getAdBrowsedCountForRating(){
		SharedPreferences sPrefs = getPreferences(SP_PREFS_NAME + EBayApplication.context.getString(R.string.app_name));
		int adBrowsedCount = sPrefs.getInt(SP_KEY_AD_BROWSED_COUNT, 0);
		return adBrowsedCount;
	}
	
	public void addAdBrowsedCountForRating(){
		SharedPreferences sPrefs = getPreferences(SP_PREFS_NAME + EBayApplication.context.getString(R.string.app_name));
		int adBrowsedCount = sPrefs.getInt(SP_KEY_AD_BROWSED_COUNT, 0);
		adBrowsedCount++;
		
		SharedPreferences.Editor editor = sPrefs.edit();
		editor.putInt(SP_KEY_AD_BROWSED_COUNT, adBrowsedCount);
		editor.commit();
	}
	
	/**
	 * Gets the time in millisecond for when the rating dialog 
	 * was last shown.
	 * @return last prompt time in milliseconds, 0 if never shown
	 */
	private long getLastRatingPromptDate(){
		SharedPreferences sPrefs = getPreferences(SP_PREFS_NAME + EBayApplication.context.getString(R.string.app_name));
		long lastDate = sPrefs.getLong(SP_KEY_LAST_RATING_PROMPT_DATE, 0);
		
		return lastDate;
	}
	
	private void setLastRatingPromptDate(){
		SharedPreferences sPrefs = getPreferences(SP_PREFS_NAME + EBayApplication.context.getString(R.string.app_name));

		SharedPreferences.Editor editor = sPrefs.edit();
		editor.putLong(SP_KEY_LAST_RATING_PROMPT_DATE, Calendar.getInstance().getTimeInMillis());
		editor.commit();
	}
	
	private boolean getAlreadyRated(){
		//check if user has previously rated
		SharedPreferences sPrefs = getPreferences(SP_PREFS_NAME + EBayApplication.context.getString(R.string.app_name));
		boolean rated = sPrefs.getBoolean(SP_KEY_ALREADY_RATED, false);
		
		return rated;
	}
	
	private void setAlreadyRated(){
		SharedPreferences sPrefs = getPreferences(SP_PREFS_NAME + EBayApplication.context.getString(R.string.app_name));

		SharedPreferences.Editor editor = sPrefs.edit();
		editor.putBoolean(SP_KEY_ALREADY_RATED, true);
		editor.commit();
	}
	
	/**
	 * Resets all four keys to their defaults, so prompting can resume once the counts reach their
	 * thresholds again.
	 */
	public void clearRatingHistory(){
		SharedPreferences sPrefs = getPreferences(SP_PREFS_NAME + EBayApplication.context.getString(R.string.app_name));

		SharedPreferences.Editor editor = sPrefs.edit();
		editor.putBoolean(SP_KEY_ALREADY_RATED, false);
		editor.putLong(SP_KEY_LAST_RATING_PROMPT_DATE, 0);
		editor.putInt(SP_KEY_AD_BROWSED_COUNT, 0);
		editor.putInt(SP_KEY_AD_POSTED_COUNT, 0);
		editor.commit();
	}
}

/*
 * Sends screen views, events, social interactions, timings and exceptions to Google Analytics
 * through one static Tracker that every call shares. Each public tracking method creates that
 * tracker on first use through startNewSession, reading the debug or release property id and the
 * version from string resources, so callers never start a session themselves. Any
 * GACustomDimension passed in has its non-null entries copied onto the hit builder before the hit
 * is sent. Screen views are throttled per page name through a shared timestamp map, and a debug
 * toast can echo each hit on the activity's UI thread.
 */
package com.ebay.kijiji.analytics;

import android.app.Activity;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.ebay.kijiji.R;
import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.utils.UIUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public class GA {

	/**
	 * Shared by every tracking method; it stays null until startNewSession first runs, and each
	 * method triggers that run when it finds the tracker null.
	 */
	private static Tracker mTracker;

	/**
	 * Upper bound in milliseconds for trackTime: 1000 * 60 * 15 = 900000, so any timing of 900000
	 * ms or more is dropped.
	 */
	private static final int MAX_TIME_LIMIT = 1000 * 60 * 15; // 15 mins.

	/**
	 * Page names; when one is passed to trackScreenView it becomes both the screen name sent and
	 * the throttle key in pageViewMap.
	 */
	public static final String RatingPrompt = "RatingPrompt";
	public static final String HomeBrowse = "HomeBrowse";
	public static final String HomeSearch = "HomeSearch";
	public static final String ResultsBrowseList = "ResultsBrowseList";
	public static final String ResultsBrowseGrid = "ResultsBrowseGrid";
	public static final String ResultsSearchList = "ResultsSearchList";
	public static final String ResultsSearchGrid = "ResultsSearchGrid";
	public static final String DiscoverAds = "DiscoverAds";
	public static final String DiscoverUsers = "DiscoverUsers";
	public static final String AdConversation = "AdConversation";
	public static final String MessageCenter = "MessageCenter";
	public static final String MyAdsMain = "MyAdsMain";
	public static final String MyAdsFollowing = "MyAdsFollowing";
	public static final String MyAdsFollower = "MyAdsFollower";
	public static final String MyAdsWatchList = "MyAdsWatchList";
	public static final String MyAdsRecentBrowse = "MyAdsRecentBrowse";
	public static final String OthersAdsMain = "OthersAdsMain";
	public static final String OthersFollowing = "OthersFollowing";
	public static final String OthersFollower = "OthersFollower";
	public static final String VIP = "VIP";
	public static final String Collection = "Collection";
	public static final String VIPSellerOtherAds = "VIPSellerOtherAds";
	public static final String VIPSuggestedAds = "VIPSuggestedAds";
	public static final String PostAd = "PostAd";
	public static final String EditAdDetails = "EditAdDetails";
	public static final String PostAdDetails = "PostAdDetails";
	public static final String EditAd = "EditAd";
	public static final String EditProfile = "EditProfile";
	public static final String MyProfile = "MyProfile";
	public static final String Settings = "Settings";
	public static final String Email = "Email";
	public static final String Login = "Login";
	public static final String Register = "Register";
	public static final String Homepage = "Homepage";
	/**
	 * The constant's name differs from its value; the string "PasswordForgotten" is what reaches
	 * Google Analytics.
	 */
	public static final String ForgotPassword = "PasswordForgotten";
	public static final String UserSearch = "UserSearch";

	// social network used for our impressions tracked in Google Analytics
	public static final String SOCIALNETWORK_FB = "Facebook";
	public static final String SOCIALNETWORK_FB_MESSAGER = "Facebook Messager";
	public static final String SOCIALNETWORK_WHATSAPP = "Whatsapp";
	public static final String SOCIALNETWORK_INSTAGRAM = "Instagram";
	public static final String SOCIALNETWORK_LINE = "Line";
	public static final String SOCIALNETWORK_TWITTER = "Twitter";

	// social networks actions performed
	public static final String SOCIALNETWORK_ACTION_POST = "post";
	public static final String SOCIALNETWORK_ACTION_SHARE = "share";
	public static final String SOCIALNETWORK_ACTION_TWEET = "tweet";

	/**
	 * Help for minimizing unnecessary page view
	 */
	private static Map<String, Long> pageViewMap = new HashMap<>();

	/**
	 * Enable this flag for a quick test during development.
	 */
	private static boolean enableToast = false;

	// To set the App-Tracker for your first Time use
	public static void startNewSession(String gaProperty, String versionName) {
		// The dispatch period is given in seconds, so queued hits are sent every 15 seconds; the
		// next line sets the logger to verbose output.
		GoogleAnalytics.getInstance(EBayApplication.context).setLocalDispatchPeriod(15);
		GoogleAnalytics.getInstance(EBayApplication.context).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
		// Assigns a new tracker each time, so a second call replaces the shared tracker, along
		// with any screen name or version set on the old one.
		mTracker = GoogleAnalytics.getInstance(EBayApplication.context).newTracker(gaProperty);
		mTracker.enableAdvertisingIdCollection(true);
		mTracker.setAppVersion(versionName);
	}

	/**
	 * Same as the three-argument overload with no custom dimensions.
	 */
	public static void trackScreenView(String page, final Activity activity) {
		trackScreenView(page, null, activity);
	}

	/**
	 * Sends at most one hit per page name per second; a null page sends nothing, although the
	 * session is still started.
	 */
	public static void trackScreenView(final String page, GACustomDimension customDimension, final Activity activity) {
		// Lazy start: debug builds use GAPropertyDebug, others use GAProperty.
		if (mTracker == null) {
			String gaPropertyId = EBayApplication.context.getResources().getString(
					UIUtils.isDebugMode() ? R.string.GAPropertyDebug : R.string.GAProperty);
			String versionName = EBayApplication.context.getResources().getString(R.string.VersionNumber);

			startNewSession(gaPropertyId, versionName);
		}

		boolean enabled = (page != null);
		long timeNow = System.currentTimeMillis();

		if (enabled && pageViewMap != null) {
			Long lastTime = pageViewMap.get(page);

			// Example: page sent at t=10000 ms, a repeat at 10500 is skipped (500 < 1000), and one
			// at 11000 is sent. The stored time moves only when a hit is sent, so calls every 600
			// ms send at 0, 1200, 2400 and so on.
			if (lastTime == null || timeNow - lastTime >= 1000) // if page has in access in more than 1s, track.
			{
				// Pass String containing Activity name to track it in
				// Google Analytics
				if (mTracker != null) {
					// The screen name is set on the tracker, so it also stays attached to later
					// hits from this tracker, including events.
					mTracker.setScreenName(page);
					// The timestamp is recorded before sending, so a hit that fails still counts
					// for the one-second throttle.
					pageViewMap.put(page, timeNow);

					HitBuilders.ScreenViewBuilder hitBuilder = new HitBuilders.ScreenViewBuilder();

					if (customDimension != null) {
						// Keys are the dimension indexes from GACustomDimension; entries with a
						// null value are skipped rather than sent.
						for (Integer key : customDimension.getData().keySet()) {
							if (customDimension.getData().get(key) != null) {
								hitBuilder.setCustomDimension(key, customDimension.getData().get(key));
							}
						}
					}

					mTracker.send(hitBuilder.build());

					// The toast is posted with runOnUiThread because it must be shown on the UI
					// thread, and this method may be called from another thread.
					if (enableToast && activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, "ScreenView: " + page, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
		}
	}

	/**
	 * The cast to String selects the label overload; a bare null would be ambiguous against the
	 * GACustomDimension overload.
	 */
	public static void trackEvent(String category, String action, final Activity activity) {
		trackEvent(category, action, (String) null, activity);
	}

	public static void trackEvent(final String category, final String action, final String label, final Activity activity) {
		// A value of -1 means that no event value is attached.
		trackEvent(category, action, label, -1, null, activity);
	}

	public static void trackEvent(String category, String action, GACustomDimension customDimension, final Activity activity) {
		trackEvent(category, action, null, -1, customDimension, activity);
	}

	public static void trackEvent(String category, String action, String label, GACustomDimension customDimension, final Activity activity) {
		trackEvent(category, action, label, -1, customDimension, activity);
	}

	public static void trackEvent(String category, final String action, final String label, int value, final Activity activity) {
		trackEvent(category, action, label, value, null, activity);
	}

	/**
	 * Every other trackEvent overload ends here; label and custom dimensions may be null.
	 */
	public static void trackEvent(final String category, final String action, final String label, int value, GACustomDimension customDimension,
								  final Activity activity) {
		if (mTracker == null) {
			String gaPropertyId = EBayApplication.context.getResources().getString(
					UIUtils.isDebugMode() ? R.string.GAPropertyDebug : R.string.GAProperty);
			String versionName = EBayApplication.context.getResources().getString(R.string.VersionNumber);

			startNewSession(gaPropertyId, versionName);
		}

		if (mTracker != null) {
			// Build and send an Event.
			HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
			eventBuilder.setCategory(category);
			eventBuilder.setAction(action);
			eventBuilder.setLabel(label);

			if (customDimension != null) {
				for (Integer key : customDimension.getData().keySet()) {
					if (customDimension.getData().get(key) != null) {
						eventBuilder.setCustomDimension(key, customDimension.getData().get(key));
					}
				}
			}

			// -1 is the "no value" marker, so an event value of exactly -1 is never sent.
			if (value != -1) {
				eventBuilder.setValue(value);
			}

			mTracker.send(eventBuilder.build());

			if (enableToast && activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "Event: Cat = " + category + ", action = " + action + ", label = " + label, Toast.LENGTH_SHORT)
							.show();
					}
				});
			}
		}
	}

	/**
	 * Network and action are meant to be the SOCIALNETWORK_ constants, though any string is
	 * accepted; it follows the same lazy-start, dimension-copy and optional-toast steps as
	 * trackEvent.
	 */
	public static void trackSocialInteraction(final String network, final String action, final String target,
											  GACustomDimension customDimension, final Activity activity) {
		if (mTracker == null) {
			String gaPropertyId = EBayApplication.context.getResources().getString(
					UIUtils.isDebugMode() ? R.string.GAPropertyDebug : R.string.GAProperty);
			String versionName = EBayApplication.context.getResources().getString(R.string.VersionNumber);

			startNewSession(gaPropertyId, versionName);
		}

		if (mTracker != null) {
			// Build and send an Event.
			HitBuilders.SocialBuilder eventBuilder = new HitBuilders.SocialBuilder();
			eventBuilder.setNetwork(network);
			eventBuilder.setAction(action);
			eventBuilder.setTarget(target);

			if (customDimension != null) {
				for (Integer key : customDimension.getData().keySet()) {
					if (customDimension.getData().get(key) != null) {
						eventBuilder.setCustomDimension(key, customDimension.getData().get(key));
					}
				}
			}

			mTracker.send(eventBuilder.build());

			if (enableToast && activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "Event: Network = " + network + ", action = " + action + ", target = " + target, Toast.LENGTH_SHORT)
							.show();
					}
				});
			}
		}
	}

	/**
	 * Sends a timing hit of value milliseconds. Unlike the other methods it takes no activity and
	 * never shows a toast.
	 */
	public static void trackTime(final String category, final long value, final String variable, final String label) {
		if (mTracker == null) {
			String gaPropertyId = EBayApplication.context.getResources().getString(
					UIUtils.isDebugMode() ? R.string.GAPropertyDebug : R.string.GAProperty);
			String versionName = EBayApplication.context.getResources().getString(R.string.VersionNumber);
			startNewSession(gaPropertyId, versionName);
		}

		if (mTracker != null) {
			// Example: 899999 ms is sent, while 900000 ms or more is silently dropped.
			if (value < MAX_TIME_LIMIT) // if the accumulative value is too large, we ignore this.
			{
				HitBuilders.TimingBuilder timeBuilder = new HitBuilders.TimingBuilder();
				timeBuilder.setCategory(category);
				timeBuilder.setValue(value);
				timeBuilder.setVariable(variable);
				timeBuilder.setLabel(label);
				mTracker.send(timeBuilder.build());
			}
		}
	}

	// Simple pass Exception as Description to GA
	public static void trackException(final Exception exceptionName) {
		if (mTracker == null) {
			String gaPropertyId = EBayApplication.context.getResources().getString(
					UIUtils.isDebugMode() ? R.string.GAPropertyDebug : R.string.GAProperty);
			String versionName = EBayApplication.context.getResources().getString(R.string.VersionNumber);
			startNewSession(gaPropertyId, versionName);
		}

		if (mTracker != null) {
			// The description has the form message + " [" + parser description + "]"; a null
			// message shows as "null". A null exception throws NullPointerException inside this
			// block, and like any other failure here it is caught and reported below instead of
			// reaching the caller.
			try {
				mTracker.send(new HitBuilders.ExceptionBuilder()
					.setDescription(
							exceptionName.getMessage() + " ["
									+ new StandardExceptionParser(EBayApplication.context, null)
											.getDescription(Thread.currentThread().getName(), exceptionName) + "]").setFatal(false).build());
			}
			catch (Exception e) {
				// Failures to build or send the exception hit go to Crittercism as a handled
				// exception, so tracking never crashes the caller.
				Crittercism.logHandledException(e);
			}
		}
	}
}

/*
 * Turns push intents into notifications and broadcasts, but only for a logged-in user. A JSON meta
 * extra decides the path: PROMOTION shows a notification that opens the splash screen. MESSAGE, or
 * no action, shows one that opens the home page and also broadcasts the new message, and other
 * actions are dropped. Intents without meta but with an apptentive extra get a notification that
 * opens the message centre. showNotification copies url, conversation and ad ids into the launch
 * intent, then shows a promotion at once or fetches the ad before showing a message notification.
 * The wake lock is released on every path.
 */
package com.ebay.kijiji.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.apptentive.android.sdk.Apptentive;
import com.ebay.kijiji.Log;
import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.home.HomePageActivity;
import com.ebay.kijiji.activity.profile.MoreActivity;
import com.ebay.kijiji.activity.splash.EBaySplashActivity;
import com.ebay.kijiji.manager.ad.EBayAdManager;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.handler.ObjectResponseHandler;
import com.ebay.kijiji.manager.message.EBayMessageManager;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.model.ad.EBayAd;
import com.ebay.kijiji.model.network.EBayNetworkCache;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.utils.BitmapUtils;
import com.ebay.kijiji.utils.MemoryUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends IntentService {

	private static final String KEY_MESSAGE = "message";
	private static final String KEY_META = "meta";

	private static final String TAG_FETCH_MESSAGE = "TAG_FETCH_MESSAGE";
	private static final String TAG_NOTIFICATION_AD = "TAG_NOTIFICATION_AD";


	private static final String TAG = "GCMIntentService";
	private JSONObject metaObject;

	private String action;

	public GCMIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("GCM received: " + intent.getStringExtra(KEY_MESSAGE));
		Log.d("GCM received: " + intent.getStringExtra(KEY_META));

		// Users who are not logged in get no notification or broadcast; the wake lock is still
		// released before returning.
		if (!EBayProfileManager.getInstance().isLogged()) {
			GCMBroadcastReceiver.completeWakefulIntent(intent);
			return;
		}
		// meta carries the push action and optional ad and conversation ids as JSON
		String message; 
		if (intent.hasExtra(KEY_META)) 
		{
			String meta = intent.getStringExtra(KEY_META);
			try {
				metaObject = new JSONObject(meta);
				action = metaObject.getString("action");

			} catch (JSONException e) {
				e.printStackTrace();
				// metaObject and action are fields, so after a parse failure they may still hold
				// values from an earlier intent; only a null metaObject is replaced by an empty
				// one, which keeps the later has and isNull calls from running on null.
				if (metaObject == null) {
					metaObject = new JSONObject();
				}
			}

			message = intent.getStringExtra(KEY_MESSAGE);
			Log.d("GCM received, message: " + message);
			if (message != null) {
				// A non-null action other than MESSAGE comes here, and only PROMOTION produces
				// anything; a null action is handled as a message.
				if (action != null && !action.equals("MESSAGE")) {
					if (action.equals("PROMOTION")) {

						// Notifications are shown only when the stored NOTIFICATION_ENABLED switch
						// is on.
						if (MemoryUtils.getBooleanData("NOTIFICATION_ENABLED")) {
							showNotification(this, EBaySplashActivity.class, R.drawable.notification_icon, R.drawable.small_notification_icon, message, "com.ebay.kijiji.actions.PUSH_PROMOTION", metaObject);
						}
					} 			
				} else {
					//sent the notification
					if (MemoryUtils.getBooleanData("NOTIFICATION_ENABLED")) {
						showNotification(this, HomePageActivity.class,
								R.drawable.notification_icon,
								R.drawable.small_notification_icon, message,
								"com.ebay.kijiji.actions.PUSH_MESSAGE", metaObject);
					}
					//broadcast the new message
					Intent messageIntent = new Intent("com.ebay.kijiji.actions.PUSH_MESSAGE");
					// The broadcast below is sent even when notifications are off; a JSON error
					// only leaves out CONVERSATION_ID.
					try{
						if(metaObject.has("conversation-id")){
							messageIntent.putExtra("CONVERSATION_ID", metaObject.getString("conversation-id"));	
						}
					}catch(JSONException e){}	   
					// This is a system-wide broadcast, unlike the local broadcasts the upload
					// service sends.
					this.sendBroadcast(messageIntent);
				}
			}
		} else {
			if (intent.hasExtra("apptentive")) {
				// The clock value, truncated to int, serves as the request code so each
				// notification gets its own PendingIntent.
				int notificationId = (int) System.currentTimeMillis();
				Bundle extras = intent.getExtras();
				Apptentive.buildPendingIntentFromPushNotification(new Apptentive.PendingIntentCallback() {
					@Override
					public void onPendingIntent(PendingIntent pendingIntent) {
					}
				}, extras);
				Intent notificationIntent = new Intent(this, MoreActivity.class);
				notificationIntent.putExtra("open", "message_centre");
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

				String title = intent.getExtras().getString("gcm.notification.title");
				String msg = intent.getExtras().getString("gcm.notification.body");
				Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.notification_icon)
						.setContentTitle(title)
						.setContentText(msg)
						.setAutoCancel(true)
						.setSound(soundUri)
						.setContentIntent(contentIntent);	
				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// Every notification in this class uses id 0, so each one replaces whichever was
				// shown before.
				notificationManager.notify(0, mBuilder.build());
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}

	public static void showNotification(Context context, Class<?> cls, int largeDrawableId, int smallDrawableId,
	                                    String message, String pushNotificationType,
	                                    JSONObject metaObject) {
		NotificationManager notificationManager =
			(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent(Intent.ACTION_MAIN);

		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.setClass(context, cls);
		notificationIntent.putExtra("PUSH_TYPE", pushNotificationType);


		// A JSON error here stops copying the remaining fields; the notification is still shown
		// with the extras already added.
		try {
			if (!metaObject.isNull("url") && metaObject.has("url")) {
				String strUrl = metaObject.getString("url");
				notificationIntent.putExtra("URL", strUrl);
			}

			if (!metaObject.isNull("conversation-id") && metaObject.has("conversation-id")) {
				notificationIntent.putExtra("CONVERSATION_ID", metaObject.getString("conversation-id"));
			}

			if (!metaObject.isNull("ad-id") && metaObject.has("ad-id")){
				notificationIntent.putExtra("ad-id", metaObject.getString("ad-id"));
			}
		} catch (JSONException e) {
		}

		// NEW_TASK is required to start an activity from a non-activity context such as this
		// service; SINGLE_TOP reuses the activity if it is already on top.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// The time-based request code keeps the PendingIntents of different notifications apart;
		// UPDATE_CURRENT refreshes the extras if a code repeats.
		PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),
			notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

		String title = context.getString(R.string.app_name);

		// A push type other than the two handled below builds and shows nothing.
		if (pushNotificationType.equals("com.ebay.kijiji.actions.PUSH_PROMOTION")) {

			notificationBuilder.setContentIntent(contentIntent)
				.setSmallIcon(smallDrawableId)
				.setTicker(message)
				.setAutoCancel(true)
				.setContentTitle(title)
				.setContentText(message);

			// A picture entry adds an expanded image; the bitmap is loaded on the calling thread
			// before notify is reached.
			if (metaObject.has("picture")) {

				try {
					String picturePath = metaObject.getString("picture");
					Bitmap bitmap = BitmapUtils.getBitmapFromURLorFilepath(picturePath, 640);

					NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
					bigPictureStyle.bigPicture(bitmap).setBigContentTitle(title).setSummaryText(message).build();
					notificationBuilder.setStyle(bigPictureStyle);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			notificationManager.notify(0, notificationBuilder.build());
		} else if (pushNotificationType.equals("com.ebay.kijiji.actions.PUSH_MESSAGE")) {

			final EBayAPIRequestManager requestManager = new EBayAPIRequestManager(context);
			// When the ad arrives, a fetch of new messages is started. The notification then takes
			// the ad title and, when it loads, the first picture as large icon. Any error while
			// loading the picture only leaves out the icon. The Reply action reuses contentIntent,
			// so it opens the same screen as tapping the notification.
			final ObjectResponseHandler<EBayAd> adHandler = new ObjectResponseHandler<EBayAd>() {
				@Override
				public void onSuccess(EBayAd ad) {

					//- Fetch latest message
					EBayMessageManager.getInstance().fetchNewMessages(requestManager, TAG_FETCH_MESSAGE);

					//- Update notification information

					Bitmap bitmap = null;
					try {
						if (ad.getPictureList() != null && ad.getPictureList().size() > 0) {
							if (ad.getPictureList().get(0) != null) {
								String picturePath = ad.getPictureList().get(0).getNormal();
								bitmap = BitmapUtils.getBitmapFromURLorFilepath(picturePath, 360);
							}
						}

					} catch (Exception e) {

					}

					NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
					notificationBuilder.setContentIntent(contentIntent)
						.setSmallIcon(smallDrawableId)
						.setTicker(message)
						.setAutoCancel(true)
						.setContentTitle(ad.getTitle())
						.setContentText(message)
						.setStyle(bigTextStyle.bigText(message))
						.addAction(R.drawable.ic_email_send, context.getString(R.string.Reply), contentIntent);

					if (bitmap != null) {
						notificationBuilder.setLargeIcon(bitmap);
					}

					notificationManager.notify(0, notificationBuilder.build());

				}

				@Override
				public void onFailure(EBayResponseException e) {
					// If the ad cannot be fetched, the same message notification is shown with the
					// app name as title and no large icon.
					NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
					notificationBuilder.setContentIntent(contentIntent)
						.setSmallIcon(smallDrawableId)
						.setTicker(message)
						.setAutoCancel(true)
						.setContentTitle(title)
						.setContentText(message)
						.setStyle(bigTextStyle.bigText(message))
						.addAction(R.drawable.ic_email_send, context.getString(R.string.Reply), contentIntent);

					notificationManager.notify(0, notificationBuilder.build());
				}
			};
			try {
				EBayAdManager.getInstance().getAdById(adHandler, metaObject.getString("ad-id"), new EBayNetworkCache(true), requestManager, TAG_NOTIFICATION_AD);
			} catch (JSONException e) {
				e.printStackTrace();
				// With no ad id the notification is shown as when the fetch fails.
				adHandler.onFailure(null);
			}
		}
	}
}

package com.ebay.kijiji.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.splash.EBaySplashActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Shows any data message as a plain notification that opens the splash screen.
 */
public class GCMMyListenerService extends FirebaseMessagingService {

    private static final String TAG = "GCM MyGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Ignores data that has no message key.
        String message = remoteMessage.getData().get("message");
        if (message == null) {
            return;
        }
        sendNotification(getString(R.string.app_name),message);
    }

    /**
     * Create and show a simple notification containing the received message.
     *
     * @param title notification title.
     * @param message message received.
     */
    private void sendNotification(String title, String message) {
        Intent intent = new Intent(this, EBaySplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT: the pending intent can be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
            PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.small_notification_icon)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Fixed id 0, so a newer message replaces the earlier notification.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}

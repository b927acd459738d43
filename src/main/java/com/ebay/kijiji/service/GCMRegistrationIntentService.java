/*
 * Fetches the current Firebase token, stores it locally under gcm_token and subscribes to each
 * topic in TOPICS. It records in the default SharedPreferences whether these steps completed.
 * Whatever the outcome, REGISTRATION_COMPLETE is then broadcast locally so listeners can read the
 * flag.
 */
package com.ebay.kijiji.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.ebay.kijiji.Log;
import com.ebay.kijiji.utils.MemoryUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

public class GCMRegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};

    public GCMRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // getToken can return null before a token has been generated; the value is passed on
            // unchanged.
            String token = FirebaseInstanceId.getInstance().getToken();
            Log.i(TAG, "GCM Registration Token received");

            sendRegistrationToServer(token);

            // Subscribe to topic channels
            subscribeTopics(token);

            // The flag becomes true only when storing and subscribing both returned without an
            // exception; any exception in the try block sets it to false instead.
            sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh " + e.toString());
            sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
        }
        // Notify listeners that registration has completed.
        Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Stores the token locally.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        Log.d("GCM token saved");
        MemoryUtils.saveData("gcm_token", token);
    }

    /**
     * Subscribe to the topics defined by the TOPICS constant.
     *
     * @param token GCM token
     */
    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            FirebaseMessaging pubSub = FirebaseMessaging.getInstance();
            // Each topic name is prefixed with /topics/, so global becomes /topics/global.
            pubSub.subscribeToTopic("/topics/" + topic);
        }
    }

    /**
     * Action of the local completion broadcast, and the preference key that holds the success
     * flag.
     */
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
}

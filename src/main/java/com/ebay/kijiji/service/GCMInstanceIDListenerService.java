/*
 * Starts GCMRegistrationIntentService whenever Firebase reports a refreshed instance-ID token, so
 * the new token is fetched, stored and subscribed.
 */
package com.ebay.kijiji.service;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class GCMInstanceIDListenerService extends FirebaseInstanceIdService {

  private static final String TAG = "MyInstanceIDLS";

  @Override
  public void onTokenRefresh() {
    // Fetch and store the new token.
    Intent intent = new Intent(this, GCMRegistrationIntentService.class);
    startService(intent);
  }
}

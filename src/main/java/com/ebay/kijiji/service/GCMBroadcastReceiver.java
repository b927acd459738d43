package com.ebay.kijiji.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives push intents and hands them to GCMIntentService, holding a wake lock until the service
 * calls completeWakefulIntent.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent is retargeted at GCMIntentService in this package, keeping its action and
		// extras, so the service gets the push as delivered.
		ComponentName service = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
		startWakefulService(context, intent.setComponent(service));
	}
}

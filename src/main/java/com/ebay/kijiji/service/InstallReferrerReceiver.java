package com.ebay.kijiji.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

/**
 * <code>BroadcastReceiver</code> class allowing to track application installations
 * via referrer URL.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Passes the install referrer broadcast on to the Google Analytics campaign receiver
		// unchanged.
		new CampaignTrackingReceiver().onReceive(context, intent);
	}

}

// Stand-in for the Google Play services analytics SDK: no such service here. Keeps each install
// referrer it receives (getReferrers()) and sends nothing.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    /**
     * Never cleared, so it holds every referrer since the process started.
     */
    private static final List<String> REFERRERS = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            synchronized (REFERRERS) {
                REFERRERS.add(referrer);
            }
        }
    }

    public static List<String> getReferrers() {
        synchronized (REFERRERS) {
            return new ArrayList<>(REFERRERS);
        }
    }
}

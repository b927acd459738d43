package com.ebay.kijiji.application;

import android.app.Application;
import android.content.Context;

import com.ebay.kijiji.manager.EBayNotificationManager;

/**
 * The app's Application. It publishes the application Context that the managers, utils and
 * parsers read statically, then loads (or fetches) the push registration id.
 */
public class EBayApplication extends Application {

    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        EBayNotificationManager.getInstance().init();
    }
}

package com.ebay.kijiji.application;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.ebay.kijiji.manager.EBayNotificationManager;
import com.ebay.kijiji.network.NetworkManager;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.IOException;

/**
 * The app's Application. It publishes the application Context that the managers, utils and
 * parsers read statically, then loads (or fetches) the push registration id. Pictures that the
 * code addresses on the API hosts (profile pictures and covers) are fetched through the same
 * "marketplace.api" setting as the API requests; Picasso keeps them under the URLs as written.
 */
public class EBayApplication extends Application {

    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).downloader(new OkHttpDownloader(this) {
                @Override
                public Response load(Uri uri, int networkPolicy) throws IOException {
                    return super.load(Uri.parse(NetworkManager.toLocalApi(uri.toString())), networkPolicy);
                }
            }).build());
        } catch (IllegalStateException alreadySet) {
            // the process made Picasso before this Application (a host that runs the app again)
        }
        EBayNotificationManager.getInstance().init();
    }
}

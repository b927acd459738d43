package com.ebay.kijiji.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ebay.kijiji.activity.EBayActivity;
import com.ebay.kijiji.activity.WebActivity;
import com.ebay.kijiji.activity.collection.EBayAdsCollectionActivity;
import com.ebay.kijiji.activity.home.HomePageActivity;
import com.ebay.kijiji.activity.postad.PostAdActivity;
import com.ebay.kijiji.activity.search.EBaySearchResultActivity;
import com.ebay.kijiji.activity.vip.EBayVIPViewPagerActivity;
import com.ebay.kijiji.model.search.EBaySearchQuery;

import java.util.List;
import java.util.Locale;

/**
 * Opens the screen a link names. A link is scheme://screen?parameters (the app's own links) or
 * http(s)://host/screen?parameters, where screen is one of
 * - "search": the search result for the parameters EBaySearchQuery reads (q, categoryId, ...),
 * - "ad": the ad adId,
 * - "collection": the ad collection collectionId,
 * - "postad": the post-ad form (after sign-in).
 * Any other http(s) link opens in the web page screen.
 */
public class EBayDeeplinkManager {

    private static EBayDeeplinkManager instance;

    /**
     * Created on first use; synchronized so two threads calling at once cannot create two
     * instances.
     */
    public static synchronized EBayDeeplinkManager getInstance() {
        if (instance == null) {
            instance = new EBayDeeplinkManager();
        }
        return instance;
    }

    /**
     * Opens, above the home page, the screen that the activity was started for: the link of its
     * intent data, or the URL extra of a push notification. Returns false, opening nothing, when
     * there is no such link.
     */
    public boolean check(EBayActivity activity) {
        Intent intent = activity.getIntent();
        // Intent data wins over the push notification extra when both are set; with neither, the
        // link is null and nothing opens.
        String link = intent.getData() != null ? intent.getData().toString()
                : intent.getStringExtra(EBayNotificationManager.NOTIFICATION_META_PROMOTION_URL);
        Intent target = getIntent(activity, link);
        if (target == null) {
            return false;
        }
        // The home page is started first so that backing out of the target screen lands on home.
        activity.startActivity(new Intent(activity, HomePageActivity.class));
        open(activity, target);
        return true;
    }

    /**
     * Opens the screen the link names; false when it names none.
     */
    public boolean loadDeeplink(EBayActivity activity, String link) {
        Intent target = getIntent(activity, link);
        if (target == null) {
            return false;
        }
        open(activity, target);
        return true;
    }

    private void open(EBayActivity activity, Intent target) {
        // Only the post-ad form needs sign-in. getIntent always builds an intent with a class, so
        // getComponent is not null here.
        if (PostAdActivity.class.getName().equals(target.getComponent().getClassName())) {
            activity.startActivityWithLoginCheck(target);
        } else {
            activity.startActivity(target);
        }
    }

    private Intent getIntent(Context context, String link) {
        // Null, empty and blank links name no screen.
        if (link == null || link.trim().isEmpty()) {
            return null;
        }
        Uri uri = Uri.parse(link.trim());
        // An opaque URI such as mailto:a@b has no host or path to read a screen from.
        if (uri.isOpaque()) {
            return null;
        }
        boolean web = "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
        List<String> path = uri.getPathSegments();
        String screen = web ? (path.isEmpty() ? "" : path.get(0)) : uri.getHost();
        screen = screen == null ? "" : screen.toLowerCase(Locale.ENGLISH);

        if (screen.equals("search")) {
            EBaySearchQuery query;
            try {
                query = new EBaySearchQuery(uri);
            } catch (Exception e) {
                return null;
            }
            Intent intent = new Intent(context, EBaySearchResultActivity.class);
            intent.putExtra(EBaySearchResultActivity.QUERY, query);
            intent.putExtra(EBaySearchResultActivity.SEARCHTYPE, EBaySearchResultActivity.SearchType.AD);
            intent.putExtra(EBaySearchResultActivity.CREATESEARCHPAGE, true);
            return intent;
        } else if (screen.equals("ad") && uri.getQueryParameter("adId") != null) {
            Intent intent = new Intent(context, EBayVIPViewPagerActivity.class);
            intent.putExtra(EBayVIPViewPagerActivity.AD_ID, uri.getQueryParameter("adId"));
            return intent;
        } else if (screen.equals("collection") && uri.getQueryParameter("collectionId") != null) {
            Intent intent = new Intent(context, EBayAdsCollectionActivity.class);
            intent.putExtra(EBayAdsCollectionActivity.COLLECTION_ID, uri.getQueryParameter("collectionId"));
            return intent;
        } else if (screen.equals("postad")) {
            return new Intent(context, PostAdActivity.class);
        } else if (web) {
            Intent intent = new Intent(context, WebActivity.class);
            intent.putExtra("url", uri.toString());
            return intent;
        }
        return null;
    }
}

/*
 * Robolectric tests of the more page, the rating prompt, collection links, the version check at
 * launch, analytics hits with attribution events, and the discover tabs. Each test instance has
 * its own AppHost. setUp and the @After method share signedOutWithNothingUnread, so every test
 * starts and ends signed out with the feedback count at zero. setUp also records how many hits and
 * events already exist, so hits() and adjusted() see only this test's. Screens are reached through
 * home, browse and openAd, which add fixed run times for loading. The rating tests write the
 * prompt's shared preferences directly to set the browsed count, the rated flag and the last
 * prompt date.
 */
package com.ebay.kijiji.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.apptentive.android.sdk.Apptentive;
import com.ebay.kijiji.AppHost;
import com.ebay.kijiji.Launcher;
import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.WebActivity;
import com.ebay.kijiji.activity.collection.EBayAdsCollectionActivity;
import com.ebay.kijiji.activity.discover.EBayDiscoverActivity;
import com.ebay.kijiji.activity.home.HomePageActivity;
import com.ebay.kijiji.activity.profile.MoreActivity;
import com.ebay.kijiji.activity.profile.ProfileActivity;
import com.ebay.kijiji.activity.profile.SignInAndRegistrationActivity;
import com.ebay.kijiji.activity.search.EBaySearchResultActivity;
import com.ebay.kijiji.activity.vip.EBayVIPViewPagerActivity;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.manager.rating.EBayRatingManager;
import com.ebay.kijiji.model.ad.EBayAd;
import com.ebay.kijiji.utils.ACache;
import com.ebay.kijiji.utils.CriteoHelper;
import com.ebay.kijiji.view.EBayMorePageRowItem;
import com.ebay.kijiji.view.slidingTabLayout.SlidingTabLayout;
import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.ebay.kijiji.AppHost.all;
import static com.ebay.kijiji.AppHost.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The more page, the rating prompt, collections, the version check, analytics and tabs. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {

    /**
     * Title text used to find the ad's card in a list.
     */
    private static final String LAPTOP = "Gaming laptop 16GB RAM";
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh host.
     */
    private final AppHost host = new AppHost();
    /** What the analytics and attribution stand-ins held before this test. */
    private int hitsBefore, adjustBefore;

    @Before
    public void setUp() {
        signedOutWithNothingUnread();
        // The hit and event lists are static and grow across tests, so their sizes now mark where
        // this test's entries begin.
        hitsBefore = Tracker.getSentHits().size();
        adjustBefore = Adjust.getTrackedEvents().size();
    }

    /** The signed-in profile and the feedback service's count outlive a test: none before or after. */
    @After
    public void signedOutWithNothingUnread() {
        // Also runs from setUp, so a test starts clean even if an earlier test failed before its
        // own cleanup.
        AppHost.closeAll();
        EBayProfileManager.getInstance().clearLoggedProfile();
        Apptentive.setUnreadMessageCount(0);
    }

    // ---------------------------------------------------------------- the more page

    @Test
    public void theMorePageOpensItsPagesAndShowsTheVersion() throws Exception {
        AppHost.startServer();
        HomePageActivity home = home();
        home.openProfileMenuDrawer();
        host.run(300);
        // Set after the drawer is open, and the row bubble must still read 2.
        Apptentive.setUnreadMessageCount(2); // the feedback service has answers waiting
        assertEquals("2", bubble(row(home, "Settings")));
        row(home, "Settings").performClick();
        MoreActivity more = host.waitFor(MoreActivity.class, 5000);

        // The version shown on the more page is 5.11, the same value the feedback URLs carry.
        assertEquals("Version 5.11", AppHost.text(more.findViewById(R.id.PageMore_versionNumber)));
        assertEquals("2", bubble(row(more, "Help")));
        assertEquals("https://info.classifieds.example/mobile/privacy/index.html", opens(more, "Terms and conditions"));
        assertEquals("https://help.classifieds.example/", opens(more, "Help"));

        // signed out, the feedback page is told nobody; signed in, who writes
        assertEquals("https://info.classifieds.example/mobile/feedback/index.html?version=5.11&platform=Android&appCode=ANDROID", opens(more, "Feedback"));
        // Signing in from the more page's row; after two seconds the form must be destroyed and
        // the row must name the account.
        row(more, "Sign in").performClick();
        SignInAndRegistrationActivity signIn = host.submitSignIn("alice@example.com", "alice123");
        host.run(2000);
        assertTrue(signIn.isDestroyed());
        assertNotNull(row(more, "Sign out - alice@example.com"));
        // Signed in, the feedback URL adds the user's name and email, URL-encoded: a space becomes
        // %20 and @ becomes %40.
        assertEquals("https://info.classifieds.example/mobile/feedback/index.html?username=Alice%20Tan&email=alice%40example.com"
                + "&version=5.11&platform=Android&appCode=ANDROID", opens(more, "Feedback"));
    }

    // ---------------------------------------------------------------- the rating prompt

    @Test
    public void afterFifteenAdsThePromptAsksAndALowScoreLeadsToFeedback() throws Exception {
        AppHost.startServer();
        EBaySearchResultActivity results = browse("Electronics");
        // Fourteen increments plus the one that opening the ad adds reach the 15 checked below.
        for (int i = 0; i < 14; i++) EBayRatingManager.getInstance().addAdBrowsedCountForRating();
        FragmentActivity vip = openAd(results, LAPTOP);
        assertTrue(prefs().getInt(EBayRatingManager.SP_KEY_AD_BROWSED_COUNT, 0) >= 15);
        // The prompt is a DialogFragment tagged fragment_rating; null means it was not shown.
        DialogFragment prompt = prompt(vip);
        assertNotNull(prompt);

        ((RatingBar) prompt.getDialog().findViewById(R.id.RatingDialog_RatingBar)).setRating(3);
        // With three stars the neutral button leads to the feedback page, not the store.
        host.run(200);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        WebActivity feedback = host.waitFor(WebActivity.class, 5000);
        // The failure message is the URL that was actually loaded.
        assertTrue(url(feedback), url(feedback).startsWith("https://info.marketplace.example/mobile/feedback/index.html?entry.48774095=5.11&entry.1622832659="));

        // a rating is remembered: no prompt even once the quiet days are over
        feedback.finish();
        vip.finish();
        // Moves the last prompt date 16 days back, past the 15-day wait. The prompt still stays
        // away because a rating was given.
        daysSinceLastPrompt(16);
        assertNull(prompt(openAd(results, LAPTOP)));
    }

    @Test
    public void laterWaitsFifteenDaysAndAGoodScoreLeadsToTheStore() throws Exception {
        AppHost.startServer();
        EBaySearchResultActivity results = browse("Electronics");
        // Fifteen increments, plus the one from opening the ad, pass the threshold, so the prompt
        // shows.
        for (int i = 0; i < 15; i++) EBayRatingManager.getInstance().addAdBrowsedCountForRating();
        FragmentActivity vip = openAd(results, LAPTOP);
        ((AlertDialog) prompt(vip).getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(200);
        // The later choice is logged as an event with category RatingPrompt and action RateLater.
        assertTrue(events().contains("RatingPrompt/RateLater"));

        vip.finish();
        vip = openAd(results, LAPTOP);
        // Reopening the ad straight away shows no prompt, because the quiet days have not passed.
        assertNull(prompt(vip));
        vip.finish();
        daysSinceLastPrompt(16);
        vip = openAd(results, LAPTOP);
        giveAGoodScore(vip);
        // outside records the intents sent to other apps; the last is the store's.
        Intent store = host.outside.get(host.outside.size() - 1);
        assertEquals("market://details?id=com.ebay.kijiji", store.getDataString());

        // on a device with no app store (the store's intent finds no app) the store button must not crash the app
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
        vip.finish();
        // Removing the rated flag lets the prompt show again after the date is moved back.
        prefs().edit().remove(EBayRatingManager.SP_KEY_ALREADY_RATED).commit();
        daysSinceLastPrompt(16);
        vip = openAd(results, LAPTOP);
        giveAGoodScore(vip);
        // Two accept events show that the second tap was still logged, even though no store could
        // open.
        assertEquals(2, events().stream().filter("RatingPrompt/AcceptAppStoreRating"::equals).count());
    }

    /** Four stars, then the store button. */
    private void giveAGoodScore(FragmentActivity vip) {
        ((RatingBar) prompt(vip).getDialog().findViewById(R.id.RatingDialog_RatingBar)).setRating(4);
        // Lets the dialog react to the four stars before the neutral button is clicked, then lets
        // the click take effect.
        host.run(200);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.run(200);
    }

    // ---------------------------------------------------------------- collections

    @Test
    public void aCollectionLinkShowsItsAdsAndTheirSellers() throws Exception {
        // The server is started with the collection data file instead of the default data.
        AppHost.startServer("src/test/resources/more/collection.xml");
        // The launcher intent carries a collection link as its data.
        host.start(Launcher.launcherIntent().setData(Uri.parse("classifieds://collection?collectionId=ndp")));
        EBayAdsCollectionActivity collection = host.waitFor(EBayAdsCollectionActivity.class, 20000);
        // Gives the collection's ads and sellers time to load and be cached.
        host.run(1500);
        // the collection's ads that the server holds, kept in the cache under the collection's key
        List<String> ids = new ArrayList<>();
        // The ids come from the cached list in server order, so the assertion checks both content
        // and order.
        for (EBayAd ad : (List<EBayAd>) ACache.get(collection).getAsObject("ndpads")) ids.add(ad.getId());
        assertEquals(Arrays.asList("133642057", "133824221", "171841010"), ids);
        hit("screenview", "Collection/ndp");

        // the sellers, most ads first, open their profiles
        RecyclerView sellers = (RecyclerView) collection.findViewById(R.id.user_profile_scroll);
        // Three ads come from two sellers; clicking the first seller card must open profile 1002.
        assertEquals(2, sellers.getAdapter().getItemCount());
        sellers.getChildAt(0).performClick();
        assertEquals("1002", host.waitFor(ProfileActivity.class, 5000).getIntent().getStringExtra("USER_ID"));
        // The profile is closed and the collection given time to come back before an ad is opened
        // from it.
        host.current().finish();
        host.run(500);

        FragmentActivity vip = openAd(collection, "Chair in the collection");
        assertTrue(AppHost.describe(vip).contains("A chair."));
    }

    // ---------------------------------------------------------------- the version check

    @Test
    public void aNewerOptionalVersionIsOfferedAndTheAppGoesOn() throws Exception {
        AppHost.startServer();
        // The server answers version 9.0 with build 90 as optional, with a download link that has
        // no scheme.
        settings("<settings version=\"9.0(90)\" mandatory=\"false\" download-link=\"www.marketplace.example/app\""
                + " alert-message=\"Version 9.0 is out.\"/>");
        host.start(Launcher.launcherIntent());
        android.support.v7.app.AlertDialog reminder = dialog("Version 9.0 is out.");
        // An optional update offers Cancel; clicking it lets the launch continue to home.
        assertEquals("Cancel", reminder.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        reminder.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.waitFor(HomePageActivity.class, 5000);
    }

    @Test
    public void aNewerRequiredVersionMustBeDownloadedButOnlyAVersionWithItsBuildCounts() throws Exception {
        AppHost.startServer();
        settings("<settings version=\"9.0(90)\" mandatory=\"true\" download-link=\"www.marketplace.example/app\" alert-message=\"Please update.\"/>");
        Activity splash = host.start(Launcher.launcherIntent());
        dialog("Please update.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(300);
        assertEquals("http://www.marketplace.example/app", host.outside.get(host.outside.size() - 1).getDataString());
        assertTrue(splash.isDestroyed());

        splash = host.start(Launcher.launcherIntent());
        android.support.v7.app.AlertDialog prompt = dialog("Please update.");
        // The second launch offers Exit instead; it destroys the splash and leaves no screen
        // running.
        assertEquals("Exit", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(1000);
        assertTrue(splash.isDestroyed());
        assertNull(host.current());

        // a version without "(build)" is not read as a version
        settings("<settings version=\"9.0\" mandatory=\"true\" download-link=\"www.marketplace.example/app\" alert-message=\"Please update.\"/>");
        // With a version that has no build in brackets, no dialog stops the launch and home opens.
        host.start(Launcher.launcherIntent());
        host.waitFor(HomePageActivity.class, 20000);
    }

    // ---------------------------------------------------------------- analytics

    @Test
    public void screensAndEventsReachTheAnalyticsAndAttributionStandIns() throws Exception {
        AppHost.startServer();
        EBaySearchResultActivity results = browse("Electronics");
        // The first category-selection event of this test, matched by its action.
        Map<String, String> selected = hit("event", "CategorySelected");
        assertEquals("Homepage", selected.get("&ec"));
        assertEquals("Homepage", selected.get("&cd1"));
        assertEquals("1", selected.get("&cd10"));
        assertEquals("Electronics", selected.get("&cd11"));
        hit("screenview", "ResultsBrowseGrid");
        // The listing-view event's criteo_p partner parameter holds the shown ads' ids as a JSON
        // array.
        assertEquals("[\"5001\",\"5002\",\"5006\"]", adjusted(CriteoHelper.ADJUST_CRITEO_VIEW_LISTING).getPartnerParameters().get("criteo_p"));

        // an ad's screen carries the ad's dimensions: its id, category and price
        openAd(results, LAPTOP);
        // The ad's screen view carries the ad's id 5002, the value 79 and the price 900.
        Map<String, String> vip = hit("screenview", "VIP");
        assertEquals("5002", vip.get("&cd30"));
        assertEquals("79", vip.get("&cd10"));
        assertEquals("900", vip.get("&cd31"));
    }

    // ---------------------------------------------------------------- tabs

    @Test
    public void theDiscoverTabsSwitchTheirPages() throws Exception {
        AppHost.startServer();
        HomePageActivity home = home();
        // home's one tab is the top category
        assertEquals(home.getString(R.string.all_categories), tab(home, 0).getText().toString());
        // Discover is reached from the profile drawer.
        home.openProfileMenuDrawer();
        host.run(300);
        row(home, "Discover").performClick();
        EBayDiscoverActivity discover = host.waitFor(EBayDiscoverActivity.class, 5000);
        host.run(1500);
        // The pager and the tabs are found by type anywhere in the window.
        ViewPager pager = AppHost.find(discover.getWindow().getDecorView(), ViewPager.class);
        TextView ads = tab(discover, 0), users = tab(discover, 1);
        assertEquals("Ads", ads.getText().toString());
        assertEquals(0, pager.getCurrentItem());

        // Tapping a tab moves the pager to that page. The selected tab's text gets the theme
        // colour and the other tab's text turns dark.
        users.performClick();
        host.run(500);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(discover.getResources().getColor(R.color.theme_color), users.getCurrentTextColor());
        assertEquals(discover.getResources().getColor(R.color.text_dark), ads.getCurrentTextColor());
        ads.performClick();
        host.run(500);
        assertEquals(0, pager.getCurrentItem());
    }

    // ---------------------------------------------------------------- helpers

    private static TextView tab(Activity activity, int position) {
        // The tab layout's first child is the strip holding one view per tab, in order, so
        // position indexes it directly.
        SlidingTabLayout tabs = AppHost.find(activity.getWindow().getDecorView(), SlidingTabLayout.class);
        return (TextView) ((ViewGroup) tabs.getChildAt(0)).getChildAt(position);
    }

    /** Home past the terms page, given the time to settle that these tests have always had. */
    private HomePageActivity home() {
        // home() on the host passes the terms page; the extra 300 ms is the settling time these
        // tests depend on.
        HomePageActivity home = host.home();
        host.run(300);
        return home;
    }

    /** Home's tile of the category, its results loaded. */
    private EBaySearchResultActivity browse(String category) {
        // Taps the category's tile on home, then waits 1.5 s for the results to load.
        EBaySearchResultActivity results = host.browse(home(), category);
        host.run(1500);
        return results;
    }

    /** Opens the ad with this title from a list of ads. */
    private FragmentActivity openAd(Activity list, String title) {
        // A one-element array lets the lambda store the card it finds, since a lambda cannot
        // assign a local variable; until retries until the card appears.
        CardView[] card = new CardView[1];
        host.until("the ad " + title, () -> (card[0] = card(list, title)) != null);
        card[0].performClick();
        FragmentActivity vip = host.waitFor(EBayVIPViewPagerActivity.class, 5000);
        host.run(1500);
        return vip;
    }

    private static CardView card(Activity list, String title) {
        // Returns the first card holding a TextView whose text is exactly the title, or null if
        // none does.
        for (CardView card : all(list.getWindow().getDecorView(), CardView.class)) {
            for (TextView text : all(card, TextView.class)) {
                if (title.equals(text.getText().toString())) return card;
            }
        }
        return null;
    }

    private static DialogFragment prompt(FragmentActivity activity) {
        // Looks the prompt up by the tag it is shown with; null when it is not showing.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_rating");
    }

    private static SharedPreferences prefs() {
        // The preferences file name is the manager's prefix followed by the app's name; mode 0 is
        // private.
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(EBayRatingManager.SP_PREFS_NAME + app.getString(R.string.app_name), 0);
    }

    private static void daysSinceLastPrompt(int days) {
        // 24L makes the product a long. In int arithmetic the milliseconds would overflow past
        // about 24.8 days; 16 days is 1,382,400,000 ms.
        prefs().edit().putLong(EBayRatingManager.SP_KEY_LAST_RATING_PROMPT_DATE, System.currentTimeMillis() - days * 24L * 3600 * 1000).commit();
    }

    /** Category/action of each event the analytics stand-in was sent in this test. */
    private List<String> events() {
        // Keeps only hits whose type is event and joins category and action, for example
        // RatingPrompt/RateLater.
        List<String> events = new ArrayList<>();
        for (Map<String, String> hit : hits()) {
            if ("event".equals(hit.get("&t"))) events.add(hit.get("&ec") + "/" + hit.get("&ea"));
        }
        return events;
    }

    private List<Map<String, String>> hits() {
        // A view of the static list starting at the size recorded in setUp, so it holds only this
        // test's hits.
        List<Map<String, String>> all = Tracker.getSentHits();
        return all.subList(hitsBefore, all.size());
    }

    private Map<String, String> hit(String type, String name) {
        for (Map<String, String> hit : hits()) {
            // Events are matched on their action and screen views on their screen name; the first
            // match is returned.
            if (type.equals(hit.get("&t")) && name.equals("event".equals(type) ? hit.get("&ea") : hit.get("&cd"))) return hit;
        }
        // Fails with the list of all this test's hits, so the test output shows what was actually
        // sent.
        throw new AssertionError("no " + type + " " + name + " in " + hits());
    }

    private AdjustEvent adjusted(String token) {
        List<AdjustEvent> all = Adjust.getTrackedEvents();
        // Searches only the events tracked since setUp, by token.
        for (AdjustEvent e : all.subList(adjustBefore, all.size())) if (token.equals(e.getEventToken())) return e;
        throw new AssertionError("no event " + token);
    }

    /** Sets the settings document that the server answers, in its data file's form. */
    private static void settings(String settings) {
        // The server answers 204 when it accepts the new settings document.
        assertEquals("204", AppHost.call("PUT", "/mobile/apps/android/settings.xml", settings).substring(0, 3));
    }

    /** Runs the app until a dialog with this message shows (the app's dialogs are the support library's). */
    private android.support.v7.app.AlertDialog dialog(String message) {
        // Tries up to 100 rounds of 100 ms, about ten seconds of app time. The latest dialog
        // counts only while it is showing and its message text matches exactly.
        for (int i = 0; i < 100; i++) {
            host.run(100);
            Dialog d = ShadowDialog.getLatestDialog();
            TextView text = d == null || !d.isShowing() ? null : (TextView) d.findViewById(android.R.id.message);
            if (text != null && message.equals(text.getText().toString())) return (android.support.v7.app.AlertDialog) d;
        }
        throw new AssertionError("no dialog " + message);
    }

    /** Clicks a row and returns the URL of the web page it opens, which is then closed. */
    private String opens(Activity from, String row) {
        // Closing the web page and running 300 ms returns to the starting screen, so the next row
        // click works there.
        row(from, row).performClick();
        WebActivity web = host.waitFor(WebActivity.class, 5000);
        String url = url(web);
        web.finish();
        host.run(300);
        return url;
    }

    private static String url(WebActivity web) {
        // The URL the web view loaded last, as recorded by Robolectric.
        return shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    private static String bubble(EBayMorePageRowItem row) {
        TextView bubble = (TextView) row.findViewById(R.id.ItemRow_bubble);
        // null when the bubble is hidden, so a hidden count never matches a number.
        return bubble.getVisibility() == View.VISIBLE ? bubble.getText().toString() : null;
    }
}

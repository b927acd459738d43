/*
 * Robolectric tests that walk the ad pages end to end. A home screen opens category results, and a
 * card opens the swiping ad pager. Assertions then read shown text, drawables, intents sent out,
 * toasts, dialogs, the clipboard and analytics hits. Every step goes through one AppHost, whose
 * waits and clock runs let server responses, image loads and screen changes settle before a check.
 * The signed-in profile and the recently viewed ads live in manager singletons, so setup and
 * teardown reset them. The view helpers search only the page the pager shows, because neighbouring
 * pages carry views with the same ids.
 */
package com.ebay.kijiji.vip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.ebay.kijiji.AppHost;
import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.home.HomePageActivity;
import com.ebay.kijiji.activity.profile.MoreActivity;
import com.ebay.kijiji.activity.profile.ProfileActivity;
import com.ebay.kijiji.activity.search.EBaySearchResultActivity;
import com.ebay.kijiji.activity.vip.EBayVIPViewPagerActivity;
import com.ebay.kijiji.activity.vip.EBayViewItemPageActivity;
import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.manager.ad.EBayAdManager;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.handler.ObjectResponseHandler;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.model.ad.EBayAd;
import com.ebay.kijiji.model.profile.EBayProfile;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.view.EBaySliderView;
import com.ebay.kijiji.view.EBayTouchImageView;
import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.sufficientlysecure.htmltextview.HtmlTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.ebay.kijiji.AppHost.all;
import static com.ebay.kijiji.AppHost.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** View an ad, watchlist, recently viewed, report and contact. */
@RunWith(RobolectricTestRunner.class)
public class VipJobsTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    /** The signed-in profile and the recently viewed ads are kept by managers that outlive a test. */
    @Before
    public void signedOutWithNothingViewed() {
        EBayProfileManager.getInstance().clearLoggedProfile();
        // The first test asserts the exact list "5001 5002", which holds only because the list
        // starts empty here.
        EBayAdManager.getInstance().deleteAllRecentBrowses();
    }

    /** Screens left open would stay on the bus and hear the next test's events. */
    @After
    public void close() {
        AppHost.closeAll();
        // Signing out again covers tests that signed in part way through, such as through
        // host.signIn, so no session reaches the next test.
        EBayProfileManager.getInstance().clearLoggedProfile();
    }

    // ---------------------------------------------------------------- view an ad

    @Test
    public void anAdFromTheResultsShowsItsDetailsPicturesAndSellerAndSwipesToTheOthers() throws Exception {
        // The results come from the server that home() starts, and openAd returns only once the
        // ad's button bar shows.
        EBayVIPViewPagerActivity vip = openAd(results(home(), "Electronics"), "Gaming laptop 16GB RAM");
        // texts keeps shown, non-empty TextViews in tree order, so the page reads as a flat list
        // and only its leading part is pinned.
        String page = texts(currentPage(vip)).toString();
        // The page text is the assertion message, so a failure prints what was actually shown.
        assertTrue(page, page.startsWith("[Alice Tan, $900.00, Gaming laptop 16GB RAM, 4 views  1 day ago, Orchard Road, "
                + "Runs every recent game. Selling because I switched to a desktop., Details, Follow, Alice Tan, More from this seller, "
                + "iPhone 12 128GB, good condition, $450.00, 5 hours ago, Looking for a cheap Android phone, $200.00, 4 days ago, "));
        // The description is checked by its type, which confirms it renders HTML markup rather
        // than plain text.
        assertTrue(current(vip, R.id.vip_des_container_title) instanceof HtmlTextView);

        // a swipe shows the ad before it in the results, which is counted as viewed too
        swipe(vip, 1);
        // Recording the swiped-to ad is asynchronous, hence the wait; newest comes first, so 5001
        // leads and the first ad, 5002, follows.
        host.until(() -> recent().startsWith("5001"));
        assertEquals("5001 5002", recent());
        page = texts(currentPage(vip)).toString();
        assertTrue(page, page.startsWith("[Alice Tan, $450.00, iPhone 12 128GB, good condition, 12 views  5 hours ago, Tampines Central, "
                + "Used for two years, battery health 86%. Comes with box and cable."));
        // Tapping the header expands the attribute table, whose cells only then count as shown for
        // texts.
        current(vip, R.id.vip_attributes_container_header).performClick();
        assertEquals("[Brand, Apple, Condition, Used, Ad ID, 5001, Address, Tampines Central, Category, Mobile Phones, Date listed, 5 hours ago, Views, 12]",
                texts(current(vip, R.id.vip_attributes_table)).toString());

        // its two pictures load from the server; a tap opens them full size, back closes them
        SliderLayout slider = (SliderLayout) current(vip, R.id.vip_slider);
        // The wait is for a decoded bitmap, not just a slider, because the pictures arrive from
        // the server after the page shows.
        host.until(() -> slider.getCurrentSlider() != null && ((EBaySliderView) slider.getCurrentSlider()).getImageBitmap() != null);
        // The indicator has one child per picture, so two pictures give two dots.
        assertEquals(2, ((ViewGroup) current(vip, R.id.vip_images_indicator)).getChildCount());
        ((View) slides(vip).get(0).getParent().getParent()).performClick();
        host.until(() -> vip.findViewById(R.id.vip_image_viewer).isShown() && zoomed(vip) != null && zoomed(vip).getDrawable() != null);
        vip.onBackPressed();
        host.run(300);
        assertFalse(vip.findViewById(R.id.vip_image_viewer).isShown());
        // isFinishing staying false proves that back closed only the viewer and did not end the ad
        // page.
        assertFalse(vip.isFinishing());

        // the server counted the views: the first ad opened again (as a link opens it) shows it
        vip.finish();
        // Starting the pager with only an AD_ID and no result list is how a link opens it; 5002 is
        // the laptop.
        host.start(new Intent(EBayApplication.context, EBayVIPViewPagerActivity.class).putExtra(EBayVIPViewPagerActivity.AD_ID, "5002"));
        EBayVIPViewPagerActivity again = waitForDetails();
        // The first opening showed 4 views; 5 now proves the earlier visit was counted by the
        // server.
        assertEquals("5 views  1 day ago", AppHost.text(current(again, R.id.vip_date_count)));

        // turned (the screen made anew), it shows the same ad again
        again.recreate();
        // recreate builds a new activity instance, so the test waits until current() is no longer
        // the old one before looking for the page.
        host.until(() -> host.current() != again);
        assertEquals("Gaming laptop 16GB RAM", AppHost.text(current(waitForDetails(), R.id.vip_title)));
    }

    @Test
    public void anAdThatIsGoneSaysSoOnBothAdPages() throws Exception {
        // The server is started directly, since this test opens ad pages without the home screen.
        AppHost.startServer();
        EBayVIPViewPagerActivity vip = host.start(new Intent(EBayApplication.context, EBayVIPViewPagerActivity.class)
                .putExtra(EBayVIPViewPagerActivity.AD_ID, "9999"));
        // 9999 is an id the server has no ad for; the pager is expected to say so on its own
        // screen.
        host.until("the error", () -> AppHost.describe(vip).contains("Ad was not found"));

        // the single-ad page drops its loading bar and says so in a dialog
        EBayViewItemPageActivity page = host.start(new Intent(EBayApplication.context, EBayViewItemPageActivity.class)
                .putExtra(EBayViewItemPageActivity.AD_ID, "9999"));
        // The single-ad page reports through a dialog, so the latest dialog's window is searched
        // instead of the activity.
        host.until("the dialog", () -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Ad was not found"));
        // Extra clock time lets the loading bar go away before the test checks that it is gone.
        host.run(800);
        assertFalse(AppHost.describe(page).contains("Loading ad details"));
    }

    // ---------------------------------------------------------------- watchlist

    @Test
    public void watchingAsksToSignInThenReachesTheServerAndShowsOnTheAdTheResultsAndTheWatchlist() throws Exception {
        HomePageActivity home = home();
        EBaySearchResultActivity results = results(home, "Electronics");
        EBayVIPViewPagerActivity vip = openAd(results, "Gaming laptop 16GB RAM");
        ImageView watch = (ImageView) current(vip, R.id.vip_button_bookmark);
        watch.performClick();
        host.signIn("ben@example.com", "ben12345");
        assertSame(vip, host.current());
        // The first tap only asked for sign-in, so after signing in the star is still off until
        // the second tap.
        assertEquals(R.drawable.liked_off, resId(watch));
        watch.performClick();
        assertEquals(R.drawable.liked_on, resId(watch));
        // The star flips at once, but the id reaches the manager's watch list only after the
        // server call, hence the wait.
        host.until(() -> EBayAdManager.getInstance().getAllWatchListAdsID().contains("5002"));

        // opened from the seller's row on another of their ads, it is still watched
        host.start(new Intent(EBayApplication.context, EBayVIPViewPagerActivity.class).putExtra(EBayVIPViewPagerActivity.AD_ID, "5001"));
        EBayVIPViewPagerActivity other = waitForDetails();
        View sellerAds = current(other, R.id.vip_seller_items);
        host.until(() -> texts(sellerAds).contains("Gaming laptop 16GB RAM"));
        // Each view on the seller row is scanned, and the laptop's card is tapped, which opens
        // another pager on top.
        for (View card : all(sellerAds, View.class)) {
            if (card.getId() == R.id.cardRecycleView && texts(card).contains("Gaming laptop 16GB RAM")) card.performClick();
        }
        host.until(() -> host.current() != other);
        assertEquals(R.drawable.liked_on, resId((ImageView) current(waitForDetails(), R.id.vip_button_bookmark)));
        assertTrue(EBayAdManager.getInstance().getAllWatchListAdsID().contains("5002"));
        host.current().finish();
        other.finish();
        // Finishing the two pagers opened on top brings back the first one.
        host.until(() -> host.current() == vip);

        // opened by its id (as a link opens it), it is still watched
        host.start(new Intent(EBayApplication.context, EBayVIPViewPagerActivity.class).putExtra(EBayVIPViewPagerActivity.AD_ID, "5002"));
        assertEquals(R.drawable.liked_on, resId((ImageView) current(waitForDetails(), R.id.vip_button_bookmark)));
        assertTrue(EBayAdManager.getInstance().getAllWatchListAdsID().contains("5002"));
        host.current().finish();
        host.until(() -> host.current() == vip);

        vip.finish();
        host.until(() -> host.current() == results);
        host.run(300);
        // More than one card means the loop checks both the watched laptop and at least one
        // unwatched ad.
        assertTrue(cards(results).size() > 1);
        for (View card : cards(results)) {
            boolean watched = texts(card).contains("Gaming laptop 16GB RAM");
            // Result cards use like_on and like_off, while the ad page uses liked_on and
            // liked_off.
            assertEquals(watched ? R.drawable.like_on : R.drawable.like_off, resId((ImageView) card.findViewById(R.id.eBayAdGridViewBookmark)));
        }

        // the watchlist comes from the server; unwatching there reaches it too
        results.finish();
        // Tab 1 is the watchlist; reading getChildAt(1) relies on the pager's children being in
        // tab order.
        ViewPager tabs = profileTab(home, 1);
        String list = texts(tabs.getChildAt(1)).toString();
        assertTrue(list, list.startsWith("[Gaming laptop 16GB RAM, $900.00, 1 day ago"));
        assertFalse(list, list.contains("Looking for"));
        // Tapping the star on the watchlist card unwatches the ad; the id leaves the manager only
        // once the server answers.
        star(tabs.getChildAt(1), "Gaming laptop 16GB RAM").performClick();
        host.until(() -> !EBayAdManager.getInstance().getAllWatchListAdsID().contains("5002"));
        // The profile is closed and opened again so the tab reloads from the server without the
        // laptop.
        host.current().finish();
        tabs = profileTab(home, 1);
        assertFalse(texts(tabs.getChildAt(1)).toString().contains("Gaming laptop"));
    }

    // ---------------------------------------------------------------- recently viewed

    @Test
    public void viewedAdsAreListedNewestFirstAndClearingStartsTheListAfresh() throws Exception {
        HomePageActivity home = home();
        // Signs in directly through the manager without the sign-in screen; the handlers are empty
        // because the wait below checks the outcome.
        EBayProfileManager.getInstance().login(new ObjectResponseHandler<EBayProfile>() {
            public void onSuccess(EBayProfile profile) {
            }

            public void onFailure(EBayResponseException e) {
            }
        }, "alice@example.com", "alice123", new EBayAPIRequestManager(home), "login");
        host.until(() -> EBayProfileManager.getInstance().isLogged());
        // Clearing through the settings page makes the list and its tab count start at zero.
        clearHistory(home);
        view(home, "Free sofa, must collect");
        view(home, "Washing machine 7kg");
        ViewPager tabs = profileTab(home, 2);
        String list = texts(tabs.getChildAt(2)).toString();
        // Newest first: the washing machine, viewed last, leads, and the sofa follows.
        assertTrue(list, list.startsWith("[Washing machine 7kg, $120.00, 2 days ago, Free sofa, must collect, Free, 2 hours ago"));
        // The tab title carries the number of viewed ads.
        assertTrue(AppHost.describe(host.current()).contains("Recently viewed (2)"));
        host.current().finish();

        clearHistory(home);
        view(home, "Free sofa, must collect");
        tabs = profileTab(home, 2);
        list = texts(tabs.getChildAt(2)).toString();
        assertTrue(list, list.startsWith("[Free sofa, must collect") && !list.contains("Washing"));
        assertTrue(AppHost.describe(host.current()).contains("Recently viewed (1)"));
        host.current().finish();

        // past fifty ads the oldest goes, and its id with it: viewed again, it comes back first
        for (int i = 0; i < 50; i++) {
            EBayAd ad = EBayAdManager.getInstance().getAllRecentBrowses().getLast(); // a copy of the sofa
            ad.setId("old" + i);
            EBayAdManager.getInstance().addRecentBrowse(ad);
        }
        // Forty-nine copies fill the list to 50 with the sofa still last; the fiftieth copy,
        // old49, pushes the sofa out, so 5003 is gone and the size stays 50.
        assertEquals(50, EBayAdManager.getInstance().getAllRecentBrowses().size());
        assertFalse(recent().contains("5003"));
        view(home, "Free sofa, must collect");
        // Viewing the sofa again puts 5003 first and drops the now oldest old0, which leaves "5003
        // old49 … old1".
        assertTrue(recent(), recent().startsWith("5003 old49") && recent().endsWith(" old1"));
    }

    // ---------------------------------------------------------------- report

    @Test
    public void aReportTakesAReasonFromTheServerAndIsSentWithEmailAndComment() throws Exception {
        EBayVIPViewPagerActivity vip = openAd(results(home(), "Home & Garden"), "Free sofa, must collect");
        // report returns the fields in layout order, the email first and then the comment.
        List<EditText> fields = report(vip, "Prohibited item");
        fields.get(0).setText("carol@example.com");
        fields.get(1).setText("Sold for money elsewhere");
        send();
        // Success shows only as a toast, so the test waits for its text.
        host.until(() -> "Ad reported, thank you".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aReportWithoutAValidEmailIsRefused() throws Exception {
        EBayVIPViewPagerActivity vip = openAd(results(home(), "Home & Garden"), "Free sofa, must collect");
        // The count before the report is kept, so later checks compare by difference rather than
        // by an absolute total.
        int failed = hits("ReportAdFail");
        // no email: the field says so, and the server refuses the report
        List<EditText> fields = report(vip, "Spam or scam");
        fields.get(1).setText("Asks for a deposit first");
        send();
        assertEquals("Please enter your email", String.valueOf(fields.get(0).getError()));
        // A refusal has no other visible sign, so it is counted through its analytics event.
        host.until(() -> hits("ReportAdFail") == failed + 1);
        // a malformed one is refused by the server too
        fields = report(vip, "Spam or scam");
        // This value has no @ and is sent as it is, to see the server refuse it.
        fields.get(0).setText("carol.example.com");
        send();
        host.until(() -> hits("ReportAdFail") == failed + 2);
        // The latest toast must not be the success message.
        assertFalse("Ad reported, thank you".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---------------------------------------------------------------- contact

    @Test
    public void theSellerIsCalledAndTheAdSharedThroughOtherAppsButNotMessagedByItsOwner() throws Exception {
        // Twitter is on the device: its share icon shows
        ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A launcher entry for this component in the shadow package manager makes the app count as
        // installed, so its share icon shows.
        shadowOf(EBayApplication.context.getPackageManager()).addActivityIfNotPresent(twitter);
        shadowOf(EBayApplication.context.getPackageManager()).addIntentFilterForActivity(twitter, launcher);
        EBayVIPViewPagerActivity vip = openAd(results(home(), "Electronics"), "Gaming laptop 16GB RAM");
        // The expected link carries the ad id 5002.
        String link = "https://www.marketplace.example/ad?adId=5002";

        current(vip, R.id.vip_button_call).performClick();
        host.run(200);
        AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
        // The call dialog shows the seller's number.
        assertEquals("Call 91234567", shadowOf(call).getMessage().toString());
        // The neutral button starts dialing; host.outside holds the intents the app sent out,
        // checked here by index.
        call.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.until(() -> host.outside.size() == 1);
        assertEquals(Intent.ACTION_DIAL, host.outside.get(0).getAction());
        assertEquals("tel:91234567", host.outside.get(0).getDataString());

        current(vip, R.id.vip_share_more).performClick();
        host.until(() -> host.outside.size() == 2);
        // More wraps the send intent in a chooser, so the inner intent is read from EXTRA_INTENT.
        Intent share = host.outside.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Gaming laptop 16GB RAM " + link, share.getStringExtra(Intent.EXTRA_TEXT));

        current(vip, R.id.vip_share_twitter).performClick();
        host.until(() -> host.outside.size() == 3);
        // The direct share is addressed to the registered package instead of a chooser.
        assertEquals("com.twitter.android", host.outside.get(2).getPackage());
        assertEquals("Gaming laptop 16GB RAM " + link, host.outside.get(2).getStringExtra(Intent.EXTRA_TEXT));

        // Copying the link sends no intent out; it fills the clipboard and shows a toast.
        current(vip, R.id.vip_share_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) vip.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast());

        // a message needs a signed-in user, and the seller cannot write to themselves
        current(vip, R.id.vip_button_message).performClick();
        // The first tap asked for sign-in; the account signed in is the seller, the ad's owner, so
        // the next tap is refused.
        host.signIn("alice@example.com", "alice123");
        current(vip, R.id.vip_button_message).performClick();
        host.run(300);
        // The refusal is a dialog over the same ad page, not a new screen.
        assertSame(vip, host.current());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("You cannot send a message to yourself"));
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the ad with this title from the results of Home & Garden, and goes back home. */
    private void view(HomePageActivity home, String title) {
        // Each helper first waits for home to be current, as the screen before it may still be
        // finishing.
        host.until(() -> host.current() == home);
        EBaySearchResultActivity results = results(home, "Home & Garden");
        // openAd waits for the details to load, so the viewing is recorded before the pager is
        // closed.
        openAd(results, title).finish();
        host.until(() -> host.current() == results);
        results.finish();
    }

    /** Clear browsing history on the settings page that the profile menu opens. */
    private void clearHistory(HomePageActivity home) {
        host.until(() -> host.current() == home);
        home.openProfileMenuDrawer();
        host.run(300);
        row(home, "Settings").performClick();
        MoreActivity more = host.waitFor(MoreActivity.class, 5000);
        row(more, "Clear browsing history").performClick();
        // The confirmation dialog must be up before its positive button is pressed.
        host.run(300);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        more.finish();
    }

    /** Taps "Report this ad", checks that the reasons are the server's, picks one and returns the email and comment fields. */
    private List<EditText> report(EBayVIPViewPagerActivity vip, String reason) {
        current(vip, R.id.vip_button_report).performClick();
        // The reason list comes from the server, so the wait is for a dialog that has a list view.
        host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < reasons.getListView().getAdapter().getCount(); i++) names.add((String) reasons.getListView().getAdapter().getItem(i));
        // The reasons are pinned exactly, in the server's order.
        assertEquals("[Spam or scam, Prohibited item, Wrong category, Duplicate ad, Other]", names.toString());
        shadowOf(reasons).clickOnItem(names.indexOf(reason));
        host.run(200);
        // Picking a reason opens a second dialog, which holds the email and comment fields.
        return all(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class);
    }

    private void send() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // reset forgets the dialog just used, so a later report() waits for the new dialog instead
        // of finding this one.
        ShadowAlertDialog.reset();
        host.run(200);
    }

    /** Analytics events with this action sent so far. */
    private static int hits(String action) {
        int n = 0;
        // &ea is the event-action field of an analytics hit.
        for (Map<String, String> hit : Tracker.getSentHits()) if (action.equals(hit.get("&ea"))) n++;
        return n;
    }

    /** Opens the own profile from home's bottom bar and shows this tab (1 the watchlist, 2 the recently viewed ads). */
    private ViewPager profileTab(HomePageActivity home, int tab) {
        host.until(() -> host.current() == home);
        home.findViewById(R.id.MainPage_tabProfileLty).performClick();
        ProfileActivity profile = host.waitFor(ProfileActivity.class, 5000);
        // Fixed clock runs let the profile load and the tab switch settle before the tab is read.
        host.run(1000);
        ViewPager tabs = (ViewPager) profile.findViewById(R.id.svp_pager);
        tabs.setCurrentItem(tab);
        host.run(1500);
        return tabs;
    }

    /** The watch star on the card of the ad with this title. */
    private static ImageView star(View root, String title) {
        for (View v : all(root, View.class)) {
            // A card matches by its id and by having the title among its shown texts.
            if (v.getId() == R.id.cardRecycleView && texts(v).contains(title)) return (ImageView) v.findViewById(R.id.eBayAdGridViewBookmark);
        }
        throw new AssertionError("no card " + title);
    }

    private static int resId(ImageView view) {
        // Robolectric records the resource a drawable was created from, so icons are compared by
        // resource id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private HomePageActivity home() throws Exception {
        // The server must be running before home starts, because home loads its content from it.
        AppHost.startServer();
        return host.home();
    }

    /** Taps the home tile of a category and waits for its ads. */
    private EBaySearchResultActivity results(HomePageActivity home, String category) {
        EBaySearchResultActivity results = host.browse(home, category);
        // A card appearing shows that the server's results have arrived.
        host.until(() -> !cards(results).isEmpty());
        return results;
    }

    private static List<View> cards(Activity activity) {
        List<View> cards = new ArrayList<>();
        for (View v : all(activity.getWindow().getDecorView(), View.class)) if (v.getId() == R.id.cardRecycleView) cards.add(v);
        return cards;
    }

    /** Taps the card of the ad with this title and waits until the ad page has loaded its details. */
    private EBayVIPViewPagerActivity openAd(Activity list, String title) {
        // Cards match when one of their shown texts contains the title.
        for (View card : cards(list)) if (texts(card).contains(title)) card.performClick();
        return waitForDetails();
    }

    private EBayVIPViewPagerActivity waitForDetails() {
        EBayVIPViewPagerActivity vip = host.waitFor(EBayVIPViewPagerActivity.class, 5000);
        // The null check covers a pager that has no page yet; a shown button bar on the current
        // page marks the details as loaded.
        host.until(() -> vip.findViewById(R.id.vip_button_bar) != null && current(vip, R.id.vip_button_bar).isShown());
        host.run(300);
        return vip;
    }

    /** The page of the ad that shows. */
    private static View currentPage(EBayVIPViewPagerActivity vip) {
        ViewPager pager = (ViewPager) vip.findViewById(R.id.svp_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page in view is the one whose left edge equals the scroll offset: with width
            // 1080, page 1 sits at 1080, so a scrollX of 1080 picks it.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        throw new AssertionError("no current page");
    }

    /** The view with this id on the page of the ad that shows. */
    private static View current(EBayVIPViewPagerActivity vip, int id) {
        // Searching only the current page avoids matching the same id on the neighbouring pages
        // the pager keeps.
        return currentPage(vip).findViewById(id);
    }

    /** A drag to the previous (1) or next (-1) page; computeScroll stands in for the frames a device draws as the page settles. */
    private void swipe(EBayVIPViewPagerActivity vip, int direction) {
        ViewPager pager = (ViewPager) vip.findViewById(R.id.svp_pager);
        pager.beginFakeDrag();
        // With direction 1 on a 1080-wide pager this drags 540 pixels right, toward the previous
        // page.
        pager.fakeDragBy(direction * pager.getWidth() / 2f);
        pager.endFakeDrag();
        // Fifty rounds of 20 ms give the settling page about one second of clock.
        for (int i = 0; i < 50; i++) {
            pager.computeScroll();
            host.run(20);
        }
    }

    private static EBayTouchImageView zoomed(Activity vip) {
        return AppHost.find(vip.findViewById(R.id.vip_image_viewer), EBayTouchImageView.class);
    }

    private static List<ImageView> slides(EBayVIPViewPagerActivity vip) {
        List<ImageView> slides = new ArrayList<>();
        for (ImageView v : all(current(vip, R.id.vip_slider), ImageView.class)) {
            // Only shown images that have a drawable count, so slides that are not loaded or are
            // off screen are skipped.
            if (v.getId() == R.id.sliderTargetImage && v.isShown() && v.getDrawable() != null) slides.add(v);
        }
        return slides;
    }

    /** The ids of the recently viewed ads, newest first. */
    private static String recent() {
        StringBuilder b = new StringBuilder();
        // Joins the ids with single spaces in the manager's order, for example "5001 5002".
        for (EBayAd ad : EBayAdManager.getInstance().getAllRecentBrowses()) b.append(b.length() == 0 ? "" : " ").append(ad.getId());
        return b.toString();
    }

    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // Hidden and empty TextViews are dropped, so the list matches what a user reads on screen.
        for (TextView t : all(root, TextView.class)) if (t.isShown() && t.getText().length() > 0) texts.add(t.getText().toString());
        return texts;
    }

}

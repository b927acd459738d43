/*
 * Robolectric tests that start the app through its splash screen with view links, with a promotion
 * extra, and with an install-referrer broadcast, then check which screens end up shown. Each test
 * starts the local server and a fresh AppHost and clears the signed-in profile. The @After hook
 * closes every screen so the next test starts empty. The open helper is the shared path: it starts
 * the splash with an ACTION_VIEW intent, waits for the splash to finish, then waits up to ten
 * seconds for the expected screen.
 */
package com.ebay.kijiji.message;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ebay.kijiji.AppHost;
import com.ebay.kijiji.activity.home.HomePageActivity;
import com.ebay.kijiji.activity.postad.PostAdActivity;
import com.ebay.kijiji.activity.search.EBaySearchResultActivity;
import com.ebay.kijiji.activity.splash.EBaySplashActivity;
import com.ebay.kijiji.activity.vip.EBayVIPViewPagerActivity;
import com.ebay.kijiji.manager.EBayNotificationManager;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.service.GCMRegistrationIntentService;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static com.ebay.kijiji.message.MessageJobsTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Links that start the app at the splash, and the install referrer. */
@RunWith(RobolectricTestRunner.class)
public class DeeplinkJobsTest {

    @After
    public void closeScreens() {
        // Runs after every test, failed ones included, so screens a test leaves open are not found
        // by the next test's waitFor or shown().
        AppHost.closeAll();
    }

    @Test
    public void aLinkOpensTheAdSearchOrPostAdScreenItNamesAboveHome() throws Exception {
        AppHost.startServer();
        EBayProfileManager.getInstance().clearLoggedProfile();
        AppHost host = new AppHost();

        EBayVIPViewPagerActivity ad = open(host, "https://www.marketplace.example/ad?adId=5003", EBayVIPViewPagerActivity.class);
        host.until(() -> AppHost.describe(ad).contains("Free sofa, must collect"));
        // shown() lists screen descriptions in the order they were started. The ad is last, so the
        // entry before it must be home, which proves the ad opened above home rather than in its
        // place.
        assertTrue(host.shown().get(host.shown().size() - 2).startsWith("== HomePageActivity"));

        EBaySearchResultActivity search = open(host, "https://www.marketplace.example/search?q=iphone", EBaySearchResultActivity.class);
        host.until(() -> AppHost.describe(search).contains("1 results for \"iphone\""));

        // posting needs an account: sign in first, then the form opens
        open(host, "https://www.marketplace.example/postad", HomePageActivity.class);
        // The link lands on home because the user is signed out; once sign-in succeeds the form is
        // expected within ten seconds.
        host.signIn("alice@example.com", "alice123");
        host.waitFor(PostAdActivity.class, 10000);

        // a link that names no screen: the splash goes home its own way (terms first time there)
        open(host, "app://nothing", HomePageActivity.class);
        // With n screens recorded, the last two must be home followed by the terms web page.
        int n = host.shown().size();
        assertTrue(host.shown().get(n - 2).startsWith("== HomePageActivity") && host.shown().get(n - 1).startsWith("== WebActivity [Terms"));
    }

    @Test
    public void aPromotionsLinkOpensItsScreenOnceThoughTheLoadingCheckPassesTwice() throws Exception {
        AppHost.startServer();
        EBayProfileManager.getInstance().clearLoggedProfile();
        AppHost host = new AppHost();
        EBaySplashActivity splash = host.start(new Intent(app(), EBaySplashActivity.class)
                .putExtra(EBayNotificationManager.NOTIFICATION_META_PROMOTION_URL, "https://www.marketplace.example/ad?adId=5003"));
        // the server's answers are in before push registration reports, and it reports twice (a token refresh)
        for (int i = 0; i < 300 && !loaded(splash); i++) {
            // Advancing the paused main looper by 50 ms runs posted work and timers, and the 20 ms
            // sleep gives background threads time to deliver. The loop stops after 300 rounds even
            // if loading never finishes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // Fails here rather than sending the broadcasts early, because the test needs the reports
        // to arrive after all three answers.
        assertTrue(loaded(splash));
        // Two identical REGISTRATION_COMPLETE broadcasts. The count below proves the second one
        // does not start the ad a second time.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(GCMRegistrationIntentService.REGISTRATION_COMPLETE));
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(GCMRegistrationIntentService.REGISTRATION_COMPLETE));
        host.waitFor(EBayVIPViewPagerActivity.class, 10000);
        // An extra second gives a late second start of the ad time to be recorded before the
        // screens are counted.
        host.run(1000);
        int ads = 0;
        for (String screen : host.shown()) if (screen.startsWith("== EBayVIPViewPagerActivity")) ads++;
        assertEquals(1, ads);
    }

    /** The splash's own flags for the server's three answers. */
    private static boolean loaded(EBaySplashActivity splash) {
        // Reads private boolean fields by reflection. The names must match the activity's fields
        // exactly, or getField fails.
        for (String flag : new String[]{"catLoaded", "locationLoaded", "promotionLoaded"}) {
            if (!ReflectionHelpers.<Boolean>getField(splash, flag)) return false;
        }
        return true;
    }

    @Test
    public void theInstallReferrerIsHandedToCampaignTracking() {
        // Uses the Play Store install-referrer action; idle() then runs the receiver on the main
        // looper before the referrer list is checked.
        app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=mail&utm_campaign=spring"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CampaignTrackingReceiver.getReferrers().contains("utm_source=mail&utm_campaign=spring"));
    }

    /** Another app opens a link with the app: the splash starts with it, loads, and hands it on. */
    private static <T extends Activity> T open(AppHost host, String link, Class<T> screen) {
        // setClass targets the splash explicitly, so the view intent is not resolved through
        // intent filters.
        EBaySplashActivity splash = host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app(), EBaySplashActivity.class));
        // Waiting for the splash to finish first ensures the screen found next is the one the
        // splash handed the link to.
        host.until(splash::isFinishing);
        return host.waitFor(screen, 10000);
    }
}

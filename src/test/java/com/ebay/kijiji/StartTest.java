/*
 * Starts the app from its launcher intent under Robolectric and checks what the splash screen
 * does. On a normal load it opens home with its categories, with the terms page shown once on top.
 * It still reaches home after a pause and resume during loading. Offline, it offers a retry that
 * works once a server answers. When the server returns an error document, it shows that document
 * and exits on the negative button. `AppHost` drives simulated time through `run` and `waitFor`,
 * and each test closes its screens afterwards.
 */
package com.ebay.kijiji;

import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;

import com.ebay.kijiji.activity.WebActivity;
import com.ebay.kijiji.activity.home.HomePageActivity;
import com.ebay.kijiji.activity.splash.EBaySplashActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Closes every screen a test opened, so the next test starts from the launcher again.
     */
    @After
    public void closeScreens() {
        AppHost.closeAll();
    }

    @Test
    public void theSplashLoadsFromTheServerAndOpensHomeWithItsCategories() throws Exception {
        // Each test gets a new local server.
        AppHost.startServer();
        AppHost host = new AppHost();
        host.start(Launcher.launcherIntent());
        HomePageActivity home = host.waitFor(HomePageActivity.class, 20000);
        String screen = AppHost.describe(home);
        // The screen description is the failure message, so a missing category shows what was on
        // screen instead.
        assertTrue(screen, screen.contains("Electronics") && screen.contains("Cars & Vehicles"));

        // the terms show once, above home, until Done
        WebActivity terms = host.waitFor(WebActivity.class, 5000);
        // The terms page sits above home as the current screen.
        assertSame(terms, host.current());
        terms.findViewById(R.id.web_finish_button).performClick();
        // Gives the button's click time to finish before checking that home is current again.
        host.run(200);
        assertSame(home, host.current());
    }

    @Test
    public void theSplashStillOpensHomeWhenTheUserLeavesAndComesBackWhileItLoads() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        EBaySplashActivity splash = host.start(Launcher.launcherIntent());
        // away and back before push registration (a service the host starts on its next run) reports
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(splash);
        instrumentation.callActivityOnResume(splash);
        // The loading still ends in home, and the splash finishes itself.
        host.waitFor(HomePageActivity.class, 20000);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void offlineTheSplashOffersARetryThatLoadsOnceTheServerAnswers() throws Exception {
        // Binding to port 0 takes a free port; closing it straight away leaves an address where
        // connections are refused.
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("marketplace.api", "http://127.0.0.1:" + closed.getLocalPort());
        closed.close();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The original network info is kept so it can be restored before the retry.
        shadowOf(cm).setActiveNetworkInfo(null);

        AppHost host = new AppHost();
        EBaySplashActivity splash = host.start(Launcher.launcherIntent());
        AlertDialog dialog = waitForDialog(host);
        // The offline dialog's positive button is the retry.
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // The server and the network come back before the retry is pressed, so the second load can
        // succeed.
        AppHost.startServer();
        shadowOf(cm).setActiveNetworkInfo(online);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(HomePageActivity.class, 20000);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void anErrorDocumentIsShownAndExitClosesTheSplash() throws Exception {
        // a base URL under which the server knows no resource: each answer is its error document
        System.setProperty("marketplace.api", AppHost.startServer() + "/retired");
        // The splash loads against the base URL set just above.
        AppHost host = new AppHost();
        EBaySplashActivity splash = host.start(Launcher.launcherIntent());
        AlertDialog dialog = waitForDialog(host);
        // The dialog's message is the server's error document.
        String text = AppHost.text(dialog.findViewById(android.R.id.message));
        assertTrue(text, text.startsWith("No such resource: GET /"));

        // The negative button is the exit; a short run lets the splash finish.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(100);
        assertTrue(splash.isFinishing());
    }

    private static AlertDialog waitForDialog(AppHost host) {
        // Polls for up to 200 steps of 50 ms of host time until the latest dialog is an
        // `AlertDialog`.
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) host.run(50);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }
}

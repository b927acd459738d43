package com.ebay.kijiji;

import android.content.Intent;

import com.ebay.kijiji.activity.home.HomePageActivity;
import com.ebay.kijiji.activity.splash.EBaySplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): runs the app from its launcher activity under Robolectric, its host here,
 * against the API stand-in on this machine, and prints each screen as it opens. Robolectric runs
 * code only through a JUnit runner, so the run is handed to one; it is not a test.
 */
public class Launcher {

    public static void main(String[] args) {
        // Robolectric sets up the Android environment only inside its JUnit runner, so the run
        // goes through JUnitCore.
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status 0 only when the run passed; failures are printed first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {

        @Test
        public void start() throws Exception {
            // The server starts before the app, so the base property is set when the splash loads.
            System.out.println("API stand-in at " + AppHost.startServer());
            AppHost host = new AppHost().printing();
            host.start(launcherIntent());
            host.waitFor(HomePageActivity.class, 30000);
            // Keeps running so that screens opening after home, such as the terms page, are
            // printed too.
            host.run(2000);
        }
    }

    public static Intent launcherIntent() {
        // MAIN with LAUNCHER on the splash class, as a launcher sends it.
        return new Intent(RuntimeEnvironment.getApplication(), EBaySplashActivity.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }
}

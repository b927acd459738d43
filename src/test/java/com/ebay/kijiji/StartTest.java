package com.ebay.kijiji;

import com.ebay.kijiji.activity.WebActivity;
import com.ebay.kijiji.activity.home.HomePageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theSplashLoadsFromTheServerAndOpensHomeWithItsCategories() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.start(Launcher.launcherIntent());
        HomePageActivity home = host.waitFor(HomePageActivity.class, 20000);
        host.run(500);
        String screen = AppHost.describe(home);
        assertTrue(screen, screen.contains("Electronics") && screen.contains("Cars & Vehicles"));
        assertTrue(host.shown().get(1), host.shown().get(1).startsWith("== " + WebActivity.class.getSimpleName()));
    }
}

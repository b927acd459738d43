package com.ebay.kijiji;

import com.ebay.kijiji.activity.WebActivity;
import com.ebay.kijiji.activity.home.HomePageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theSplashLoadsFromTheServerAndOpensHomeWithItsCategories() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.start(Launcher.launcherIntent());
        HomePageActivity home = host.waitFor(HomePageActivity.class, 20000);
        String screen = AppHost.describe(home);
        assertTrue(screen, screen.contains("Electronics") && screen.contains("Cars & Vehicles"));

        // the terms show once, above home, until Done
        WebActivity terms = host.waitFor(WebActivity.class, 5000);
        assertSame(terms, host.current());
        terms.findViewById(R.id.web_finish_button).performClick();
        host.run(200);
        assertSame(home, host.current());
    }
}

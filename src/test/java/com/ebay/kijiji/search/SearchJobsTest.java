/*
 * Robolectric tests that drive the search screens end to end against a stub server fed from an XML
 * data file. They cover browsing a category from a home tile, narrowing and sorting results in the
 * filter drawer, keyword suggestions and recent searches, paging and pull-to-refresh, and the
 * location tree. Each test calls home(), which starts the server and a new AppHost, then reaches a
 * results screen through a tile (browse) or the search screen (searchScreen then submit). loaded
 * and shown let the host run for fixed spans so asynchronous loads finish before assertions read
 * the view tree. The host field is shared by every helper, and signOut resets it between tests.
 */
package com.ebay.kijiji.search;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ebay.kijiji.AppHost;
import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.home.HomePageActivity;
import com.ebay.kijiji.activity.postad.PostAdActivity;
import com.ebay.kijiji.activity.postad.stacklist.EBayStackListView;
import com.ebay.kijiji.activity.search.EBayRecentSearchActivity;
import com.ebay.kijiji.activity.search.EBaySearchResultActivity;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.category.EBayCategorySuggestionManager;
import com.ebay.kijiji.manager.handler.ObjectResponseHandler;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.model.location.EBayLocation;
import com.ebay.kijiji.model.profile.EBayProfile;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.view.EBayPostAdField;
import com.ebay.kijiji.view.viewHolder.EBayAdGridViewHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static com.ebay.kijiji.AppHost.all;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    /**
     * Set by home(), so every helper that uses it needs home() or browse() to have run earlier in
     * the same test.
     */
    private AppHost host;

    /**
     * Runs after every test, passed or failed: closes screens left open and drops the profile that
     * editAd5001 signs in on the manager singleton.
     */
    @After
    public void signOut() {
        AppHost.closeAll();
        EBayProfileManager.getInstance().clearLoggedProfile();
    }

    /** From the launcher to home, past the terms page; the screen is a touch screen. */
    private HomePageActivity home(String dataFile) throws Exception {
        // Started before the host is built and home is opened; the data file fixes every ad that
        // the later title lists and counts expect.
        AppHost.startServer(dataFile);
        // Touch mode is set before any activity starts, so the screens begin in the state the doc
        // comment describes.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        host = new AppHost();
        return host.home();
    }

    /** Home's tile of the category, its results loaded. */
    private EBaySearchResultActivity browse(String category) throws Exception {
        // Every tile browse uses the shared marketplace data, whose Electronics ads the expected
        // title lists below are written for.
        HomePageActivity home = home("stubs/server/data/marketplace.xml");
        return loaded(host.browse(home, category));
    }

    /**
     * Lets the host run 1500 ms for a results load and returns the same activity, so it can wrap a
     * call that yields the screen; tests call it again after each filter change because the list
     * reloads in place.
     */
    private <T extends Activity> T loaded(T results) {
        host.run(1500);
        return results;
    }

    /** The ad titles of the result list's rows, in order (each row bound as the list binds it). */
    private List<String> titles(Activity results) {
        // Takes the first RecyclerView in the window, so the results screen is expected to hold a
        // single list.
        RecyclerView list = AppHost.find(results.getWindow().getDecorView(), RecyclerView.class);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Rows are created and bound through the adapter instead of being read from laid-out
            // children, so rows beyond the visible area count too; for example, all 84 book ads
            // later, not just those on screen.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            // Only ad grid rows add a title; rows of other view types are skipped, so the list's
            // size equals the number of ads.
            if (row instanceof EBayAdGridViewHolder) titles.add(((EBayAdGridViewHolder) row).title.getText().toString());
        }
        return titles;
    }

    /** Taps the drawer's row that shows this text. */
    private void tap(Activity activity, String text) {
        // Searches only inside the drawer's message_layout, so the same text elsewhere on screen
        // is ignored, and the first exact match wins.
        for (TextView t : all(activity.findViewById(R.id.message_layout), TextView.class)) {
            if (t.getText().toString().equals(text)) {
                ((View) t.getParent()).performClick();
                host.run(300);
                return;
            }
        }
        // A missing row fails here with its text, not later at a less clear assertion.
        throw new AssertionError("no " + text);
    }

    /**
     * Lets pending work settle for 100 ms, then returns AppHost's text description of the whole
     * screen, which tests search with contains.
     */
    private String shown(Activity activity) {
        host.run(100);
        return AppHost.describe(activity);
    }

    /** Signed in as its owner, the form for ad 5001 as My ads opens it. */
    private PostAdActivity editAd5001() {
        // A one-element array lets the anonymous handler hand back its outcome: the profile on
        // success, the exception on failure, null while the request is pending.
        final Object[] login = {null};
        EBayProfileManager.getInstance().login(new ObjectResponseHandler<EBayProfile>() {
            public void onSuccess(EBayProfile profile) { login[0] = profile; }
            public void onFailure(EBayResponseException e) { login[0] = e; }
        }, "alice@example.com", "alice123", new EBayAPIRequestManager(RuntimeEnvironment.getApplication()), "LOGIN");
        // Polls at most 100 times, 50 ms apart (5 s of host time), stopping once either callback
        // has run; a failed login does not stop the test here.
        for (int i = 0; i < 100 && login[0] == null; i++) host.run(50);
        host.start(new Intent(RuntimeEnvironment.getApplication(), PostAdActivity.class).putExtra("POSTAD_FORM_TYPE", 1).putExtra("POSTAD_FORM_ADID", "5001"));
        // Waits up to 5 s for the form, then lets its load finish.
        return loaded(host.waitFor(PostAdActivity.class, 5000));
    }

    @Test
    public void aHomeTileOpensItsCategorysAdsAndTheDrawerNarrowsThemToASubCategory() throws Exception {
        EBaySearchResultActivity results = browse("Electronics");
        String screen = shown(results);
        // The screen text is the assertion message, so a failure prints everything shown; both the
        // count heading and the sub-category entry must appear.
        assertEquals(screen, true, screen.contains("3 results in Electronics") && screen.contains("Mobile Phones"));
        // Three ads in Electronics; the first title holds a comma, so the list's toString shows
        // four comma-separated parts.
        assertEquals("[iPhone 12 128GB, good condition, Gaming laptop 16GB RAM, Looking for a cheap Android phone]", titles(results).toString());

        // Opens the filter drawer through the toolbar menu item, as a tap on it would.
        shadowOf(results).clickMenuItem(R.id.action_filter);
        host.run(500);
        results.findViewById(R.id.fragment_search_filter_categoryLayout).performClick();
        host.run(500);
        // Picks the sub-category in the drawer's tree; the tree's done closes it and the filter
        // page's done applies it, so both clicks are needed.
        tap(results, "Mobile Phones");
        results.findViewById(R.id.done).performClick();
        host.run(500);
        results.findViewById(R.id.fragment_search_filter_done).performClick();
        loaded(results);
        screen = shown(results);
        // Narrowing drops the laptop, leaving two ads.
        assertEquals(screen, true, screen.contains("2 results in Mobile Phones"));
        assertEquals("[iPhone 12 128GB, good condition, Looking for a cheap Android phone]", titles(results).toString());

        // the post-ad category picker hides Property in its own tree: home's Property tile still opens
        results.finish();
        // Reuses the signed-in edit form to reach the post-ad category picker, whose tree is
        // separate from the drawer's.
        PostAdActivity form = editAd5001();
        for (EBayPostAdField field : all(form.getWindow().getDecorView(), EBayPostAdField.class)) {
            // Clicks every post-ad field that shows the ad's category, which opens its picker.
            for (TextView value : all(field, TextView.class)) if (value.getText().toString().equals("Mobile Phones")) field.performClick();
        }
        host.run(500);
        // Exactly one stack list view in the window means the picker opened once.
        assertEquals(1, all(form.getWindow().getDecorView(), EBayStackListView.class).size());
        form.finish();
        host.run(300);
        // Back on home once the form has closed, the Property tile still opens its own results,
        // which are empty in this data.
        screen = shown(loaded(host.browse(host.waitFor(HomePageActivity.class, 100), "Property")));
        assertEquals(screen, true, screen.contains("No ads found"));
    }

    /** Home's search entry, then the keyword typed and submitted with the keyboard's search key. */
    private EBayRecentSearchActivity searchScreen(HomePageActivity home) {
        // Taps every text whose hint is the search entry's hint string, then waits up to 5 s for
        // the recent-search screen.
        for (TextView t : all(home.getWindow().getDecorView(), TextView.class)) {
            if (t.getHint() != null && t.getHint().toString().equals(home.getString(R.string.TapToSearch))) t.performClick();
        }
        return host.waitFor(EBayRecentSearchActivity.class, 5000);
    }

    private EBaySearchResultActivity submit(EBayRecentSearchActivity search, String keyword) {
        EditText box = (EditText) search.findViewById(R.id.homeSearchBar);
        box.setText(keyword);
        // IME_ACTION_SEARCH plays the keyboard's search key and submits whatever the box holds.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return loaded(host.waitFor(EBaySearchResultActivity.class, 5000));
    }

    @Test
    public void aKeywordIsSuggestedSearchedKeptForNextTimeAndCleared() throws Exception {
        HomePageActivity home = home("stubs/server/data/marketplace.xml");
        EBayRecentSearchActivity search = searchScreen(home);
        ((EditText) search.findViewById(R.id.homeSearchBar)).setText("Phone");
        // The wait lets the suggestion lookup for the typed text answer before the screen is read.
        host.run(1500);
        String screen = shown(search);
        // Suggestions are lower-cased ad titles under their heading, each indented three spaces in
        // AppHost's description.
        assertEquals(screen, true, screen.contains("Suggested searches\n   iphone 12 128gb, good condition\n   looking for a cheap android phone"));
        ((EditText) search.findViewById(R.id.homeSearchBar)).setText("Mobile phones");
        host.run(1500);
        screen = shown(search);
        assertEquals(screen, true, screen.contains("Category \"Mobile Phones\""));
        ListView rows = (ListView) search.findViewById(R.id.PageSearch_recentListView);
        // Position 1 picks the second row, which the next assertions show to be the Mobile Phones
        // category suggestion.
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        EBaySearchResultActivity results = loaded(host.waitFor(EBaySearchResultActivity.class, 5000));
        screen = shown(results);
        assertEquals(screen, true, screen.contains("2 results in Mobile Phones"));
        // The chosen category is stored as the newest recent search in the suggestion manager.
        assertEquals("Mobile Phones", EBayCategorySuggestionManager.getInstance().getAllRecentSearches().getLast().getLocalizedName());
        results.onBackPressed();
        host.run(300);

        // The search screen stayed open under the results, so the same instance takes the next
        // keyword.
        results = submit(search, "Phone");
        screen = shown(results);
        // The keyword appears lower-cased in the results heading.
        assertEquals(screen, true, screen.contains("2 results for \"phone\""));
        assertEquals("[iPhone 12 128GB, good condition, Looking for a cheap Android phone]", titles(results).toString());
        results.onBackPressed();
        host.run(300);
        search.finish();
        host.run(300);

        // next time the keyword is offered again, and Clear all forgets it for good
        search = searchScreen(home);
        screen = shown(search);
        // The keyword searched earlier is offered under Recent searches when the screen opens
        // again.
        assertEquals(screen, true, screen.contains("Recent searches\n   phone"));
        search.findViewById(R.id.clearAllRecentSearches).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the dialog's positive button, the keyword no longer appears anywhere on the
        // screen.
        assertEquals(false, shown(search).contains("phone"));
        // A search made after clearing is recorded again, so clearing removes entries without
        // stopping new ones from being saved.
        submit(search, "laptop").onBackPressed();
        host.run(300);
        search.finish();
        host.run(300);
        search = searchScreen(home);
        screen = shown(search);
        assertEquals(screen, true, screen.contains("laptop") && !screen.contains("phone"));

        // the field cleared just as the lookup for the typed keyword goes out: its late answer is dropped
        EditText box = (EditText) search.findViewById(R.id.homeSearchBar);
        box.setText("Phone");
        // Posted on the main looper, so the clearing runs during the 1500 ms that loaded waits;
        // the assertion then expects only the recent list and no suggestion heading.
        new Handler(Looper.getMainLooper()).postDelayed(() -> box.setText(""), 500);
        screen = shown(loaded(search));
        assertEquals(screen, true, screen.contains("Recent searches\n   laptop") && !screen.contains("Suggested searches"));
    }

    @Test
    public void resultsPageOnScrollRefreshOnPullAndShowTheEmptyState() throws Exception {
        // 84 matching ads: a first page of 80, the rest on scrolling
        StringBuilder ads = new StringBuilder();
        // Titles, prices and ages all follow i: book 1 is 101 hours old and book 84 is 184, which
        // fits book 1 first and book 84 last in the assertions below.
        for (int i = 1; i <= 84; i++) {
            ads.append("<ad id=\"9").append(i).append("\" user=\"1002\" category=\"79\" location=\"2800010\" type=\"OFFERED\" price=\"")
                    .append(i).append("\" hours-ago=\"").append(100 + i).append("\" views=\"1\"><title>Used book ").append(i)
                    .append("</title><description>Paperback</description></ad>");
        }
        // The generated data goes to a temporary copy, so the shared data file is never changed;
        // the copy is removed when the JVM exits.
        File data = File.createTempFile("books", ".xml");
        data.deleteOnExit();
        String seed = new String(Files.readAllBytes(Paths.get("stubs/server/data/marketplace.xml")), StandardCharsets.UTF_8);
        // Inserts the generated ads just before the closing ads tag, so every seed ad is kept
        // beside them.
        Files.write(data.toPath(), seed.replace("</ads>", ads + "</ads>").getBytes(StandardCharsets.UTF_8));
        EBayRecentSearchActivity search = searchScreen(home(data.getPath()));

        EBaySearchResultActivity results = submit(search, "book");
        // The first page holds 80 of the 84 matches.
        assertEquals(80, titles(results).size());
        RecyclerView list = AppHost.find(results.getWindow().getDecorView(), RecyclerView.class);
        // Scrolling to the last row brings in the next page; the 2000 ms run gives it time to
        // arrive.
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        host.run(2000);
        List<String> titles = titles(results);
        assertEquals(84, titles.size());
        assertEquals("Used book 1", titles.get(0));
        assertEquals("Used book 84", titles.get(83));

        SwipeRefreshLayout pull = (SwipeRefreshLayout) results.findViewById(R.id.search_refresh_layout);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly in place of a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        loaded(results);
        // A refresh reloads from the first page, so the list drops back from 84 to 80.
        assertEquals(80, titles(results).size());

        results.finish();
        host.run(300);
        // A keyword that matches no ad shows the empty state and an empty list.
        results = submit(search, "unicycle");
        String screen = shown(results);
        assertEquals(screen, true, screen.contains("No ads found"));
        assertEquals(0, titles(results).size());
    }

    /**
     * Opens the filter drawer and types both bounds without applying them; callers pick the sort
     * and press done.
     */
    private void prices(Activity results, String min, String max) {
        shadowOf(results).clickMenuItem(R.id.action_filter);
        host.run(500);
        ((EditText) results.findViewById(R.id.fragment_search_filter_minPriceET)).setText(min);
        ((EditText) results.findViewById(R.id.fragment_search_filter_maxPriceET)).setText(max);
    }

    @Test
    public void theDrawerSortsAndLimitsThePriceAndRefusesAMinimumAboveTheMaximum() throws Exception {
        EBaySearchResultActivity results = browse("Electronics");
        prices(results, "300", "1000");
        results.findViewById(R.id.fragment_search_filter_sortLayout).performClick();
        // Within 300 to 1000, the laptop (900) and the iPhone (450) remain and the 200 phone drops
        // out; highest first puts the laptop first.
        tap(results, results.getString(R.string.PriceHighestFirst));
        results.findViewById(R.id.fragment_search_filter_done).performClick();
        loaded(results);
        assertEquals("[Gaming laptop 16GB RAM, iPhone 12 128GB, good condition]", titles(results).toString());

        // Minimum 500 above maximum 100: the drawer refuses it with a toast, and the unchanged
        // titles show that the previous filter still holds.
        prices(results, "500", "100");
        results.findViewById(R.id.fragment_search_filter_done).performClick();
        loaded(results);
        assertEquals(results.getString(R.string.IncorrectMaxPrice), ShadowToast.getTextOfLatestToast());
        assertEquals("[Gaming laptop 16GB RAM, iPhone 12 128GB, good condition]", titles(results).toString());

        ((EditText) results.findViewById(R.id.fragment_search_filter_minPriceET)).setText("");
        ((EditText) results.findViewById(R.id.fragment_search_filter_maxPriceET)).setText("");
        // With both bounds emptied, lowest first brings back all three ads in order 200, 450, 900.
        results.findViewById(R.id.fragment_search_filter_sortLayout).performClick();
        tap(results, results.getString(R.string.PriceLowestFirst));
        results.findViewById(R.id.fragment_search_filter_done).performClick();
        loaded(results);
        assertEquals("[Looking for a cheap Android phone, iPhone 12 128GB, good condition, Gaming laptop 16GB RAM]", titles(results).toString());
    }

    /** The filter pages that the window shows (each has its own done button). */
    private long filterPages(Activity results) {
        // Counts views carrying the filter page's done id across the whole window; more than one
        // means a page was stacked on another.
        return all(results.getWindow().getDecorView(), View.class).stream().filter(v -> v.getId() == R.id.fragment_search_filter_done).count();
    }

    @Test
    public void theDrawerShowsOneFilterPageEachTimeItOpens() throws Exception {
        EBaySearchResultActivity results = browse("Electronics");
        // frames at the display's pace: run back to back, a page's fade-out after its drawer view has gone never ends
        ShadowChoreographer.setPaused(true);
        // The drawer's listener is read from DrawerLayout's private mListener field, so the test
        // can report the drawer as closed itself.
        Field listener = DrawerLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        DrawerLayout.DrawerListener drawer = (DrawerLayout.DrawerListener) listener.get(results.findViewById(R.id.drawer_layout));
        // Two openings, because a duplicated page could only show on an opening after the first.
        for (int open = 1; open <= 2; open++) {
            shadowOf(results).clickMenuItem(R.id.action_filter);
            host.run(500);
            assertEquals("pages at opening " + open, 1, filterPages(results));
            results.findViewById(R.id.fragment_search_filter_categoryLayout).performClick();
            host.run(500);
            // Goes into the category page and back, the step after which exactly one filter page
            // must remain.
            results.findViewById(R.id.fragment_category_back).performClick();
            host.run(500);
            assertEquals("pages back from the categories at opening " + open, 1, filterPages(results));
            results.findViewById(R.id.fragment_search_filter_done).performClick();
            loaded(results);
            // done shuts the drawer; once it has slid shut the drawer tells its listener, as on a device
            drawer.onDrawerClosed(results.findViewById(R.id.message_layout));
            host.run(300);
        }
    }

    @Test
    public void aPlaceInTheLocationTreeNarrowsTheResultsAndTheDevicesPositionLeadsThePlaceSearch() throws Exception {
        EBaySearchResultActivity results = browse("Electronics");
        shadowOf(results).clickMenuItem(R.id.action_filter);
        host.run(500);
        results.findViewById(R.id.fragment_search_filter_locationLayout).performClick();
        host.run(500);
        // East, then Tampines, walks two levels down the location tree; only the iPhone ad lies
        // there.
        tap(results, "East");
        tap(results, "Tampines");
        results.findViewById(R.id.done).performClick();
        host.run(500);
        results.findViewById(R.id.fragment_search_filter_done).performClick();
        loaded(results);
        assertEquals("[iPhone 12 128GB, good condition]", titles(results).toString());

        // the device stands in Bedok: the places found for "e" start with the nearest
        Application app = RuntimeEnvironment.getApplication();
        // Permission, location and GPS are enabled before the form opens, so the place dialog can
        // ask for the device's position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager device = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(device).setLocationEnabled(true);
        shadowOf(device).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        PostAdActivity form = editAd5001();
        for (EBayPostAdField field : all(form.getWindow().getDecorView(), EBayPostAdField.class)) {
            // Clicks the post-ad field whose label hint is Location, which opens the place-search
            // dialog.
            for (TextView label : all(field, TextView.class)) if ("Location".equals(String.valueOf(label.getHint()))) field.performClick();
        }
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Types a one-letter query; the positive button starts the place search.
        AppHost.find(ask.getWindow().getDecorView(), EditText.class).setText("e");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Location bedok = new Location(LocationManager.GPS_PROVIDER);
        bedok.setLatitude(1.3240);
        bedok.setLongitude(103.9300);
        bedok.setTime(System.currentTimeMillis());
        // The search gets 100 ms to begin before the position arrives, then 1500 ms to finish.
        host.run(100);
        shadowOf(device).simulateLocation(bedok);
        host.run(1500);
        android.app.AlertDialog places = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the dialog's list must be the nearest place.
        assertEquals("Bedok", ((EBayLocation) places.getListView().getAdapter().getItem(0)).getLocalizedName());
    }
}

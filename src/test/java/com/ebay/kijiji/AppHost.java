package com.ebay.kijiji;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ebay.kijiji.activity.WebActivity;
import com.ebay.kijiji.activity.home.EBayHomeTile;
import com.ebay.kijiji.activity.home.HomePageActivity;
import com.ebay.kijiji.activity.profile.SignInAndRegistrationActivity;
import com.ebay.kijiji.activity.search.EBaySearchResultActivity;
import com.ebay.kijiji.view.EBayMorePageRowItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, where no device runs the app: a stand-in API server on this
 * machine, the main looper, and the activities and services that the app starts (each is created
 * and resumed in turn, and a finished one is destroyed and the one below it resumed).
 */
public class AppHost {

    /**
     * Activities bottom first; the last entry is the top, and only the top is ever resumed.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents for other apps' screens (share, dial, mail, browser, pickers), in order. */
    public final List<Intent> outside = new ArrayList<>();
    /**
     * Kept in the order the screens opened, one entry per start.
     */
    private final List<String> shown = new ArrayList<>();
    /**
     * Keyed by the intent object itself, so a request code stays with the one start that asked for
     * it and is never matched by an equal-looking intent.
     */
    private final Map<Intent, Integer> requestCodes = new IdentityHashMap<>();
    /**
     * Activities started for a result, with the code to hand to the activity below when they
     * finish.
     */
    private final Map<ActivityController<?>, Integer> callers = new IdentityHashMap<>();
    private boolean print;

    // ---------------------------------------------------------------- the API stand-in

    /** Starts the API stand-in in its own process and points the app at it. */
    public static String startServer() throws Exception {
        // A relative path, so it resolves against the working directory of the test run.
        return startServer("stubs/server/data/marketplace.xml");
    }

    /** Starts the API stand-in with another data file (a test's own seed data). */
    public static String startServer(String dataFile) throws Exception {
        // Same JVM and class path as the tests, so the server class is found without extra setup.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "stubserver.StubServer", "0", dataFile)
                .redirectErrorStream(true).start();
        // Blocks until the child prints its first line and takes that line as the base URL. Errors
        // are merged into the same stream, so the address must be the first thing printed.
        String base = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        // The app and call() read the base from here. Each start replaces it, so the latest server
        // is the one in use.
        System.setProperty("marketplace.api", base);
        return base;
    }

    /** Calls the API stand-in as another device or a test does (any Basic credentials pass); returns "status body". */
    public static String call(String method, String path, String body) {
        try {
            // The path is appended to the base as it stands, so it must begin with "/".
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("marketplace.api") + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "Basic dGVzdDp0ZXN0");
            if (body != null) {
                c.setDoOutput(true);
                // Output must be enabled before the stream is written; with no body nothing is
                // sent.
                c.getOutputStream().write(body.getBytes("UTF-8"));
            }
            // HttpURLConnection throws from getInputStream on 4xx and 5xx, so those bodies come
            // from the error stream. That stream can be null when there is no body.
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            // For example "404 No such resource: ...", or "200 " for an empty body. Callers test
            // with startsWith and strip the first four characters.
            return c.getResponseCode() + " " + (in == null ? "" : new String(in.readAllBytes(), "UTF-8"));
        } catch (Exception e) {
            // Any connection or I/O failure fails the test.
            throw new AssertionError(e);
        }
    }

    // ---------------------------------------------------------------- running the app

    /** Hosts that started screens in the running test, closed by closeAll. */
    private static final List<AppHost> open = new ArrayList<>();

    /** Closes every host of the test: for an @After, as screens left open keep listening on the bus. */
    public static void closeAll() {
        for (AppHost host : open) host.close();
        open.clear();
    }

    /** Prints what each screen shows as it opens (the start command's output). */
    public AppHost printing() {
        print = true;
        return this;
    }

    /** Starts an activity as the launcher or another app would. */
    public <T extends Activity> T start(Intent intent) {
        // Registered once, so closeAll reaches every host that started a screen.
        if (!open.contains(this)) open.add(this);
        // The intent must name its class. step() keeps intents without a component away from here.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(activityClass(intent), intent);
        // Removed so the code applies to this one start only.
        Integer requestCode = requestCodes.remove(intent);
        if (requestCode != null) callers.put(c, requestCode);
        // The old top pauses before the new one is created, as on a device.
        if (!stack.isEmpty()) top().pause();
        stack.add(c);
        c.setup();
        // Runs after setup, so the first layout has happened before the text is read.
        onShown(c.get());
        // Unchecked: a T that doesn't match the intent's class fails at the caller.
        return (T) c.get();
    }

    /** Runs the app until an activity of the given class is open (the topmost one is returned). */
    public <T extends Activity> T waitFor(Class<T> type, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            // Searched from the top down, so a match below another screen is still found. home()
            // relies on this while the terms page is above home.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (type.isInstance(stack.get(i).get())) return type.cast(stack.get(i).get());
            }
            sleep();
        }
        throw new AssertionError("no " + type.getSimpleName() + " opened; top is " + (top() == null ? null : top().get()));
    }

    /** Runs the app for a while: the looper, network answers, started activities and services. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            sleep();
        }
    }

    /** Runs the app until the condition holds; fails after 15 s. */
    public void until(BooleanSupplier done) {
        until("a condition", done);
    }

    /** The same, naming what it waits for (and the top screen) when it fails. */
    public void until(String what, BooleanSupplier done) {
        // Wall-clock limit. A condition already true returns without running the app.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; top " + (current() == null ? null : describe(current())));
            }
            run(50);
        }
    }

    /** The top activity, or null when none is open. */
    public Activity current() {
        return top() == null ? null : top().get();
    }

    /** What each screen showed as it opened. */
    public List<String> shown() {
        // The live list, not a copy.
        return shown;
    }

    /**
     * Answers an intent of {@link #outside} that the top activity started for a result (a picker),
     * as the other app would: the caller pauses, gets the result and resumes.
     */
    public void answer(Intent outsideIntent, int resultCode, Intent data) {
        // The picker intent must have been recorded for a result by an earlier step. Otherwise the
        // code is missing, and unboxing it fails.
        ActivityController<? extends Activity> caller = top();
        // Pause, result, resume: the order in which Android delivers a result.
        caller.pause();
        shadowOf(caller.get()).callOnActivityResult(requestCodes.remove(outsideIntent), resultCode, data);
        caller.resume();
    }

    /**
     * Ends the run as the device would on leaving the app: each open activity, top first, is
     * destroyed, so its screens no longer listen on the app's singletons (the bus) in later tests.
     */
    public void close() {
        // Only the first one removed was resumed; the rest are already paused.
        boolean top = true;
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
            destroy(c, top);
            top = false;
        }
        // Runs whatever the destroys posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One round: the looper for 50 ms, then the services and activities started meanwhile, and finished ones closed. */
    private void step() {
        // Moves the looper clock on by 50 ms, running tasks posted or delayed within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Robolectric hands back the latest start first: run them in the order they were made.
        List<Intent> services = new ArrayList<>();
        Intent next;
        while ((next = app.getNextStartedService()) != null) services.add(0, next);
        for (Intent service : services) startService(service);
        List<Intent> activities = new ArrayList<>();
        while ((next = app.getNextStartedActivity()) != null) activities.add(0, next);
        ShadowActivity.IntentForResult r;
        // Only the top activity's for-result starts are read. This must come before the starts
        // below, which look the codes up by intent object. A negative code asks for no result and
        // is not kept.
        while (top() != null && (r = shadowOf(top().get()).getNextStartedActivityForResult()) != null) {
            if (r.requestCode >= 0) requestCodes.put(r.intent, r.requestCode);
        }
        for (Intent activity : activities) {
            // An intent without a component is for another app. It is only recorded, never run.
            if (activity.getComponent() == null) {
                outside.add(activity);
            } else {
                start(activity);
            }
        }
        // Walking down from the top keeps the lower indices valid while removing.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> done = stack.get(i);
            if (!done.get().isFinishing()) continue;
            // Computed before the removal changes the size.
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            destroy(done, wasTop);
            // When a lower activity finishes, the top stays resumed and no result is delivered.
            if (wasTop && top() != null) {
                Integer requestCode = callers.remove(done);
                if (requestCode != null) {
                    ShadowActivity result = shadowOf(done.get());
                    // The result reaches the new top while it is still paused, before resume()
                    // below.
                    shadowOf(top().get()).callOnActivityResult(requestCode, result.getResultCode(), result.getResultIntent());
                }
                top().resume();
            }
        }
    }

    /** Ends an activity as the system does, its window taken away so that nothing lays it out again. */
    private static void destroy(ActivityController<? extends Activity> c, boolean resumed) {
        (resumed ? c.pause() : c).stop().destroy();
        View decor = c.get().getWindow().getDecorView();
        // Only a decor that is still attached is removed.
        if (decor.isAttachedToWindow()) c.get().getWindowManager().removeViewImmediate(decor);
    }

    /** Creates and starts a service the app started. */
    private void startService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Each start builds and creates a new instance and gives it one command. A service
            // started twice is created twice.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Notes (and prints, if printing) what an activity shows as it opens. */
    private void onShown(Activity activity) {
        // Idled first so that posted layout and text updates are in the description.
        shadowOf(Looper.getMainLooper()).idle();
        String text = describe(activity);
        shown.add(text);
        if (print) System.out.println(text);
    }

    // ---------------------------------------------------------------- describing and finding views

    /** The activity, its toolbar title and the texts that show. */
    public static String describe(Activity activity) {
        // For example "== HomePageActivity [Kijiji]" followed by one indented line per text.
        StringBuilder b = new StringBuilder("== " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        Toolbar toolbar = find(root, Toolbar.class);
        if (toolbar != null && toolbar.getTitle() != null) b.append(" [").append(toolbar.getTitle()).append("]");
        texts(root, b);
        return b.toString();
    }

    /** Appends the texts of the visible TextViews in the tree. */
    private static void texts(View v, StringBuilder b) {
        // A hidden view skips its whole subtree. Views scrolled out of sight still count.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            b.append("\n   ").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
        }
    }

    /** The first view of the type in the tree (the root first, then depth first), or null. */
    public static <T extends View> T find(View v, Class<T> type) {
        // Walks the whole tree even when the first view is the root.
        List<T> found = all(v, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Every view of the type in the tree, in the order find meets them. */
    public static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Pre-order: a view before its children, children in index order.
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(all(((ViewGroup) v).getChildAt(i), type));
        }
        return found;
    }

    /** The text of a TextView (or EditText). */
    public static String text(View v) {
        // Throws ClassCastException for any other view.
        return ((TextView) v).getText().toString();
    }

    /** The menu or settings row (EBayMorePageRowItem) with this title, or null. */
    public static EBayMorePageRowItem row(Activity activity, String title) {
        for (EBayMorePageRowItem row : all(activity.getWindow().getDecorView(), EBayMorePageRowItem.class)) {
            // The title must be non-null; a row without a title never matches.
            if (title.equals(row.getTitle())) return row;
        }
        return null;
    }

    // ---------------------------------------------------------------- steps the job tests share

    /** Starts the app from the launcher and runs it to home, past the terms page that opens above it on first start. */
    public HomePageActivity home() {
        start(Launcher.launcherIntent());
        HomePageActivity home = waitFor(HomePageActivity.class, 20000);
        // The terms page must open within 5 s. If it doesn't open, as on a later start, this
        // fails.
        waitFor(WebActivity.class, 5000).findViewById(R.id.web_finish_button).performClick();
        // Lets the terms activity finish and home resume.
        run(300);
        return home;
    }

    /** Taps home's tile of the category; returns the results screen it opens. */
    public EBaySearchResultActivity browse(Activity home, String category) {
        for (EBayHomeTile tile : all(home.getWindow().getDecorView(), EBayHomeTile.class)) {
            // Every matching tile is tapped, left side first. If none matches, waitFor fails after
            // 5 s.
            if (tile.getLeftCategory() != null && category.equals(tile.getLeftCategory().getLocalizedName())) {
                tile.findViewById(R.id.ItemHomeTile_leftImage).performClick();
            } else if (tile.getRightCategory() != null && category.equals(tile.getRightCategory().getLocalizedName())) {
                tile.findViewById(R.id.ItemHomeTile_rightImage).performClick();
            }
        }
        return waitFor(EBaySearchResultActivity.class, 5000);
    }

    /** Fills in and sends the email sign-in on the sign-in screen that the app opened; returns that screen. */
    public SignInAndRegistrationActivity submitSignIn(String email, String password) {
        SignInAndRegistrationActivity s = waitFor(SignInAndRegistrationActivity.class, 5000);
        // The first tap opens the email form; the same button sends it once the fields are filled.
        s.findViewById(R.id.sign_in_btn).performClick();
        run(300);
        ((EditText) s.findViewById(R.id.sign_in_email_address)).setText(email);
        ((EditText) s.findViewById(R.id.sign_in_email_password)).setText(password);
        s.findViewById(R.id.sign_in_btn).performClick();
        return s;
    }

    /** Signs in as submitSignIn does and runs until the sign-in screen has closed. */
    public void signIn(String email, String password) {
        // Bound to this screen; fails if it hasn't finished within 15 s.
        until(submitSignIn(email, password)::isFinishing);
        run(300);
    }

    // ---------------------------------------------------------------- inner parts

    /** The controller of the top activity, or null. */
    private ActivityController<? extends Activity> top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** The activity class an intent names. */
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // A class that can't be found fails the test.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A short pause for the network threads between rounds. */
    private static void sleep() {
        try {
            // 20 ms of real time for threads off the looper, such as network calls.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

package com.ebay.kijiji;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, where no device runs the app: a stand-in API server on this
 * machine, the main looper, and the activities and services that the app starts (each is created
 * and resumed in turn, and a finished one is destroyed and the one below it resumed).
 */
public class AppHost {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents for other apps' screens (share, dial, mail, browser, pickers), in order. */
    public final List<Intent> outside = new ArrayList<>();
    private final List<String> shown = new ArrayList<>();
    private final Map<Intent, Integer> requestCodes = new IdentityHashMap<>();
    private final Map<ActivityController<?>, Integer> callers = new IdentityHashMap<>();
    private boolean print;

    /** Starts the API stand-in in its own process and points the app at it. */
    public static String startServer() throws Exception {
        return startServer("stubs/server/data/marketplace.xml");
    }

    /** Starts the API stand-in with another data file (a test's own seed data). */
    public static String startServer(String dataFile) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "stubserver.StubServer", "0", dataFile)
                .redirectErrorStream(true).start();
        String base = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        System.setProperty("marketplace.api", base);
        return base;
    }

    /** Hosts of the running test, closed by closeAll. */
    private static final List<AppHost> open = new ArrayList<>();

    public AppHost() {
        open.add(this);
    }

    /** Closes every host of the test: for an @After, as screens left open keep listening on the bus. */
    public static void closeAll() {
        for (AppHost host : open) host.close();
        open.clear();
    }

    public AppHost printing() {
        print = true;
        return this;
    }

    /** Starts an activity as the launcher or another app would. */
    public <T extends Activity> T start(Intent intent) {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(activityClass(intent), intent);
        Integer requestCode = requestCodes.remove(intent);
        if (requestCode != null) callers.put(c, requestCode);
        if (!stack.isEmpty()) top().pause();
        stack.add(c);
        c.setup();
        onShown(c.get());
        return (T) c.get();
    }

    /** Runs the app until an activity of the given class is open (the topmost one is returned). */
    public <T extends Activity> T waitFor(Class<T> type, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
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

    public Activity current() {
        return top() == null ? null : top().get();
    }

    /** What each screen showed as it opened. */
    public List<String> shown() {
        return shown;
    }

    /**
     * Answers an intent of {@link #outside} that the top activity started for a result (a picker),
     * as the other app would: the caller pauses, gets the result and resumes.
     */
    public void answer(Intent outsideIntent, int resultCode, Intent data) {
        ActivityController<? extends Activity> caller = top();
        caller.pause();
        shadowOf(caller.get()).callOnActivityResult(requestCodes.remove(outsideIntent), resultCode, data);
        caller.resume();
    }

    /**
     * Ends the run as the device would on leaving the app: each open activity, top first, is
     * destroyed, so its screens no longer listen on the app's singletons (the bus) in later tests.
     */
    public void close() {
        boolean top = true;
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
            (top ? c.pause() : c).stop().destroy();
            top = false;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void step() {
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
        while (top() != null && (r = shadowOf(top().get()).getNextStartedActivityForResult()) != null) {
            if (r.requestCode >= 0) requestCodes.put(r.intent, r.requestCode);
        }
        for (Intent activity : activities) {
            if (activity.getComponent() == null) {
                outside.add(activity);
            } else {
                start(activity);
            }
        }
        while (top() != null && top().get().isFinishing()) {
            ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
            done.pause().stop().destroy();
            if (top() != null) {
                Integer requestCode = callers.remove(done);
                if (requestCode != null) {
                    ShadowActivity result = shadowOf(done.get());
                    shadowOf(top().get()).callOnActivityResult(requestCode, result.getResultCode(), result.getResultIntent());
                }
                top().resume();
            }
        }
    }

    private void startService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void onShown(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        String text = describe(activity);
        shown.add(text);
        if (print) System.out.println(text);
    }

    /** The activity, its toolbar title and the texts that show. */
    public static String describe(Activity activity) {
        StringBuilder b = new StringBuilder("== " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        Toolbar toolbar = find(root, Toolbar.class);
        if (toolbar != null && toolbar.getTitle() != null) b.append(" [").append(toolbar.getTitle()).append("]");
        texts(root, b);
        return b.toString();
    }

    private static void texts(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            b.append("\n   ").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
        }
    }

    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private ActivityController<? extends Activity> top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

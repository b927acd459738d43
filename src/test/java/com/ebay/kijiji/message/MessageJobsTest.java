/*
 * Robolectric tests of messaging in which two accounts take turns on one device to exchange
 * replies. The unread count is checked in the conversation list, on the bottom bar, on the profile
 * menu row and in the launcher badge broadcast. Push broadcasts are fed in and the resulting
 * notifications are tapped. Messages from the other user are posted straight to the local server
 * with replyAs, and what the server pushed to a token is read back with pushesFor. The static
 * helpers at the bottom are shared, and app() is also imported by DeeplinkJobsTest. Each test
 * starts from home(), which signs out and zeroes the unread count, because both managers are
 * singletons that outlive a test.
 */
package com.ebay.kijiji.message;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.apptentive.android.sdk.Apptentive;
import com.ebay.kijiji.AppHost;
import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.home.HomePageActivity;
import com.ebay.kijiji.activity.message.MessageDetailActivity;
import com.ebay.kijiji.activity.message.MessageListActivity;
import com.ebay.kijiji.activity.message.VIPMessageActivity;
import com.ebay.kijiji.activity.profile.MoreActivity;
import com.ebay.kijiji.activity.vip.EBayVIPViewPagerActivity;
import com.ebay.kijiji.manager.message.EBayMessageManager;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.model.message.EBayMessage;
import com.ebay.kijiji.service.GCMInstanceIDListenerService;
import com.ebay.kijiji.service.GCMMyListenerService;
import com.ebay.kijiji.utils.MemoryUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Conversations, replies, the unread count and push notifications. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

    @After
    public void closeScreens() {
        // Closes every screen after each test, even a failed one, so later tests do not find stale
        // activities.
        AppHost.closeAll();
    }

    @Test
    public void aReplyFromAnAdReachesTheOwnersConversationsMarkedUnreadOnBarMenuAndIcon() throws Exception {
        AppHost.startServer();
        // Registers the home app and its badge receiver before the app starts, so badge counts the
        // app sends have a receiver from the first screen on.
        installLauncher();
        AppHost host = new AppHost();
        HomePageActivity home = home(host);

        // Ben writes to the seller from the ad; a tap on the spinner row while his list reloads opens nothing
        MessageListActivity bens = openMessages(host, home, "ben@example.com", "ben12345");
        // The refresh puts a ProgressBar footer at the end of the list while it reloads. A click
        // on that footer's position must not open a conversation.
        ListView loading = (ListView) bens.findViewById(R.id.fragment_messagelist_listView);
        bens.findViewById(R.id.button_refresh).performClick();
        View footer = AppHost.find(loading, ProgressBar.class);
        assertTrue(footer.isShown());
        loading.performItemClick(footer, loading.getPositionForView(footer), 0);
        // Gives a screen wrongly opened by the footer click time to appear before the ad screen is
        // started on top.
        host.run(300);
        host.start(new Intent(app(), EBayVIPViewPagerActivity.class).putExtra(EBayVIPViewPagerActivity.AD_ID, "5001"));
        // Waits until the message button exists and has a listener, because the ad screen wires it
        // only after its data loads; an earlier click would do nothing.
        host.until(() -> host.current().findViewById(R.id.vip_button_message) != null
                && host.current().findViewById(R.id.vip_button_message).hasOnClickListeners());
        host.current().findViewById(R.id.vip_button_message).performClick();
        VIPMessageActivity fromAd = host.waitFor(VIPMessageActivity.class, 5000);
        ((EditText) fromAd.findViewById(R.id.vip_message_input)).setText("Is the phone still for sale?");
        fromAd.findViewById(R.id.vip_message_send).performClick();
        // The compose screen finishing is the sign that the reply was sent.
        host.until(fromAd::isFinishing);

        // Alice, the seller, finds it unread: in the list, on the bottom bar, the menu and the icon
        EBayProfileManager.getInstance().clearLoggedProfile();
        home = host.waitFor(HomePageActivity.class, 1000);
        MessageListActivity list = openMessages(host, home, "alice@example.com", "alice123");
        ListView rows = (ListView) list.findViewById(R.id.fragment_messagelist_listView);
        host.until(() -> rows.getChildCount() > 0);
        String row = AppHost.describe(list);
        // The row shows the ad title, the unread count of 1, then the sender and the last message,
        // each on an indented line. The first argument prints the whole description if the
        // assertion fails.
        assertTrue(row, row.contains("iPhone 12 128GB, good condition\n   1\n   Ben Lim: Is the phone still for sale?"));
        // One unread conversation must appear as 1 on the bottom bar, on the menu row and in the
        // last badge broadcast.
        assertEquals("1", AppHost.text(home.findViewById(R.id.home_bottom_bar).findViewById(R.id.MainPage_tabBtnBubble)));
        assertEquals("1", messagesRowBubble(home));
        assertEquals(1, badge());

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        MessageDetailActivity detail = host.waitFor(MessageDetailActivity.class, 5000);
        // Half a second lets the conversation load and be marked read on the server.
        host.run(500);
        assertTrue(AppHost.describe(detail).endsWith("Ben Lim\n   Is the phone still for sale?\n   moments ago\n   Send"));

        // read now: the count goes back to none
        detail.finish();
        // The bubble and the badge both change asynchronously after the detail screen closes, so
        // the test waits for both instead of asserting at once.
        View bubble = home.findViewById(R.id.MainPage_tabBtnBubble);
        host.until(() -> badge() == 0 && bubble.getVisibility() != View.VISIBLE);
    }

    @Test
    public void aReplyInAConversationIsSentByTheJobQueueAndTheOtherUserSeesIt() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        HomePageActivity home = home(host);
        // Posting through the server first means the conversation already exists when the seller
        // signs in.
        replyAs("ben@example.com", "5002", "Would you take 800?");

        MessageListActivity list = openMessages(host, home, "alice@example.com", "alice123");
        ListView rows = (ListView) list.findViewById(R.id.fragment_messagelist_listView);
        host.until(() -> rows.getChildCount() > 0);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        MessageDetailActivity detail = host.waitFor(MessageDetailActivity.class, 5000);
        ListView messages = (ListView) detail.findViewById(R.id.message_detail_list);
        // Waits for exactly the buyer's one message before anything is sent.
        host.until(() -> messages.getCount() == 1);

        // an empty message is refused on the spot
        EditText input = (EditText) detail.findViewById(R.id.message_detail_input);
        // Text made only of spaces counts as empty. The input's error must be the please-input
        // string.
        input.setText("   ");
        detail.findViewById(R.id.message_detail_send).performClick();
        assertEquals(detail.getString(R.string.PleaseInputMessage), String.valueOf(input.getError()));
        // Running for a second and then finding still one message shows that nothing was queued
        // for the blank text.
        host.run(1000);
        assertEquals(1, messages.getCount());

        input.setText("850 and it's yours");
        detail.findViewById(R.id.message_detail_send).performClick();
        // A valid send clears the input and appends the message locally at once, before the server
        // answers, so the count is already 2.
        assertEquals("", input.getText().toString());
        assertEquals(2, messages.getCount());
        // the sent event reloads the conversation from the server (its messages carry ids)
        host.until(() -> ((EBayMessage) messages.getItemAtPosition(1)).getMessageId() != null);
        assertEquals("850 and it's yours", ((EBayMessage) messages.getItemAtPosition(1)).getMsgContent());
        assertTrue(AppHost.describe(detail).contains("Alice Tan\n   850 and it's yours\n   moments ago"));

        // Ben sees the answer in his conversation
        detail.finish();
        // Both screens are finished so that openMessages returns a fresh list for the buyer.
        list.finish();
        EBayProfileManager.getInstance().clearLoggedProfile();
        list = openMessages(host, host.waitFor(HomePageActivity.class, 2000), "ben@example.com", "ben12345");
        ListView bens = (ListView) list.findViewById(R.id.fragment_messagelist_listView);
        host.until(() -> bens.getChildCount() > 0);
        assertTrue(AppHost.describe(list).contains("Alice Tan: 850 and it's yours"));
        bens.performItemClick(bens.getChildAt(0), 0, 0);
        MessageDetailActivity his = host.waitFor(MessageDetailActivity.class, 5000);
        host.until(() -> ((ListView) his.findViewById(R.id.message_detail_list)).getCount() == 2);
        String shown = AppHost.describe(his);
        // Compares positions in the description so that the buyer's question must come before the
        // seller's answer.
        assertTrue(shown, shown.indexOf("Would you take 800?") < shown.indexOf("Alice Tan\n   850 and it's yours"));
    }

    @Test
    public void pushRegistersTheTokenForTheUserAndEachNotificationOpensItsScreen() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        HomePageActivity home = home(host);
        // The app stores the messaging token under gcm_token and subscribes to the global topic by
        // the time home shows.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, MemoryUtils.getStringData("gcm_token"));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("/topics/global"));
        // a token refresh registers again
        MemoryUtils.saveData("gcm_token", "");
        app().startService(new Intent(app(), GCMInstanceIDListenerService.class));
        host.until(() -> token.equals(MemoryUtils.getStringData("gcm_token")));

        MoreActivity more = host.start(new Intent(app(), MoreActivity.class));
        // The notification switch on the more page is clicked once before any push is sent; the
        // page is then closed.
        more.findViewById(R.id.PageMore_notificationSwitch).performClick();
        more.finish();
        host.run(300);

        // signed out, a push is dropped
        push(host, "Hello", "{\"action\":\"MESSAGE\",\"ad-id\":\"5001\"}");
        // getNotification(0) returns null because no notification was posted for the signed-out
        // user.
        assertNull(notification());
        // Signs the seller in through the messages tab and closes the list; only the sign-in
        // matters here.
        openMessages(host, home, "alice@example.com", "alice123").finish();

        // a message to Alice is pushed to the token she registered at sign-in
        replyAs("ben@example.com", "5001", "Can I see it tonight?");
        // Takes the first push the server holds for the token and replays its message and meta as
        // a device broadcast, so the notification is built from what the server sent.
        JsonObject pushed = pushesFor(token).get(0).getAsJsonObject();
        push(host, pushed.get("message").getAsString(), pushed.get("meta").getAsString());
        host.until(() -> notification() != null);
        Notification n = notification();
        // The title is the ad's title, looked up through the meta's ad id, and the text is the
        // message.
        assertEquals("iPhone 12 128GB, good condition", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Can I see it tonight?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the content PendingIntent acts like tapping the notification.
        n.contentIntent.send();
        MessageDetailActivity conversation = host.waitFor(MessageDetailActivity.class, 5000);
        // The header naming the ad shows that the conversation, opened by id, has loaded its ad.
        host.until(() -> AppHost.describe(conversation).startsWith("== MessageDetailActivity [iPhone 12 128GB, good condition]"));
        assertTrue(AppHost.describe(conversation).contains("Ben Lim\n   Can I see it tonight?"));
        // known by its id alone, the conversation still takes Alice's answer as the seller's
        ((EditText) conversation.findViewById(R.id.message_detail_input)).setText("Yes, after 8");
        conversation.findViewById(R.id.message_detail_send).performClick();
        ListView messages = (ListView) conversation.findViewById(R.id.message_detail_list);
        // The second row gets a server id only after the send completes and the conversation
        // reloads.
        host.until(() -> ((EBayMessage) messages.getItemAtPosition(1)).getMessageId() != null);
        conversation.finish();

        // a message whose meta names no ad is still shown
        push(host, "Are you still there?", "{\"action\":\"MESSAGE\"}");
        // The label names what was awaited if the wait times out.
        host.until("the notification", () -> notification() != null);
        assertEquals("Are you still there?", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // a promotion naming an ad opens it through the splash
        push(host, "New this week", "{\"action\":\"PROMOTION\",\"url\":\"https://www.marketplace.example/ad?adId=5002\"}");
        // The text is checked too, so only the promotion's own notification satisfies the wait.
        host.until(() -> notification() != null && "New this week".equals(String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT))));
        notification().contentIntent.send();
        // A longer wait, because the tap goes through the splash and its loading before the ad
        // opens.
        EBayVIPViewPagerActivity ad = host.waitFor(EBayVIPViewPagerActivity.class, 20000);
        host.until(() -> AppHost.describe(ad).contains("Gaming laptop 16GB RAM"));

        // a plain message from the messaging service opens the app at home
        clearNotifications();
        // Starts the listener service directly with only a message extra and no meta.
        app().startService(new Intent(app(), GCMMyListenerService.class).putExtra("message", "Hi there"));
        host.run(300);
        assertEquals("Hi there", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        notification().contentIntent.send();
        // Remembers the current screen so that the wait needs a newly started home, not the one
        // already shown.
        Activity top = host.current();
        host.until(() -> host.current() != top && host.current() instanceof HomePageActivity);

        // a feedback push opens the feedback service's message centre over the settings page
        clearNotifications();
        // A RECEIVE broadcast carrying an apptentive extra and notification title and body keys
        // instead of message and meta.
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("apptentive", "{}")
                .putExtra("gcm.notification.title", "Feedback").putExtra("gcm.notification.body", "We answered you"));
        host.until(() -> notification() != null);
        // The message-centre count must rise by exactly one, so a single tap opens it once.
        int shownBefore = Apptentive.getMessageCenterShown();
        notification().contentIntent.send();
        host.waitFor(MoreActivity.class, 5000);
        assertEquals(shownBefore + 1, Apptentive.getMessageCenterShown());
    }

    @Test
    public void signingOutFromTheMenuDropsTheUnreadCountSoTheNextAccountStartsWithoutIt() throws Exception {
        AppHost.startServer();
        installLauncher();
        AppHost host = new AppHost();
        HomePageActivity home = home(host);
        // The buyer's reply gives the seller one unread conversation once she signs in; the test
        // waits for the badge and the bubble to show it.
        replyAs("ben@example.com", "5001", "Is it still for sale?");
        openMessages(host, home, "alice@example.com", "alice123").finish();
        View bubble = home.findViewById(R.id.MainPage_tabBtnBubble);
        host.until(() -> badge() == 1 && bubble.isShown());

        // Opens the profile drawer and taps Sign out; the confirmation dialog's positive button
        // completes it.
        home.openProfileMenuDrawer();
        host.run(300);
        AppHost.row(home, "Sign out").performClick();
        host.run(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(300);
        // Signing out must send a badge count of 0 and hide the bubble.
        assertEquals(0, badge());
        assertFalse(bubble.isShown());

        // Ben has nothing unread, and is not shown Alice's count
        openMessages(host, home, "ben@example.com", "ben12345");
        // A second of running gives a stale count time to reappear for the new account.
        host.run(1000);
        assertFalse(bubble.isShown());
        assertEquals(0, badge());
    }

    // ------------------------------------------------------------------ steps

    static Application app() {
        // The Robolectric application, shared by every test here and by DeeplinkJobsTest.
        return RuntimeEnvironment.getApplication();
    }

    /** From the launcher to home past the terms page, signed out, with nothing unread. */
    static HomePageActivity home(AppHost host) {
        // Both managers are singletons, so the profile and the count left by an earlier test are
        // reset before home is opened.
        EBayProfileManager.getInstance().clearLoggedProfile();
        EBayMessageManager.getInstance().setUnreadConversationCount(0);
        return host.home();
    }

    /** The bottom bar's messages tab, signed out: sign in, and the conversations open. */
    static MessageListActivity openMessages(AppHost host, Activity home, String email, String password) {
        // The messages tab opens sign-in because the caller is signed out; after signing in, the
        // list is expected within ten seconds.
        home.findViewById(R.id.MainPage_tabBtnMessageContainer).performClick();
        host.signIn(email, password);
        return host.waitFor(MessageListActivity.class, 10000);
    }

    /** The bubble on the profile menu's messages row. */
    static String messagesRowBubble(Activity home) {
        // Finds the menu row by its label from the MyMessages string, then reads its bubble text.
        return AppHost.text(AppHost.row(home, home.getString(R.string.MyMessages)).findViewById(R.id.ItemRow_bubble));
    }

    /** Another user's device writes to the seller of an ad (by email, as the API allows). */
    static void replyAs(String email, String adId, String message) {
        // call returns the status code followed by the body, so the first three characters are the
        // status, and 201 is expected. The values are pasted into the XML unescaped, so the test
        // messages contain no markup characters.
        assertEquals("201", AppHost.call("POST", "/api.classifieds.example/api/replies/reply-to-ad-conversation",
                "<reply:reply-to-ad-conversation xmlns:reply='urn:reply'><reply:ad-id>" + adId + "</reply:ad-id><reply:reply-email>" + email
                + "</reply:reply-email><reply:reply-message>" + message + "</reply:reply-message></reply:reply-to-ad-conversation>").substring(0, 3));
    }

    /** What the push service holds for a device token. */
    static JsonArray pushesFor(String token) {
        // The reply is a three-digit status, one separator character, then a JSON array, which is
        // why the body is parsed from index 4.
        String reply = AppHost.call("GET", "/push/" + token, null);
        assertEquals("200", reply.substring(0, 3));
        return new JsonParser().parse(reply.substring(4)).getAsJsonArray();
    }

    /** A push as it reaches the device: the push broadcast with its data. */
    static void push(AppHost host, String message, String meta) {
        // Clears old notifications first, so notification() afterwards sees only what this push
        // produced; half a second lets the receiver post it.
        clearNotifications();
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message).putExtra("meta", meta));
        host.run(500);
    }

    static Notification notification() {
        // Reads the notification posted under id 0; null when none is showing.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    /**
     * Cancels every notification so the next lookup sees only new ones.
     */
    static void clearNotifications() {
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /** A home screen app on the device that shows icon badges (the broadcast ShortcutBadger sends). */
    static void installLauncher() throws Exception {
        // A home activity with a MAIN, HOME and DEFAULT filter makes the package the device's
        // launcher.
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        ComponentName home = new ComponentName("org.example.home", "org.example.home.Home");
        pm.addActivityIfNotPresent(home);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_HOME);
        main.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(home, main);
        // The receiver for BADGE_COUNT_UPDATE in the same package is the target of the badge
        // broadcasts that badge() reads back.
        ComponentName badges = new ComponentName("org.example.home", "org.example.home.Badges");
        pm.addReceiverIfNotPresent(badges);
        pm.addIntentFilterForReceiver(badges, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
    }

    /** The count of the last badge broadcast, -1 if none. */
    static int badge() {
        // Every broadcast the application sent is scanned and the last badge broadcast wins:
        // counts of 1 then 0 give 0. A missing badge_count extra also gives -1.
        int count = -1;
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) count = i.getIntExtra("badge_count", -1);
        }
        return count;
    }
}

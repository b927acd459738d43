// Stand-in for the Apptentive feedback SDK: no such service here. Keeps each engaged event name in
// memory (getEngagedEvents()) and shows no interaction; the message center shows nothing, and how
// often it was asked for is kept (getMessageCenterShown()); the unread count is 0 until set with
// setUnreadMessageCount, which tells the listeners; a push gets no message center intent (null).
package com.apptentive.android.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.apptentive.android.sdk.module.messagecenter.UnreadMessagesListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class Apptentive {
    private static final List<String> ENGAGED = new ArrayList<>();
    private static final List<WeakReference<UnreadMessagesListener>> LISTENERS = new ArrayList<>();
    private static int unreadMessageCount;
    private static int messageCenterShown;

    public interface PendingIntentCallback {
        void onPendingIntent(PendingIntent pendingIntent);
    }

    /** Returns whether an interaction was shown: never, here. */
    public static synchronized boolean engage(Context context, String event) {
        ENGAGED.add(event);
        return false;
    }

    public static synchronized List<String> getEngagedEvents() {
        return new ArrayList<>(ENGAGED);
    }

    public static synchronized void showMessageCenter(Context context) {
        messageCenterShown++;
    }

    public static synchronized int getMessageCenterShown() {
        return messageCenterShown;
    }

    public static synchronized int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public static synchronized void setUnreadMessageCount(int count) {
        unreadMessageCount = count;
        for (WeakReference<UnreadMessagesListener> ref : LISTENERS) {
            UnreadMessagesListener listener = ref.get();
            if (listener != null) {
                listener.onUnreadMessageCountChanged(count);
            }
        }
    }

    /** Held weakly, as a listener is added with no matching remove. */
    public static synchronized void addUnreadMessagesListener(UnreadMessagesListener listener) {
        LISTENERS.add(new WeakReference<>(listener));
    }

    /** The message center opens nothing, so there is no intent to hand back. */
    public static void buildPendingIntentFromPushNotification(PendingIntentCallback callback, Bundle pushData) {
        callback.onPendingIntent(null);
    }
}

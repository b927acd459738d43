// Stand-in for the Apptentive feedback SDK: no such service here. Hears the unread message count.
package com.apptentive.android.sdk.module.messagecenter;

public interface UnreadMessagesListener {
    void onUnreadMessageCountChanged(int unreadMessages);
}

// Stand-in for the Firebase messaging SDK: no such service here. A push message: its data map.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        // Kept as given, not copied.
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}

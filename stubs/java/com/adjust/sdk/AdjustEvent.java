// Stand-in for the Adjust attribution SDK: no such service here. An event: its token and the
// partner parameters put on it.
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
    private final String eventToken;
    private final Map<String, String> partnerParameters = new LinkedHashMap<>();

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void addPartnerParameter(String key, String value) {
        partnerParameters.put(key, value);
    }

    public String getEventToken() {
        return eventToken;
    }

    public Map<String, String> getPartnerParameters() {
        return partnerParameters;
    }
}

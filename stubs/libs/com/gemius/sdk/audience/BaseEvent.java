// Stand-in for the Gemius audience SDK's event base: an event records itself in SENT when sent,
// and nothing leaves the device.
package com.gemius.sdk.audience;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseEvent {
    public enum EventType { FULL_PAGEVIEW }

    public static final List<BaseEvent> SENT = new ArrayList<>();

    public EventType eventType;
    public final Map<String, String> extraParameters = new LinkedHashMap<>();

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public void addExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void sendEvent() {
        SENT.add(this);
    }
}

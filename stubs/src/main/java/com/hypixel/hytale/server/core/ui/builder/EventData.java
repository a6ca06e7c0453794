// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.ui.builder.EventData): key/value pairs a UI event
// sends back; a value like "#SearchInput.Value" stands for that element's value, filled in by the client.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class EventData {
    private final Map<String, String> data = new LinkedHashMap<>();

    public EventData() {
    }

    public static EventData of(String key, String value) {
        return new EventData().append(key, value);
    }

    public EventData append(String key, String value) {
        data.put(key, value);
        return this;
    }

    // Stand-in internal.
    public Map<String, String> getData() {
        return Collections.unmodifiableMap(data);
    }

    @Override
    public String toString() {
        return data.toString();
    }
}

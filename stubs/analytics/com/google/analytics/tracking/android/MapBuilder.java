/*
 * Stand-in for Google Analytics v3's MapBuilder (see GoogleAnalytics): builds a hit's parameters.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> mMap = new HashMap<String, String>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.mMap.put(Fields.HIT_TYPE, "event");
        builder.mMap.put(Fields.EVENT_CATEGORY, category);
        builder.mMap.put(Fields.EVENT_ACTION, action);
        builder.mMap.put(Fields.EVENT_LABEL, label);
        builder.mMap.put(Fields.EVENT_VALUE, value == null ? null : Long.toString(value));
        return builder;
    }

    public static MapBuilder createAppView() {
        MapBuilder builder = new MapBuilder();
        builder.mMap.put(Fields.HIT_TYPE, "appview");
        return builder;
    }

    /**
     * Package-private here, though public in the library, so code outside this package cannot add
     * a field to a hit.
     */
    MapBuilder set(String key, String value) {
        mMap.put(key, value);
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(mMap);
    }
}

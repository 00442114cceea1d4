/*
 * Stand-in for Google Analytics v3's Tracker (see GoogleAnalytics): the fields set on it ride on
 * every hit it sends, and each hit is kept by GoogleAnalytics.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final GoogleAnalytics mAnalytics;
    private final Map<String, String> mFields = new HashMap<String, String>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mFields.put(Fields.TRACKING_ID, trackingId);
    }

    public void set(String key, String value) {
        mFields.put(key, value);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<String, String>(mFields);
        hit.putAll(params);
        mAnalytics.keepHit(hit.toString());
    }
}

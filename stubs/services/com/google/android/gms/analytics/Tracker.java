// Stand-in for the Google Analytics SDK's Tracker.
// Keeps each sent hit, plus the screen name as "&cd", in `sent`.
package com.google.android.gms.analytics;

import java.util.*;

public class Tracker {
    public final List<Map<String, String>> sent = new ArrayList<>();
    private String screenName;

    public void setScreenName(String name) { screenName = name; }

    public void send(Map<String, String> hit) {
        Map<String, String> h = new HashMap<>(hit);
        if (screenName != null) h.put("&cd", screenName);
        sent.add(h);
    }
}

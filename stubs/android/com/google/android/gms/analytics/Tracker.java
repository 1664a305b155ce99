// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker: keeps the parameters set
// on it and drops each hit (no analytics service can be reached here).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final Map<String, String> parameters = new HashMap<>();

    Tracker() {
    }

    public void set(String key, String value) {
        parameters.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
    }
}

// Stand-in for Google Analytics' com.google.android.gms.analytics.HitBuilders: builds hits as
// parameter maps for Tracker.send.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }

    /**
     * Only category and action: the library's EventBuilder also takes a label, a value and custom
     * dimensions.
     */
    public static class EventBuilder {

        private final String category;
        private final String action;

        public EventBuilder(String category, String action) {
            this.category = category;
            this.action = action;
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "event");
            hit.put("&ec", category);
            hit.put("&ea", action);
            return hit;
        }
    }
}

// Stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics (the served
// play-services-analytics aar holds no classes): hands out trackers whose hits go nowhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** @param configResId the tracker's XML configuration, which holds nothing this stand-in needs */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}

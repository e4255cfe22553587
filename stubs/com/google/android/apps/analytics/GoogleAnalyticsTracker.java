// Stand-in for the Google Analytics SDK's tracker, an analytics service that is not rebuilt here:
// it keeps the calls the app makes and sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void start(String accountId, int dispatchPeriod, Context context) {
    }

    public void trackEvent(String category, String action, String label, int value) {
    }

    public void stop() {
    }
}

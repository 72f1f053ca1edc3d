// Stand-in for Google Play services' analytics Tracker (not served here): no analytics service is reached; hits are
// dropped.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Drops the hit; the library's tracker dispatches it.
     */
    public void send(Map<String, String> params) {
    }
}

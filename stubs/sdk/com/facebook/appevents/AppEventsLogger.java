// Stand-in for the Facebook SDK AppEventsLogger (not served here): no Facebook service is reached; events are dropped.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * Drops the event; the SDK's logger uploads it.
     */
    public void logEvent(String eventName) {
    }
}

// Stand-in for Google Play services' ConnectionResult (not served here): the stand-in client never fails to connect,
// so no result offers a resolution.
package com.google.android.gms.common;

import android.app.PendingIntent;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    /**
     * Always false; the library's result may offer a resolution.
     */
    public boolean hasResolution() {
        return false;
    }

    public PendingIntent getResolution() {
        return null;
    }
}

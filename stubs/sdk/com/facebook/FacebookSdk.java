// Stand-in for the Facebook SDK (not served here): nothing to set up, as no Facebook service is reached.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /**
     * Empty; the SDK's call initializes it.
     */
    public static void sdkInitialize(Context applicationContext) {
    }
}

// Stand-in for Google Play services' GoogleApiAvailability (not served here): the stand-ins are always there, so
// Play services report as available.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS; the library checks the device's Play services.
        return ConnectionResult.SUCCESS;
    }
}

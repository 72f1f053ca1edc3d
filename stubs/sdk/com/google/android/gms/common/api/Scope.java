// Stand-in for Google Play services' Scope (not served here): an OAuth scope a GoogleApiClient may ask for.
package com.google.android.gms.common.api;

public final class Scope {

    public Scope(String scopeUri) {
    }
}

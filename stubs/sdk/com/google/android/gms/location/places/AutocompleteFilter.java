// Stand-in for Google Play services' AutocompleteFilter (not served here): the type of the optional filter argument.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {

    private AutocompleteFilter() {
    }
}

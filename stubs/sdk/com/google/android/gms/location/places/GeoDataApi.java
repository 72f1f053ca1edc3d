// Stand-in for Google Play services' GeoDataApi (not served here): there is no world-wide place search here, so every
// query answers at once with a successful, empty prediction buffer.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLngBounds;

public class GeoDataApi {

    GeoDataApi() {
    }

    /**
     * Query, bounds and filter are ignored; the library searches with them.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query, LatLngBounds bounds, AutocompleteFilter filter) {
        return new PendingResult<>(new AutocompletePredictionBuffer());
    }
}

// Stand-in for Google Play services' maps CameraUpdate (not served here): a camera move that GoogleMap.moveCamera applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /**
     * The camera after this move, for the map the projection was taken from.
     */
    abstract CameraPosition apply(Projection projection);
}

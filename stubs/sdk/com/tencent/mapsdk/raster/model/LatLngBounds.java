// Stand-in for Tencent's raster map SDK LatLngBounds (not served here): the south-west and north-east corners of an area.
package com.tencent.mapsdk.raster.model;

public final class LatLngBounds {

    private final LatLng southwest;
    private final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getSouthwest() {
        return southwest;
    }

    public LatLng getNortheast() {
        return northeast;
    }
}

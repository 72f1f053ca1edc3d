// Stand-in for Tencent's raster map SDK Marker (not served here): a marker's state kept as set; nothing is drawn.
// Public position and rotation accessors let ObjectAnimator drive "position" and "rotation".
package com.tencent.mapsdk.raster.model;

public final class Marker {

    private final Runnable onRemove;
    private LatLng position;
    private BitmapDescriptor icon;
    private String title;
    private float rotation;
    private boolean infoWindowShown;

    /**
     * Made by the map from the options; onRemove takes the marker off that map.
     */
    public Marker(MarkerOptions options, Runnable onRemove) {
        this.onRemove = onRemove;
        position = options.position;
        icon = options.icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * This sets a flag only, and no window is drawn.
     */
    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void remove() {
        infoWindowShown = false;
        onRemove.run();
    }
}

// Stand-in for Tencent's raster map SDK UiSettings (not served here): the map's gesture and control flags, kept as set.
package com.tencent.tencentmap.mapsdk.map;

public final class UiSettings {

    boolean scrollGesturesEnabled = true;
    /**
     * This stub never reads this flag; the real map obeys it for pinch zoom.
     */
    boolean zoomGesturesEnabled = true;
    boolean scaleControlsEnabled = true;

    UiSettings() {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setScaleControlsEnabled(boolean enabled) {
        scaleControlsEnabled = enabled;
    }
}

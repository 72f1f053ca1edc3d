// Stand-in for Tencent's raster map SDK Polyline (not served here): a line added to the map; nothing is drawn.
package com.tencent.mapsdk.raster.model;

public final class Polyline {

    private final Runnable onRemove;

    /**
     * Made by the map; onRemove takes the line off that map.
     */
    public Polyline(Runnable onRemove) {
        this.onRemove = onRemove;
    }

    public void remove() {
        onRemove.run();
    }
}

// Stand-in for Tencent's raster map SDK CameraUpdate (not served here): a camera move that TencentMap applies.
package com.tencent.tencentmap.mapsdk.map;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /**
     * Sets the map's centre and zoom after this move; the projection is the map's before it.
     */
    abstract void apply(TencentMap map, Projection projection);
}

// Stand-in for Tencent's raster map SDK CameraUpdateFactory (not served here): the camera moves the app makes.
package com.tencent.tencentmap.mapsdk.map;

import android.graphics.Point;

import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * Moves the centre by the given pixels; positive values go right and down.
     */
    public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
        return new CameraUpdate() {
            @Override
            void apply(TencentMap map, Projection projection) {
                map.center = projection.locationAt(projection.width / 2.0 + xPixel, projection.height / 2.0 + yPixel);
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            void apply(TencentMap map, Projection projection) {
                map.zoom = Projection.clampZoom(zoom);
            }
        };
    }

    /**
     * Changes the zoom by amount while the location under focus stays under it; a null focus
     * zooms around the centre.
     */
    public static CameraUpdate zoomBy(final float amount, final Point focus) {
        return new CameraUpdate() {
            @Override
            void apply(TencentMap map, Projection projection) {
                float zoom = Projection.clampZoom(projection.zoom + amount);
                if (focus != null) {
                    LatLng fixed = projection.fromScreenLocation(focus);
                    double worldSize = projection.worldSize(zoom);
                    double x = Projection.x(fixed.getLongitude()) - (focus.x - projection.width / 2.0) / worldSize;
                    double y = Projection.y(fixed.getLatitude()) - (focus.y - projection.height / 2.0) / worldSize;
                    map.center = new LatLng(Projection.latitude(y), Projection.longitude(x));
                }
                map.zoom = zoom;
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            void apply(TencentMap map, Projection projection) {
                map.center = latLng;
                map.zoom = Projection.clampZoom(zoom);
            }
        };
    }

    /**
     * Centres the bounds and takes the highest zoom at which they fit inside the view less the
     * padding on each side. Before the view has a size the zoom is left as it is.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            void apply(TencentMap map, Projection projection) {
                double west = Projection.x(bounds.getSouthwest().getLongitude());
                double east = Projection.x(bounds.getNortheast().getLongitude());
                double north = Projection.y(bounds.getNortheast().getLatitude());
                double south = Projection.y(bounds.getSouthwest().getLatitude());
                map.center = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
                double width = projection.width - 2 * padding;
                double height = projection.height - 2 * padding;
                if (width > 0 && height > 0) {
                    double worldSize = projection.worldSize(0);
                    double scale = Math.min(width / (Math.abs(east - west) * worldSize), height / (Math.abs(south - north) * worldSize));
                    map.zoom = Projection.clampZoom((float) (Math.log(scale) / Math.log(2)));
                }
            }
        };
    }
}

// Stand-in for Google Play services' maps CameraUpdateFactory (not served here): the camera moves the app makes.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * Moves the centre by the given pixels; positive values go right and down.
     */
    public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(Projection projection) {
                LatLng target = projection.locationAt(projection.width / 2.0 + xPixel, projection.height / 2.0 + yPixel);
                return new CameraPosition(target, projection.camera.zoom);
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(Projection projection) {
                return new CameraPosition(projection.camera.target, Projection.clampZoom(zoom));
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(Projection projection) {
                return new CameraPosition(latLng, Projection.clampZoom(zoom));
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
            CameraPosition apply(Projection projection) {
                double west = Projection.x(bounds.southwest.longitude);
                double east = Projection.x(bounds.northeast.longitude);
                double north = Projection.y(bounds.northeast.latitude);
                double south = Projection.y(bounds.southwest.latitude);
                LatLng target = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
                float zoom = projection.camera.zoom;
                double width = projection.width - 2 * padding;
                double height = projection.height - 2 * padding;
                // Before layout the library's update throws IllegalStateException; here the zoom
                // is kept.
                if (width > 0 && height > 0) {
                    double worldSize = projection.worldSize(0);
                    double scale = Math.min(width / (Math.abs(east - west) * worldSize), height / (Math.abs(south - north) * worldSize));
                    zoom = (float) (Math.log(scale) / Math.log(2));
                }
                return new CameraPosition(target, Projection.clampZoom(zoom));
            }
        };
    }
}

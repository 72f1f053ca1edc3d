// Stand-in for Google Play services' maps Projection (not served here): Web-Mercator mapping between the map view's
// pixels and LatLng for the camera at the time it was taken. The camera target sits at the view's centre, and the
// world is 256 dp wide at zoom 0, doubling per zoom level.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    private static final double MAX_LATITUDE = 85.05112878;

    final CameraPosition camera;
    final int width;
    final int height;
    final float density;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    public LatLng fromScreenLocation(Point point) {
        return locationAt(point.x, point.y);
    }

    /**
     * Bearing and tilt play no part in this mapping, since this camera has neither; Google's
     * projection follows both.
     */
    public Point toScreenLocation(LatLng location) {
        double worldSize = worldSize(camera.zoom);
        double x = (x(location.longitude) - x(camera.target.longitude)) * worldSize + width / 2.0;
        double y = (y(location.latitude) - y(camera.target.latitude)) * worldSize + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    /**
     * The location under a pixel, which may lie outside the view.
     */
    LatLng locationAt(double px, double py) {
        double worldSize = worldSize(camera.zoom);
        double x = x(camera.target.longitude) + (px - width / 2.0) / worldSize;
        double y = y(camera.target.latitude) + (py - height / 2.0) / worldSize;
        return new LatLng(latitude(y), longitude(x));
    }

    /**
     * Width of the whole world in pixels at the given zoom.
     */
    double worldSize(float zoom) {
        return 256 * density * Math.pow(2, zoom);
    }

    /**
     * The limits 2 and 21 are fixed here, while Google's map gives zoom limits that can vary with
     * the place and the map type.
     */
    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /**
     * Longitude as a fraction of the world's width, 0 at -180.
     */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /**
     * Latitude as a fraction of the world's height, 0 at the north edge.
     */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        double longitude = x * 360 - 180;
        return ((longitude + 180) % 360 + 360) % 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}

/*
 * Holds the data needed to place a marker (position, icon resource id and anchor) together with
 * the live marker object the map returns, which may be a Google Maps Marker or a Tencent Marker.
 * Instances come from Builder, and QUpMapBoxFragment.addMarker reads the position, icon and anchor
 * from them. The setters then forward changes to whichever marker type is held, testing Google
 * first. They do nothing when the object is null or of another type.
 */
package com.mivitra.taxi.library.map;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class QUpMarker<T> {

    /**
     * Only setPosition updates these fields after construction; the icon and anchor fields keep
     * their built values even when setIcon changes the live marker.
     */
    private double lat;
    private double lon;
    private int resId;
    private float anchorX;
    private float anchorY;
    /**
     * Null until a map marker is attached with setObject or the builder; until then the forwarding
     * methods do nothing.
     */
    private T markerObject;

    private QUpMarker(T object, double lat, double lon, int resId, float anchorX, float anchorY) {
        this.markerObject = object;
        this.lat = lat;
        this.lon = lon;
        this.resId = resId;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public int getResId() {
        return resId;
    }

    /**
     * Returns the x anchor, and getU returns the y anchor. addMarker passes them in that order and
     * skips both unless both are positive.
     */
    public float getV() {
        return anchorX;
    }

    public float getU() {
        return anchorY;
    }

    public void setObject(T object) {
        this.markerObject = object;
    }

    public T getObject() {
        return markerObject;
    }

    /**
     * An empty or null title also hides the info window, so a shown window never stays up with no
     * text.
     */
    public void setTitle(String title) {
        if (markerObject != null) {
            if ((markerObject instanceof Marker)) {
                ((Marker) markerObject).setTitle(title);
                if (TextUtils.isEmpty(title)) {
                    ((Marker) markerObject).hideInfoWindow();
                }
            } else if (markerObject instanceof com.tencent.mapsdk.raster.model.Marker) {
                ((com.tencent.mapsdk.raster.model.Marker) markerObject).setTitle(title);
                if (TextUtils.isEmpty(title)) {
                    ((com.tencent.mapsdk.raster.model.Marker) markerObject).hideInfoWindow();
                }
            }
        }
    }

    /**
     * Markers with no title get no window, matching the click rule in QUpMapBoxFragment.
     */
    public void showInfoWindow() {
        if (markerObject != null) {
            if ((markerObject instanceof Marker) && !TextUtils.isEmpty(((Marker) markerObject).getTitle())) {
                ((Marker) markerObject).showInfoWindow();
            } else if ((markerObject instanceof com.tencent.mapsdk.raster.model.Marker) && !TextUtils.isEmpty(((com.tencent.mapsdk.raster.model.Marker) markerObject).getTitle())) {
                ((com.tencent.mapsdk.raster.model.Marker) markerObject).showInfoWindow();
            }
        }
    }

    /**
     * The bitmap is wrapped with the descriptor factory of the matching SDK.
     */
    public void setIcon(Bitmap bitmap) {
        if (markerObject != null) {
            if ((markerObject instanceof Marker)) {
                ((Marker) markerObject).setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
            } else if (markerObject instanceof com.tencent.mapsdk.raster.model.Marker) {
                ((com.tencent.mapsdk.raster.model.Marker) markerObject).setIcon(com.tencent.mapsdk.raster.model.BitmapDescriptorFactory.fromBitmap(bitmap));
            }
        }
    }

    public void setIcon(int resourceId) {
        if (markerObject != null) {
            if ((markerObject instanceof Marker)) {
                ((Marker) markerObject).setIcon(BitmapDescriptorFactory.fromResource(resourceId));
            } else if (markerObject instanceof com.tencent.mapsdk.raster.model.Marker) {
                ((com.tencent.mapsdk.raster.model.Marker) markerObject).setIcon(com.tencent.mapsdk.raster.model.BitmapDescriptorFactory.fromResource(resourceId));
            }
        }
    }

    /**
     * The stored coordinates change even when no marker is attached, so a later addMarker uses the
     * new position.
     */
    public void setPosition(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
        if (markerObject != null) {
            if ((markerObject instanceof Marker)) {
                ((Marker) markerObject).setPosition(new LatLng(lat, lon));
            } else if (markerObject instanceof com.tencent.mapsdk.raster.model.Marker) {
                ((com.tencent.mapsdk.raster.model.Marker) markerObject).setPosition(new com.tencent.mapsdk.raster.model.LatLng(lat, lon));
            }
        }
    }

    public void remove() {
        if (markerObject != null) {
            if ((markerObject instanceof Marker)) {
                ((Marker) markerObject).remove();
            } else if (markerObject instanceof com.tencent.mapsdk.raster.model.Marker) {
                ((com.tencent.mapsdk.raster.model.Marker) markerObject).remove();
            }
        }
    }

    /**
     * Unset fields stay zero: a resId of 0 means no icon, zero anchors mean addMarker applies
     * none, and a lat and lon of 0 place the marker at 0,0.
     */
    public static class Builder<T> {
        private double lat;
        private double lon;
        private int resId;
        private float anchorX;
        private float anchorY;
        private T markerObject;

        public Builder() {

        }

        /**
         * v sets the x anchor and u the y anchor, matching getV and getU.
         */
        public Builder<T> v(float anchorX) {
            this.anchorX = anchorX;
            return this;
        }

        public Builder<T> object(T object) {
            this.markerObject = object;
            return this;
        }

        public Builder<T> lat(double lat) {
            this.lat = lat;
            return this;
        }

        public Builder<T> lon(double lon) {
            this.lon = lon;
            return this;
        }

        public Builder<T> resId(int resId) {
            this.resId = resId;
            return this;
        }

        public Builder<T> u(float anchorY) {
            this.anchorY = anchorY;
            return this;
        }

        public QUpMarker<T> build() {
            return new QUpMarker<>(markerObject, lat, lon, resId, anchorX, anchorY);
        }
    }
}

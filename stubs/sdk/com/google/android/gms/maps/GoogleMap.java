// Stand-in for Google Play services' GoogleMap (not served here): draws nothing, but keeps the camera, markers, lines
// and UI settings the app reads back. A drag on the map view scrolls the camera while scroll gestures are on, and a tap
// on a marker's position goes to the marker click listener. Callbacks arrive on the main thread.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /**
     * How far from a marker's position, in dp, a tap still hits it.
     */
    private static final float MARKER_HIT_RADIUS = 24f;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), Projection.MIN_ZOOM);
    private OnMarkerClickListener markerClickListener;
    private boolean myLocationEnabled;
    /**
     * The view the map fills; set by SupportMapFragment. Its size drives the projection.
     */
    View view;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    GoogleMap() {
    }

    public Projection getProjection() {
        if (view == null) {
            return new Projection(camera, 0, 0, 1f);
        }
        return new Projection(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(getProjection());
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker[] added = new Marker[1];
        added[0] = new Marker(options, new Runnable() {
            @Override
            public void run() {
                markers.remove(added[0]);
            }
        });
        markers.add(added[0]);
        return added[0];
    }

    public Polyline addPolyline(PolylineOptions options) {
        final Polyline[] added = new Polyline[1];
        added[0] = new Polyline(new Runnable() {
            @Override
            public void run() {
                polylines.remove(added[0]);
            }
        });
        polylines.add(added[0]);
        return added[0];
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * The map counts as loaded once the main thread gets to the callback.
     */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }

    /**
     * Only stored; the library's map also shows a location layer and throws SecurityException
     * without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /**
     * Touch events of the map view. Moving past the touch slop starts a drag; a touch that ends
     * without one is a tap.
     */
    boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Only one-finger drags and taps are handled; the library's map also zooms on pinch and
        // double tap.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                    dragging = true;
                } else if (dragging && uiSettings.scrollGesturesEnabled) {
                    moveCamera(CameraUpdateFactory.scrollBy(lastX - x, lastY - y));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    clickMarkerAt(x, y);
                }
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    /**
     * The most recently added marker within reach of the tap is clicked.
     */
    private void clickMarkerAt(float x, float y) {
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            Point point = projection.toScreenLocation(marker.getPosition());
            // The library hits a marker by its drawn icon; here any tap within the radius of its
            // position counts.
            if (Math.hypot(point.x - x, point.y - y) <= MARKER_HIT_RADIUS * projection.density) {
                if (markerClickListener != null) {
                    // The return value is ignored; in the library a false return also centres the
                    // camera on the marker and opens its info window.
                    markerClickListener.onMarkerClick(marker);
                }
                return;
            }
        }
    }
}

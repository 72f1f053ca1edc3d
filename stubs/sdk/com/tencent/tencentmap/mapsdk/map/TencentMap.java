// Stand-in for Tencent's raster map SDK TencentMap (not served here): draws nothing, but keeps the camera, markers and
// lines the app reads back. A drag on the map view scrolls the camera while scroll gestures are on, and a tap on a
// marker's position goes to the marker click listener. Callbacks arrive on the main thread.
package com.tencent.tencentmap.mapsdk.map;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.mapsdk.raster.model.Polyline;
import com.tencent.mapsdk.raster.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class TencentMap {

    public interface OnMapLoadedListener {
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
    private final MapView view;
    final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    LatLng center = new LatLng(0, 0);
    float zoom = Projection.MIN_ZOOM;
    private OnMarkerClickListener markerClickListener;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    TencentMap(MapView view) {
        this.view = view;
    }

    Projection getProjection() {
        return new Projection(center, zoom, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }

    public void moveCamera(CameraUpdate update) {
        update.apply(this, getProjection());
    }

    /**
     * Nothing is drawn, so the move takes effect at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public LatLng getMapCenter() {
        return center;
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
        // The options are dropped here, so the line keeps none of their points or style, unlike
        // the real map, which draws the line from them.
        added[0] = new Polyline(new Runnable() {
            @Override
            public void run() {
                polylines.remove(added[0]);
            }
        });
        polylines.add(added[0]);
        return added[0];
    }

    public void clearAllOverlays() {
        markers.clear();
        polylines.clear();
    }

    /**
     * The map counts as loaded once the main thread gets to the listener.
     */
    public void setOnMapLoadedListener(final OnMapLoadedListener listener) {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onMapLoaded();
                }
            });
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * Touch events of the map view. Moving past the touch slop starts a drag; a touch that ends
     * without one is a tap.
     */
    boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Only one-finger drags and taps are handled in this stub; the real map also zooms on a
        // pinch, which is ignored here whatever zoomGesturesEnabled says.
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
            if (Math.hypot(point.x - x, point.y - y) <= MARKER_HIT_RADIUS * projection.density) {
                if (markerClickListener != null) {
                    markerClickListener.onMarkerClick(marker);
                }
                return;
            }
        }
    }
}

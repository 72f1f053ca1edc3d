/*
 * Shows a Tencent map inside a wrapping MapViewExtension and exposes it through QUpMapInterface.
 * It converts the Google LatLng, LatLngBounds and PolylineOptions types that interface uses into
 * the Tencent SDK types and back. Touch and zoom callbacks from the wrapper drive a request cycle:
 * a touch down stops the periodic check, and a touch up restarts it. Each tick compares the
 * coordinate under the focus point, or the map centre, with lastCenter; when it has moved and no
 * zoom is under way, a request is posted 600 ms later and reaches the listener as onRequest.
 * onCreateView must run before the methods that use mapView or map.
 */
package com.mivitra.taxi.library.map;

import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mivitra.taxi.client.core.database.DeviceDB;
import com.tencent.mapsdk.raster.model.BitmapDescriptorFactory;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.map.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class QUpMapBoxFragment extends Fragment implements MapTouchEventListener, MapViewExtension.Listener, QUpMapInterface{

    private MapViewExtension mapExtension;
    private QUpMapView mapView;
    private TencentMap map;

    /**
     * Single background thread that only runs periodicTask. It is shut down in onDestroy and,
     * being final, is not recreated, so no ticks can be scheduled after that.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Handle to the running periodic check, or null when none is scheduled. Only one is kept
     * because scheduleRequests cancels the old one first.
     */
    private ScheduledFuture<?> requestFuture;

    /**
     * Coordinate seen at the last camera check; null means the next check counts as a move.
     */
    private LatLng lastCenter;

    /**
     * One shared instance, so removeCallbacks can drop a pending post of it before it fires.
     */
    private RequestRunnable requestRunnable;

    private QUpMap.Listener listener;

    /**
     * Screen point whose coordinate is tracked instead of the map centre when set.
     */
    private Point focus;
    /**
     * True between a zoom start or double tap and the next zoom end or touch down. While true, a
     * camera move updates lastCenter but posts no request.
     */
    private boolean zooming;

    @Override
    public void setListener(QUpMap.Listener listener) {
        this.listener = listener;
    }

    /**
     * Needs onCreateView to have run. lastCenter is reset to the coordinate now under the point,
     * so the next check sees a move only if the camera changes after this call.
     */
    @Override
    public void setFocus(Point point) {
        focus = point;
        mapView.setFocus(point);
        mapExtension.setCenterCoordinates(focus);
        lastCenter = mapView.getProjection().fromScreenLocation(focus);
    }

    @Override
    public void setGestureEnable(boolean enable) {
        // Before onCreateView this does nothing, and configureMapGestures later enables both
        // gestures regardless.
        if (mapView != null) {
            mapView.getUiSettings().setScrollGesturesEnabled(enable);
            mapView.getUiSettings().setZoomGesturesEnabled(enable);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The map view is wrapped in mapExtension, which is what the fragment returns as its view
        // and which reports touches and zoom gestures back to this fragment.
        mapView = new QUpMapView(getActivity());
        mapView.onCreate(savedInstanceState);
        requestRunnable = new RequestRunnable();
        mapExtension = new MapViewExtension(getActivity());
        mapExtension.addView(mapView);
        mapExtension.addTouchEventListener(this);
        mapExtension.addZoomListener(this);

        //get map
        map = mapView.getMap();
        // If the SDK gives no map, gestures stay unconfigured and onMapLoaded never reaches the
        // listener.
        if (map != null) {
            configureMapGestures();
            centerOnLastLocation();

            map.setOnMapLoadedListener(new TencentMap.OnMapLoadedListener() {
                @Override
                public void onMapLoaded() {
                    if (listener != null) {
                        listener.onMapLoaded();
                    }
                }
            });
        }

        return mapExtension;
    }

    /**
     * Opens on the last location stored in DeviceDB at zoom 15; with none stored, the camera keeps
     * the SDK's starting position.
     */
    private void centerOnLastLocation() {
        DeviceDB deviceDB = DeviceDB.getInstance(getActivity());
        Location locLast = deviceDB.getLastKnowLocation();
        if (locLast != null) {
            newLatLngZoom(new com.google.android.gms.maps.model.LatLng(locLast.getLatitude(), locLast.getLongitude()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public com.google.android.gms.maps.model.LatLng target() {
        // Always the geometric centre, even when a focus point is set; checkCameraMoved uses the
        // focus point instead.
        LatLng center = map.getMapCenter();
        return new com.google.android.gms.maps.model.LatLng(center.getLatitude(), center.getLongitude());
    }

    @Override
    public Point toScreenLocation(com.google.android.gms.maps.model.LatLng latLng) {
        LatLng tencentLatLng = new LatLng(latLng.latitude, latLng.longitude);
        return mapView.getProjection().toScreenLocation(tencentLatLng);
    }

    @Override
    public com.google.android.gms.maps.model.LatLng fromScreenLocation(Point point) {
        LatLng tencentLatLng = mapView.getProjection().fromScreenLocation(point);
        return new com.google.android.gms.maps.model.LatLng(tencentLatLng.getLatitude(), tencentLatLng.getLongitude());
    }

    @Override
    public void scrollBy(float dx, float dy) {
        map.moveCamera(CameraUpdateFactory.scrollBy(dx, dy));
    }

    @Override
    public void zoomTo(float zoom) {
        map.moveCamera(CameraUpdateFactory.zoomTo(zoom));
    }

    @Override
    public void newLatLngZoom(com.google.android.gms.maps.model.LatLng latLng) {
        LatLng tencentLatLng = new LatLng(latLng.latitude, latLng.longitude);
        // Zoom level is fixed at 15 for every call.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(tencentLatLng, 15));
    }

    @Override
    public void newLatLngBounds(LatLngBounds latLngBounds) {
        LatLng southwest = new LatLng(latLngBounds.southwest.latitude, latLngBounds.southwest.longitude);
        LatLng northeast = new LatLng(latLngBounds.northeast.latitude, latLngBounds.northeast.longitude);
        com.tencent.mapsdk.raster.model.LatLngBounds tencentBounds = new com.tencent.mapsdk.raster.model.LatLngBounds(southwest, northeast);
        // 100 is the padding passed to the SDK around the bounds.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(tencentBounds, 100));
    }

    @Override
    public Object addPolyline(PolylineOptions options) {
        // Only the points are taken from the options; colour and width are fixed here, so any set
        // on the Google options are ignored.
        com.tencent.mapsdk.raster.model.PolylineOptions line = new com.tencent.mapsdk.raster.model.PolylineOptions();
        List<LatLng> points = new ArrayList<>();
        List<com.google.android.gms.maps.model.LatLng> googlePoints = options.getPoints();
        for (com.google.android.gms.maps.model.LatLng p : googlePoints) {
            points.add(new LatLng(p.latitude, p.longitude));
        }
        line.color(Color.parseColor("#ff3a34"));
        line.width(5);
        line.addAll(points);
        return map.addPolyline(line);
    }

    @Override
    public int getMapId() {
        return 559;
    }

    @Override
    public void clear() {
        map.clearAllOverlays();
    }

    @Override
    public Object addMarker(QUpMarker qUpMarker) {
        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(qUpMarker.getLat(), qUpMarker.getLon()));
        // A resource id of 0 or less leaves the SDK default icon.
        if (qUpMarker.getResId() > 0) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(qUpMarker.getResId()));
        }

        // The anchor is set only when both values are positive, so an anchor such as (0.5, 0)
        // keeps the SDK default. V is the x anchor and U the y anchor.
        if (qUpMarker.getV() > 0 && qUpMarker.getU() > 0) {
            markerOptions.anchor(qUpMarker.getV(), qUpMarker.getU());
        }
        return map.addMarker(markerOptions);
    }

    @Override
    public void setMyLocationEnabled(boolean status) {
    }

    @Override
    public void setOnMarkerClickListener() {
        // Only titled markers open an info window, and the listener returns true for every click.
        map.setOnMarkerClickListener(new TencentMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (!TextUtils.isEmpty(marker.getTitle())) {
                    marker.showInfoWindow();
                }
                return true;
            }
        });
    }

    @Override
    public void setRotateGesturesEnabled(boolean status) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Stops the periodic check and interrupts a tick in progress.
        scheduler.shutdownNow();
    }

    private void cancelScheduledRequests() {
        if (requestFuture != null) {
            // cancel(true) may interrupt a tick in progress. Clearing the field lets
            // scheduleRequests and later cancels see that nothing is scheduled.
            requestFuture.cancel(true);
            requestFuture = null;
        }
    }

    private void scheduleRequests() {
        cancelScheduledRequests();
        // First tick after 100 ms, then every 5000 ms: a touch up at time 0 checks at 100, 5100,
        // 10100 ms and so on until the next touch down.
        requestFuture = scheduler.scheduleAtFixedRate(periodicTask, 100, 5000, TimeUnit.MILLISECONDS);
    }

    private void configureMapGestures() {
        mapView.getUiSettings().setZoomGesturesEnabled(true);
        mapView.getUiSettings().setScrollGesturesEnabled(true);
        mapView.getUiSettings().setScaleControlsEnabled(false);
    }

    /**
     * Runs on the scheduler thread. It drops any request still waiting from an earlier tick, then
     * runs the check on the UI thread, where it reads the map; with no activity attached the tick
     * does nothing.
     */
    private void dispatchTick() {
        mapExtension.removeCallbacks(requestRunnable);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkCameraMoved();
                }
            });
        }
    }

    // Posts a delayed request when the focus point (or map center) has moved since the last check
    private void checkCameraMoved() {
        try {
            LatLng latLngCenter;
            if (focus != null) {
                latLngCenter = mapView.getProjection().fromScreenLocation(focus);
            }
            else {
                latLngCenter = map.getMapCenter();
            }
            // Exact double comparison, so any change in either coordinate, however small, counts
            // as a move. Example: with lastCenter null after start, the first tick finds a
            // coordinate, posts the request for 600 ms later and stores that coordinate; a later
            // tick with the same coordinate posts nothing.
            if (lastCenter == null
                    || latLngCenter.getLatitude() != lastCenter.getLatitude() ||
                       latLngCenter.getLongitude() != lastCenter.getLongitude()) {
                // While zooming, lastCenter still takes the new value, so a move made during the
                // zoom does not post a request on a later tick.
                if (!zooming)
                    mapExtension.postDelayed(requestRunnable, 600);
                lastCenter = latLngCenter;
            }
        }
        catch (Exception ex) {
            // Any failure skips this tick and leaves lastCenter unchanged, so the next tick
            // compares against the old value.
            ex.printStackTrace();
        }
    }

    //****** touch events ********

    private class RequestRunnable implements Runnable {

        /**
         * Posted by checkCameraMoved and removed by dispatchTick and onMapTouchMove; it forwards
         * to the listener only if one is set.
         */
        @Override
        public void run() {
            if (listener != null) {
                listener.onRequest();
            }
        }
    }

    @Override
    public void onMapTouchDown() {
        // A new touch ends any zoom state, stops ticks and blocks clicks until touch up.
        zooming = false;
        cancelScheduledRequests();
        if (listener != null)
            listener.onEnableClick(false);
    }

    @Override
    public void onMapTouchMove(MotionEvent event) {
        // Dragging removes a request already waiting so none fires mid-drag; ticks were already
        // stopped by touch down.
        mapExtension.removeCallbacks(requestRunnable);
    }

    @Override
    public void onMapTouchUp() {
        if (listener != null)
            listener.onEnableClick(true);
        // Restarting ticks here means checks run only after the finger lifts.
        scheduleRequests();
    }

    @Override
    public void onTwoFingerTap() {
    }

    @Override
    public boolean onDoubleTap() {
        // Marks zooming so the camera move from this double tap posts no request; the next touch
        // down or zoom end clears it.
        zooming = true;
        return true;
    }

    //******  ZOOM GESTURE *****

    @Override
    public void onZoomEnd() {
        zooming = false;
        mapView.getUiSettings().setScrollGesturesEnabled(true);
    }

    @Override
    public void onZoomStart() {
        zooming = true;
        // Scrolling is off for the length of the zoom and is turned back on in onZoomEnd.
        mapView.getUiSettings().setScrollGesturesEnabled(false);
    }

    /**
     * Initialised with the instance, so it exists before scheduleRequests can use it.
     */
    private Runnable periodicTask = new Runnable() {
        @Override
        public void run() {
            dispatchTick();
        }
    };
}

/*
 * Wraps the platform map fragment in a MapViewExtension view that reports touches and zooms, and
 * turns settled map movement into delayed onRequest calls to a listener. After each touch-up, a
 * single-thread scheduled executor ticks every 5 s, the first tick after 100 ms. Each tick hops to
 * the UI thread and compares the map point under the focus point, or else the camera target, with
 * the last one seen. If it moved and no zoom or double-tap gesture is active, the request task is
 * posted on the view 600 ms later. A touch-down stops polling and a drag removes a pending
 * request. Most map calls need onMapReady to have set map first.
 */
package com.mivitra.taxi.library.map;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mivitra.taxi.client.core.database.DeviceDB;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class QUpSupportMapFragment extends SupportMapFragment implements MapTouchEventListener, MapViewExtension.Listener, QUpMapInterface {

    /**
     * Becomes the fragment's root view in onCreateView and also serves as the handler on which
     * requestTask is posted and removed, so it is null until then.
     */
    private MapViewExtension mapExtension;
    /**
     * Shut down in onDestroy, after which it accepts no new tasks.
     */
    private final ScheduledExecutorService executor;
    /**
     * Handle of the running fixed-rate poll, or null when none runs; cancelPolling relies on that
     * null.
     */
    private ScheduledFuture<?> pollFuture;
    private RequestRunnable requestTask;
    private Runnable pollRunnable;
    private GoogleMap map;
    /**
     * True from a zoom start or double tap until zoom end or the next touch-down; while true, a
     * detected move updates lastCenter but posts no request.
     */
    private boolean gestureActive;
    /**
     * Compared with exact double equality, so any change in latitude or longitude counts as a
     * move.
     */
    private LatLng lastCenter;
    private QUpMap.Listener listener;
    /**
     * Screen point treated as the map focus; while null, the camera target is used instead.
     */
    private Point centerPoint;

    public QUpSupportMapFragment() {
        super();
        executor = Executors.newSingleThreadScheduledExecutor();
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread, not the UI thread.
                dispatchPoll();
            }
        };
    }

    @Override
    public void setListener(QUpMap.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setFocus(Point point) {
        centerPoint = point;
        // Seeds lastCenter with the point now under the focus, so the next poll posts a request
        // only if the map moves after this; map must already be ready.
        lastCenter = map.getProjection().fromScreenLocation(point);
        mapExtension.setCenterCoordinates(point);
    }

    @Override
    public void setGestureEnable(boolean gestureEnable) {
        // Before onMapReady the call is ignored, and configureGestures then enables both gestures
        // anyway.
        if (map != null) {
            map.getUiSettings().setScrollGesturesEnabled(gestureEnable);
            map.getUiSettings().setZoomGesturesEnabled(gestureEnable);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The map's own view is re-parented into mapExtension, which is returned as the fragment's
        // view so it sees touches first.
        ViewGroup mapParent = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        this.requestTask = new RequestRunnable();
        this.mapExtension = new MapViewExtension(getActivity());
        if (mapParent != null) {
            this.mapExtension.addView(mapParent);
        }
        this.mapExtension.addTouchEventListener(this);
        this.mapExtension.addZoomListener(this);
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                // Gestures are set before the camera moves; moveToLastKnownLocation goes through
                // newLatLngZoom and therefore needs map assigned.
                configureGestures();
                // move camera to last known location
                moveToLastKnownLocation();
                map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        // The listener is read when tiles finish loading, so setListener may be
                        // called after onCreateView.
                        if (listener != null) {
                            listener.onMapLoaded();
                        }
                    }
                });
            }
        });
        return this.mapExtension;
    }

    private void moveToLastKnownLocation() {
        DeviceDB db = DeviceDB.getInstance(getActivity());
        Location lastKnownLocation = db.getLastKnowLocation();
        // Without a stored location the camera keeps its default position.
        if (lastKnownLocation != null) {
            newLatLngZoom(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts a running tick and drops scheduled ones.
        executor.shutdownNow();
    }

    private void cancelPolling() {
        if (pollFuture != null) {
            // A UI-thread runnable already queued by dispatchPoll can still run after this.
            pollFuture.cancel(true);
            pollFuture = null;
        }
    }

    private void startPolling() {
        cancelPolling();
        // Touch-up at t=0 gives checks at 100, 5100, 10100 ms and so on until the next touch-down.
        pollFuture = executor.scheduleAtFixedRate(pollRunnable, 100, 5000, TimeUnit.MILLISECONDS);
    }

    private void configureGestures() {
        map.getUiSettings().setZoomGesturesEnabled(true);
        map.getUiSettings().setScrollGesturesEnabled(true);
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);
    }

    private void dispatchPoll() {
        // Drops a request still waiting from the previous tick, so at most one is pending.
        mapExtension.removeCallbacks(requestTask);
        // Detached fragments skip the tick.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scheduleRequestIfMoved();
                }
            });
        }
    }

    private void scheduleRequestIfMoved() {
        LatLng target;
        try {
            if (centerPoint != null) {
                // Projection and camera are read on the UI thread, where this runs.
                target = map.getProjection().fromScreenLocation(centerPoint);
            } else {
                target = map.getCameraPosition().target;
            }
            // The first tick after lastCenter is null always counts as a move.
            if (lastCenter == null || (target.latitude != lastCenter.latitude || target.longitude != lastCenter.longitude)) {
                if (!gestureActive) {
                    // A drag within these 600 ms removes the request again in onMapTouchMove.
                    mapExtension.postDelayed(requestTask, 600);
                }
                // Updated even while a gesture is active, so that move will not produce a request
                // at a later tick.
                lastCenter = target;
            }
        } catch (Exception ex) {
            // Errors such as map still being null are printed and only this tick is skipped.
            ex.printStackTrace();
        }
    }

    ///// QUpMapInterface implement ////

    @Override
    public LatLng target() {
        // This and the other interface methods below call map directly and need onMapReady to have
        // run.
        return map.getCameraPosition().target;
    }

    @Override
    public Point toScreenLocation(LatLng latLng) {
        return map.getProjection().toScreenLocation(latLng);
    }

    @Override
    public LatLng fromScreenLocation(Point point) {
        return map.getProjection().fromScreenLocation(point);
    }

    @Override
    public void scrollBy(float x, float y) {
        map.moveCamera(CameraUpdateFactory.scrollBy(x, y));
    }

    @Override
    public void zoomTo(float zoom) {
        map.moveCamera(CameraUpdateFactory.zoomTo(zoom));
    }

    @Override
    public void newLatLngZoom(LatLng latLng) {
        // Zoom level is fixed at 15.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Object addMarker(QUpMarker marker) {
        MarkerOptions markerOpt =  new MarkerOptions().position(new LatLng(marker.getLat(), marker.getLon())).
                icon(BitmapDescriptorFactory.fromResource(marker.getResId()));
        
        // The anchor is applied only when both values are above zero; a zero on either keeps the
        // default anchor.
        if ((marker.getV() > 0) && (marker.getU() > 0)) {
            markerOpt = markerOpt.anchor(marker.getV(), marker.getU()).infoWindowAnchor(marker.getV(), marker.getU());
        }

        return map.addMarker(markerOpt);
    }

    @Override
    public void setOnMarkerClickListener() {
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // show the info window only for markers that have a title
                if (!TextUtils.isEmpty(marker.getTitle())) {
                    marker.showInfoWindow();
                }
                // Returning true consumes the click, so the default behaviour is suppressed and
                // untitled markers show nothing.
                return true;
            }
        });
    }

    @Override
    public void setRotateGesturesEnabled(boolean enable) {
        map.getUiSettings().setRotateGesturesEnabled(enable);
    }

    @Override
    public void newLatLngBounds(LatLngBounds latLngBounds) {
        // Leaves 100 px of padding around the bounds.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 100));
    }

    @Override
    public Object addPolyline(PolylineOptions polylineOptions) {
        // Colour and width set here override whatever the caller put in the options.
        polylineOptions.color(Color.parseColor("#ff3a34"));
        polylineOptions.width(5f);
        return map.addPolyline(polylineOptions);
    }

    @Override
    public int getMapId() {
        return 555;
    }

    @Override
    public void setMyLocationEnabled(boolean myLocationEnabled) {
        // Without either location permission the call is skipped, since the map would otherwise
        // throw a SecurityException.
        if (getActivity() != null
                && (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            map.setMyLocationEnabled(myLocationEnabled);
        }
    }

    @Override
    public void onMapTouchDown() {
        // A new touch clears the gesture flag, stops polling until touch-up and tells the listener
        // clicks are disabled.
        gestureActive = false;
        cancelPolling();
        if (listener != null) {
            listener.onEnableClick(false);
        }
    }

    @Override
    public void onMapTouchMove(MotionEvent motionEvent) {
        mapExtension.removeCallbacks(requestTask);
    }

    @Override
    public void onMapTouchUp() {
        if (listener != null) {
            listener.onEnableClick(true);
        }
        startPolling();
    }

    @Override
    public void onTwoFingerTap() {

    }

    @Override
    public boolean onDoubleTap() {
        gestureActive = true;
        // Returning false leaves the double tap to the map, which zooms.
        return false;
    }

    @Override
    public void onZoomEnd() {
        // Skipped when zoom gestures are off, so scrolling turned off through setGestureEnable
        // stays off.
        if (map.getUiSettings().isZoomGesturesEnabled()) {
            gestureActive = false;
            map.getUiSettings().setScrollGesturesEnabled(true);
        }
    }

    @Override
    public void onZoomStart() {
        if (map.getUiSettings().isZoomGesturesEnabled()) {
            gestureActive = true;
            // Scrolling is blocked during the zoom so the pinch does not pan the map.
            map.getUiSettings().setScrollGesturesEnabled(false);
        }
    }

    /**
     * A single shared instance, so removeCallbacks can find the posted copy; it runs on the UI
     * thread via the view.
     */
    private class RequestRunnable implements Runnable {

        @Override
        public void run() {
            if (listener != null) {
                listener.onRequest();
            }
        }
    }
}

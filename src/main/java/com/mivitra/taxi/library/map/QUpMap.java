/*
 * A map view that picks, attaches and fronts one of two map fragments, and drives device location
 * tracking. initialize(fm, listener) stores the listener and starts locating through the fused
 * location API when Google Play services are present, else through the Tencent location manager,
 * whose fixes are converted and routed into the same onLocationChanged. While locationPending is
 * set, the first fix decides the fragment: the support map fragment when Play services exist and
 * the point is outside the polygon, otherwise the MapBox fragment. Every fix is saved to DeviceDB
 * along with the inside-polygon flag. The map operations forward to mapInterface, so they need a
 * fragment attached first.
 */
package com.mivitra.taxi.library.map;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.database.DeviceDB;
import com.mivitra.taxi.client.core.database.FleetInfoDB;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

public class QUpMap extends FrameLayout implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener, TencentLocationListener{

    /**
     * Own interface for listener callback
     */
    public interface Listener {
        void onLocationChanged(Location location);
        void requestPermission();
        void onMapLoaded();
        void onRequest();
        void onEnableClick(boolean isOn);
    }

    /**
     * Update intervals are in milliseconds and the smallest displacement in meters, as the
     * location request builders take them.
     */
    private final long interval = 700;
    private final long fastestInterval = 500;
    private final int minDisplacement = 3;

    private final TencentLocationRequest tencentRequest = TencentLocationRequest.create().setInterval(interval).setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_GEO);
    /**
     * Fused requests run at high accuracy, no faster than every 500 ms, and only after a 3 m move.
     */
    private final LocationRequest locationRequest = LocationRequest.create().setFastestInterval(fastestInterval).setInterval(interval).setSmallestDisplacement(minDisplacement).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    private GoogleApiClient apiClient;
    private Location lastLocation;

    private Listener listener;
    private QUpMapInterface  mapInterface;
    /**
     * Null until a location has been checked against the polygon; isInChina treats null as false.
     */
    private Boolean inChina;
    /**
     * True while the map fragment waits for the first known location; it blocks forwarding fixes
     * to the listener and makes onLocationChanged and onResume attach the fragment.
     */
    private boolean locationPending;
    private FragmentManager fragmentManager;

    public static boolean checkPlayServices(Context context) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
        return resultCode == ConnectionResult.SUCCESS;
    }

    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.qup_map_view, this);
    }

    /**
     * Start locating user location (Google Play services, or Tencent without them).
     * The map fragment is attached on the first known location, or right away when map switching is off.
     * @param listener listener for map and location callbacks
     */
    public void initialize(FragmentManager fm, Listener listener) {
        this.listener = listener;
        fragmentManager = fm;
        locationPending = true;
        //check on/off
        if (!FleetInfoDB.getInstance(getContext()).isSwitchMap()) {
            locationPending = false;
            initialize(fm, (LatLng) null);
        }
        startLocating();
    }

    public void initialize(FragmentManager fm, LatLng latLng){
        // A null point leaves isInChina false and inChina unchanged, so only Play services
        // availability decides. For example, a point inside the polygon on a device with Play
        // services still gets the MapBox fragment.
        boolean isInChina = false;
        if (latLng != null) {
            isInChina = MathUtils.contains(getContext(), latLng);
            inChina = isInChina;
            DeviceDB.getInstance(getContext()).setIsInChina(isInChina);
        }

        QUpMapInterface  mapInterface;
        if (checkPlayServices(getContext()) && !isInChina) {
            mapInterface = new QUpSupportMapFragment();
        } else {
            mapInterface = new QUpMapBoxFragment();
        }

        attachMapFragment(fm,mapInterface);
    }

    private void attachMapFragment(FragmentManager fm, QUpMapInterface  mapInterface) {
        // A null mapInterface or fragment manager throws before any state changes.
        if (mapInterface == null || fm == null) throw new IllegalArgumentException("Either mapInterface or fragmentManager is null");
        this.mapInterface = mapInterface;
        if (listener != null) {
            this.mapInterface.setListener(listener);
        }
        // The fragment replaces whatever sits in the container with this view's id, and
        // executePendingTransactions runs the commit immediately so the new fragment is in place
        // when this returns.
        fm.beginTransaction().replace(getId(), (Fragment)this.mapInterface).commit();
        fm.executePendingTransactions();
    }

    //region maps operation
    public void setFocus(Point point) {
        // Each operation in this region dereferences mapInterface, which stays null until
        // attachMapFragment has run.
        mapInterface.setFocus(point);
    }

    public void setGestureEnable(boolean status) {
        mapInterface.setGestureEnable(status);
    }

    public LatLng target(){
        return mapInterface.target();
    }

    public Point toScreenLocation(LatLng latLng) {
        return mapInterface.toScreenLocation(latLng);
    }

    public LatLng fromScreenLocation(Point point) {
        return mapInterface.fromScreenLocation(point);
    }

    public void scrollBy(float x, float y) {
        mapInterface.scrollBy(x,y);
    }

    public void zoomTo(float cameraZoom) {
        mapInterface.zoomTo(cameraZoom);
    }

    public void newLatLngZoom(LatLng latLng) {
        mapInterface.newLatLngZoom(latLng);
    }

    public void newLatLngBounds(LatLngBounds latLngBounds) {
        mapInterface.newLatLngBounds(latLngBounds);
    }

    public void clear() {
        mapInterface.clear();
    }

    public Object addMarker(QUpMarker marker) {
        return mapInterface.addMarker(marker);
    }

    public void setMyLocationEnabled(boolean enable) {
        mapInterface.setMyLocationEnabled(enable);
    }

    public void setOnMarkerClickListener() {
        mapInterface.setOnMarkerClickListener();
    }

    public void setRotateGesturesEnabled(boolean enable) {
        mapInterface.setRotateGesturesEnabled(enable);
    }

    public Object addPolyline(PolylineOptions polylineOptions) {
        return mapInterface.addPolyline(polylineOptions);
    }
    //endregion

    private void startLocating() {
        // Play services availability picks the source. With them, the client connects
        // asynchronously and updates start in onConnected; otherwise Tencent updates start right
        // away with this view as listener.
        if (checkPlayServices(getContext())) {
            apiClient = new GoogleApiClient.Builder(getContext())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            apiClient.connect();
        } else {
            TencentLocationManager.getInstance(getContext()).requestLocationUpdates(tencentRequest,this);
        }
    }

    public QUpMap(Context context) {
        super(context);
        // Each constructor inflates qup_map_view into this frame, whose id later serves as the
        // fragment container.
        inflateLayout();
    }

    public QUpMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public QUpMap(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        requestLocation();
    }

    private void requestLocation() {
        // Either fine or coarse permission is enough; with neither, the listener is asked to
        // obtain it, and locationAccept should be called once it is granted.
        if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        } else {
            if (listener != null) {
                listener.requestPermission();
            }
        }
    }

    public void locationAccept(){
        requestLocation();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspended connection is reconnected, and onConnected then requests updates again.
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        /**
         * Save the changed location as the last known one
         */
        DeviceDB.getInstance(getContext()).addLastKnowLocation(location);

        // While the fragment is pending, the fix is only stored, not forwarded, so the fix that
        // attaches the fragment never reaches the listener.
        if (listener != null && !locationPending) {
            listener.onLocationChanged(location);
        }

        try {
            // If initialize throws, the exception is printed and locationPending stays true, so
            // the next fix or onResume tries again.
            if (locationPending) {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                initialize(fragmentManager, latLng);
                locationPending = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Fused updates are removed after every fix, so fused tracking stops after the first
        // delivered fix until requestLocation runs again; Tencent updates are not removed here.
        if (apiClient != null) LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);

        //Identify china LatLng
        LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        // The polygon asset is read again for every fix, and DeviceDB is written only when the
        // result differs from the stored flag or none is stored yet.
        boolean isChina = MathUtils.contains(getContext(), currentLatLng);

        if (inChina == null || !inChina.equals(isChina)) {
            inChina = isChina;
            DeviceDB.getInstance(getContext()).setIsInChina(inChina);
        }
    }



    public void onResume(){
        try {
            // With a Google client, getCurrentLocation returns null and only reconnects or
            // re-requests updates, leaving the attach to onLocationChanged; with Tencent, a stored
            // fix attaches the fragment here.
            if(locationPending){
                Location location = getCurrentLocation();
                if(location != null){
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    initialize(fragmentManager,latLng);
                    locationPending = false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(TencentLocation tencentLocation, int error, String reason) {
        //TencentLocation is not an android.location.Location, so convert it.
        lastLocation = new Location(tencentLocation.getProvider());
        lastLocation.setLatitude(tencentLocation.getLatitude());
        lastLocation.setLongitude(tencentLocation.getLongitude());
        onLocationChanged(lastLocation);
    }

    @Override
    public void onStatusUpdate(String name, int status, String desc) {

    }

    /**
     * Latest known location; with a Google API client this only (re)starts location updates and returns null
     * @return location
     */
    public Location getCurrentLocation(){
        Location location = null;
        // There are three cases. A Google client never yields a location here: it connects when
        // neither connected nor connecting, re-requests updates when connected, and does nothing
        // while connecting. Without a client, the last Tencent fix is returned. Failing both, the
        // DeviceDB location is returned unless the first fix is still awaited, in which case the
        // result is null.
        if (apiClient != null) {
            if(!apiClient.isConnecting()) {
                if (!apiClient.isConnected()) {
                    apiClient.connect();
                } else {
                    requestLocation();
                }
            }
        } else if(lastLocation != null){
            /**
             * Implementation for {TencentLocationListener}
             */
            location = lastLocation;
        } else {
            if(!locationPending){
                location = DeviceDB.getInstance(getContext()).getLastKnowLocation();
            }
        }
        return location;
    }

    public boolean isInChina() {
        return inChina != null && inChina;
    }
}

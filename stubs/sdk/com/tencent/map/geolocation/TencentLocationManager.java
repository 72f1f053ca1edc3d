// Stand-in for Tencent's location SDK TencentLocationManager (not served here): the fixes come from the last known
// location that Android's own LocationManager holds (GPS, then network, fused and passive). A request delivers the
// current one on the main thread, then checks again at the request's interval and delivers a fix that differs from
// the last one delivered. Without a last known location nothing is delivered.
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class TencentLocationManager {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused", LocationManager.PASSIVE_PROVIDER};
    private static final int ERROR_OK = 0;

    private static TencentLocationManager instance;

    private final Context context;
    private final Map<TencentLocationListener, Updates> updates = new HashMap<>();

    private TencentLocationManager(Context context) {
        this.context = context;
    }

    /**
     * One manager per application.
     */
    public static synchronized TencentLocationManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new TencentLocationManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * A new request for a listener replaces its earlier one and delivers the current fix again.
     * Returns 0, the code for a request that was taken.
     */
    public int requestLocationUpdates(TencentLocationRequest request, TencentLocationListener listener) {
        Updates previous = updates.remove(listener);
        if (previous != null) {
            previous.handler.removeCallbacks(previous);
        }
        Updates listenerUpdates = new Updates(request.getInterval(), listener);
        updates.put(listener, listenerUpdates);
        listenerUpdates.handler.post(listenerUpdates);
        // This always returns 0; Tencent's manager returns nonzero codes when it cannot take a
        // request.
        return ERROR_OK;
    }

    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : PROVIDERS) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            } catch (SecurityException e) {
                // no location permission: no fix
            }
        }
        return null;
    }

    private final class Updates implements Runnable {

        private final Handler handler = new Handler(Looper.getMainLooper());
        private final long interval;
        private final TencentLocationListener listener;
        private Location delivered;

        Updates(long interval, TencentLocationListener listener) {
            this.interval = interval;
            this.listener = listener;
        }

        @Override
        public void run() {
            Location location = lastKnownLocation();
            if (location != null && (delivered == null || location.getTime() != delivered.getTime()
                    || location.getLatitude() != delivered.getLatitude() || location.getLongitude() != delivered.getLongitude())) {
                delivered = location;
                listener.onLocationChanged(new Fix(location), ERROR_OK, "OK");
            }
            // Rescheduling stops only when a newer request for the same listener replaces this
            // one, as there is no removeUpdates here, unlike Tencent's manager.
            if (updates.get(listener) == this) {
                handler.postDelayed(this, interval);
            }
        }
    }

    private static final class Fix implements TencentLocation {

        private final String provider;
        private final double latitude;
        private final double longitude;

        Fix(Location location) {
            provider = location.getProvider();
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        @Override
        public String getProvider() {
            return provider;
        }

        @Override
        public double getLatitude() {
            return latitude;
        }

        @Override
        public double getLongitude() {
            return longitude;
        }
    }
}

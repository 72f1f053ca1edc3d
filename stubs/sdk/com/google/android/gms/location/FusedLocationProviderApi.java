// Stand-in for Google Play services' FusedLocationProviderApi (not served here): the fixes come from the last known
// location that Android's own LocationManager holds (GPS, then network, fused and passive). A request delivers the
// current one on the main thread, then checks again at the request's interval and delivers a fix that differs from
// the last one delivered, until the listener is removed. Without a last known location nothing is delivered.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused", LocationManager.PASSIVE_PROVIDER};

    private final Map<LocationListener, Updates> updates = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * A new request for a listener replaces its earlier one and delivers the current fix again.
     */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        // Without location permission the library's call throws SecurityException; here it
        // succeeds and delivers nothing.
        removeLocationUpdates(client, listener);
        // Only the interval counts; fastest interval, displacement and priority change nothing
        // here.
        Updates listenerUpdates = new Updates(client.getContext(), request.getInterval(), listener);
        updates.put(listener, listenerUpdates);
        listenerUpdates.handler.post(listenerUpdates);
        return new PendingResult<>(new Status(0));
    }

    /**
     * Safe to call from inside onLocationChanged: the running check then schedules no other.
     */
    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Updates listenerUpdates = updates.remove(listener);
        if (listenerUpdates != null) {
            listenerUpdates.handler.removeCallbacks(listenerUpdates);
        }
        return new PendingResult<>(new Status(0));
    }

    private static Location lastKnownLocation(Context context) {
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
        private final Context context;
        private final long interval;
        private final LocationListener listener;
        private Location delivered;

        Updates(Context context, long interval, LocationListener listener) {
            this.context = context;
            this.interval = interval;
            this.listener = listener;
        }

        @Override
        public void run() {
            Location location = lastKnownLocation(context);
            if (location != null && (delivered == null || location.getTime() != delivered.getTime()
                    || location.getLatitude() != delivered.getLatitude() || location.getLongitude() != delivered.getLongitude())) {
                delivered = location;
                listener.onLocationChanged(new Location(location));
            }
            if (updates.get(listener) == this) {
                handler.postDelayed(this, interval);
            }
        }
    }
}

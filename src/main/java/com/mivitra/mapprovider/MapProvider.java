/*
 * Sends geocoding, directions and distance-matrix requests through ServiceGenerator, choosing per
 * type between a maps web service path and a path on the configured server. With a signing key,
 * the first attempt goes to the full web service URL with a client id and a signature; without
 * one, a per-type flag picks the path. When QUpCallBack invokes onReCall, the matching retry
 * method sets that flag and resends to the server path. The retry's own onReCall only logs, so
 * each request gets one fallback. The flags are static, so one instance's fallback redirects later
 * calls of every instance until a constructor resets them.
 */
package com.mivitra.mapprovider;

import android.util.Log;

import com.mivitra.mapprovider.api.MapProviderCallBack;
import com.mivitra.mapprovider.api.QUpCallBack;
import com.mivitra.mapprovider.api.QUpImpl;
import com.mivitra.mapprovider.api.ServiceGenerator;
import com.mivitra.mapprovider.utils.UrlSigner;

import java.net.URL;

public class MapProvider {

    private final String logTag = getClass().getName();
    /**
     * Null when the second constructor is used, which sends every request down the unsigned
     * branch.
     */
    String signingKey;
    boolean isChina;
    String baseUrl;
    String fleetId;
    String token;
    String channel;
    String language;
    private final String geoCodingPath = "/api/mapProvider/geoCoding";
    private final String geocodingApiPath = "/maps/api/geocode/json";
    private final String directionsPath = "/api/mapProvider/directions";
    private final String directionsApiPath = "/maps/api/directions/json";
    private final String distanceMatrixApiPath = "/maps/api/distancematrix/json";
    private final String distanceMatrixPath = "/api/mapProvider/distancematrix";
    private final String roundTripPath = "/api/mapProvider/distancematrix";
    /**
     * Static and shared by all instances. Set true by retryGeocoding and cleared only by a
     * constructor, so after one fallback every later geocoding call from any instance goes
     * straight to the server path.
     */
    static boolean geocodingUsesBaseUrl;
    static boolean directionUsesBaseUrl;
    /**
     * Shared by distancematrix, roundtrip and retryDistanceMatrix, since all issue the same
     * distance-matrix requests.
     */
    static boolean distanceMatrixUsesBaseUrl;
    /**
     * Sent as the client parameter of every signed URL, so it is part of the signed query.
     */
    private final String accountName = "gme-YOUR_CLIENT_ID";

    /**
     * Each constructor clears all three static flags, so the next request of every type, from this
     * or any earlier instance, goes to its first-choice path again.
     */
    public MapProvider(String signingKey, boolean isChina, String baseUrl, String fleetId, String token,
                       String channel, String language) {
        this.signingKey = signingKey;
        this.isChina = isChina;
        this.baseUrl = baseUrl;
        this.fleetId = fleetId;
        this.token = token;
        this.channel = channel;
        // In China the language stays null, whatever was passed.
        if (!isChina) {
            this.language = language;
        }
        geocodingUsesBaseUrl = false;
        directionUsesBaseUrl = false;
        distanceMatrixUsesBaseUrl = false;
        Log.e(logTag, baseUrl + "," + channel);
    }

    /**
     * Same as the other constructor but without a signing key, so requests from this instance are
     * never signed.
     */
    public MapProvider(boolean isChina, String baseUrl, String fleetId, String token,
                       String channel, String language) {
        this.isChina = isChina;
        this.baseUrl = baseUrl;
        this.fleetId = fleetId;
        this.token = token;
        this.channel = channel;
        if (!isChina) {
            this.language = language;
        }
        geocodingUsesBaseUrl = false;
        directionUsesBaseUrl = false;
        distanceMatrixUsesBaseUrl = false;
        Log.e(logTag, baseUrl + "," + channel);
    }

    public void geocoding(final String latLng, final MapProviderCallBack callBack) {
        try {
            if (signingKey != null) {
                // Once a fallback has happened, signing is skipped and the request goes directly
                // to the server path.
                if (geocodingUsesBaseUrl) {
                    retryGeocoding(latLng, callBack);
                } else {
                    UrlSigner urlSigner = new UrlSigner(signingKey);
                    String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + latLng + "&client=" + accountName;
                    // The signature covers the path plus the query from URL.getQuery(), here
                    // "latlng=<latLng>&client=<accountName>". It is appended as one more parameter
                    // afterwards, so it is not part of what it signs.
                    String signature = urlSigner.signRequest(geocodingApiPath, new URL(url).getQuery());
                    ServiceGenerator.createService(isChina, geocodingUsesBaseUrl, baseUrl, fleetId, token, channel, language).geocoding(url + "&signature=" + signature).enqueue(new QUpCallBack(new QUpImpl() {
                        @Override
                        public void onReCall() {
                            retryGeocoding(latLng, callBack);
                        }
                    }, callBack, isChina, geocodingUsesBaseUrl));
                }
            } else {
                // The flag chooses between the server path and the API path for the same call. It is
                // read once: another request's fallback may set it while this one is built.
                final boolean usesBaseUrl = geocodingUsesBaseUrl;
                ServiceGenerator.createService(isChina, usesBaseUrl, baseUrl, fleetId, token, channel, language).geocoding((usesBaseUrl ? geoCodingPath : geocodingApiPath), latLng).enqueue(new QUpCallBack(new QUpImpl() {
                    @Override
                    public void onReCall() {
                        retryGeocoding(latLng, callBack);
                    }
                }, callBack, isChina, usesBaseUrl));
            }
        } catch (Exception e) {
            // Every request method reports any exception caught here, such as a malformed URL or a
            // signing error, to the callback with this same code.
            callBack.onFailure("232");
            e.printStackTrace();
        }
    }

    /**
     * Sets the shared flag before sending, so this request and all later geocoding calls use
     * geoCodingPath. Its onReCall only logs, so a failure here is not retried again.
     */
    private void retryGeocoding(final String latlng, final MapProviderCallBack callBack) {
        Log.e(logTag, "base onReCall");
        geocodingUsesBaseUrl = true;
        ServiceGenerator.createService(isChina, geocodingUsesBaseUrl, baseUrl, fleetId, token, channel, language).geocoding(geoCodingPath, latlng).enqueue(new QUpCallBack(new QUpImpl() {
            @Override
            public void onReCall() {
                Log.e(logTag, "base2 onReCall");
            }
        }, callBack, isChina, geocodingUsesBaseUrl));
    }

    /**
     * Same flow as geocoding, with origin, destination and alternatives. alternatives appears as
     * "true" or "false" in the signed URL.
     */
    public void direction(final String origin, final String destination, final boolean alternatives, final MapProviderCallBack callBack) {
        try {
            if (signingKey != null) {
                if (directionUsesBaseUrl) {
                    retryDirection(origin, destination, alternatives, callBack);
                } else {
                    UrlSigner urlSigner = new UrlSigner(signingKey);
                    String url = "https://maps.googleapis.com/maps/api/directions/json?origin=" + origin + "&destination=" + destination + "&alternatives=" + alternatives + "&client=" + accountName;
                    String signature = urlSigner.signRequest(directionsApiPath, new URL(url).getQuery());
                    ServiceGenerator.createService(isChina, directionUsesBaseUrl, baseUrl, fleetId, token, channel, language).direction(url + "&signature=" + signature).enqueue(new QUpCallBack(new QUpImpl() {
                        @Override
                        public void onReCall() {
                            retryDirection(origin, destination, alternatives, callBack);
                        }
                    }, callBack, isChina, directionUsesBaseUrl));
                }
            } else {
                // Read once, as in geocoding.
                final boolean usesBaseUrl = directionUsesBaseUrl;
                ServiceGenerator.createService(isChina, usesBaseUrl, baseUrl, fleetId, token, channel, language).direction((usesBaseUrl ? directionsPath : directionsApiPath), origin, destination, alternatives).enqueue(new QUpCallBack(new QUpImpl() {
                    @Override
                    public void onReCall() {
                        retryDirection(origin, destination, alternatives, callBack);
                    }
                }, callBack, isChina, usesBaseUrl));
            }
        } catch (Exception e) {
            callBack.onFailure("232");
            e.printStackTrace();
        }
    }

    private void retryDirection(final String origin, final String destination, final boolean alternatives, final MapProviderCallBack callBack) {
        Log.e(logTag, "base onReCall");
        // Setting the flag before the call makes this retry and all later direction calls use
        // directionsPath.
        directionUsesBaseUrl = true;
        ServiceGenerator.createService(isChina, directionUsesBaseUrl, baseUrl, fleetId, token, channel, language).direction(directionsPath, origin, destination, alternatives).enqueue(new QUpCallBack(new QUpImpl() {
            @Override
            public void onReCall() {
                Log.e(logTag, "base2 onReCall");
            }
        }, callBack, isChina, directionUsesBaseUrl));
    }

    /**
     * Same flow as geocoding, for the distance-matrix type; the signed query is
     * "origins=...&destinations=...&client=...".
     */
    public void distancematrix(final String origins, final String destinations, final MapProviderCallBack callBack) {
        try {
            if (signingKey != null) {
                if (distanceMatrixUsesBaseUrl) {
                    retryDistanceMatrix(distanceMatrixPath, origins, destinations, callBack);
                } else {
                    UrlSigner urlSigner = new UrlSigner(signingKey);
                    String url = "https://maps.googleapis.com/maps/api/distancematrix/json?origins=" + origins + "&destinations=" + destinations + "&client=" + accountName;
                    String signature = urlSigner.signRequest(distanceMatrixApiPath, new URL(url).getQuery());
                    ServiceGenerator.createService(isChina, distanceMatrixUsesBaseUrl, baseUrl, fleetId, token, channel, language).distancematrix(url + "&signature=" + signature).enqueue(new QUpCallBack(new QUpImpl() {
                        @Override
                        public void onReCall() {
                            retryDistanceMatrix(distanceMatrixPath, origins, destinations, callBack);
                        }
                    }, callBack, isChina, distanceMatrixUsesBaseUrl));
                }
            } else {
                ServiceGenerator.createService(isChina, distanceMatrixUsesBaseUrl, baseUrl, fleetId, token, channel, language).distancematrix((distanceMatrixUsesBaseUrl ? distanceMatrixPath : distanceMatrixApiPath), origins, destinations).enqueue(new QUpCallBack(new QUpImpl() {
                    @Override
                    public void onReCall() {
                        retryDistanceMatrix(distanceMatrixPath, origins, destinations, callBack);
                    }
                }, callBack, isChina, distanceMatrixUsesBaseUrl));
            }
        } catch (Exception e) {
            callBack.onFailure("232");
            e.printStackTrace();
        }
    }

    /**
     * Issues exactly the same requests as distancematrix, through the same paths, fallback and
     * flag, so a fallback in either moves both to the server path.
     */
    public void roundtrip(final String origins, final String destinations, final MapProviderCallBack callBack) {
        try {
            if (signingKey != null) {
                if (distanceMatrixUsesBaseUrl) {
                    retryDistanceMatrix(distanceMatrixPath, origins, destinations, callBack);
                } else {
                    UrlSigner urlSigner = new UrlSigner(signingKey);
                    String url = "https://maps.googleapis.com/maps/api/distancematrix/json?origins=" + origins + "&destinations=" + destinations + "&client=" + accountName;
                    String signature = urlSigner.signRequest(distanceMatrixApiPath, new URL(url).getQuery());
                    ServiceGenerator.createService(isChina, distanceMatrixUsesBaseUrl, baseUrl, fleetId, token, channel, language).distancematrix(url + "&signature=" + signature).enqueue(new QUpCallBack(new QUpImpl() {
                        @Override
                        public void onReCall() {
                            retryDistanceMatrix(distanceMatrixPath, origins, destinations, callBack);
                        }
                    }, callBack, isChina, distanceMatrixUsesBaseUrl));
                }
            } else {
                ServiceGenerator.createService(isChina, distanceMatrixUsesBaseUrl, baseUrl, fleetId, token, channel, language).distancematrix((distanceMatrixUsesBaseUrl ? distanceMatrixPath : distanceMatrixApiPath), origins, destinations).enqueue(new QUpCallBack(new QUpImpl() {
                    @Override
                    public void onReCall() {
                        retryDistanceMatrix(distanceMatrixPath, origins, destinations, callBack);
                    }
                }, callBack, isChina, distanceMatrixUsesBaseUrl));
            }
        } catch (Exception e) {
            callBack.onFailure("232");
            e.printStackTrace();
        }
    }

    /**
     * Every caller passes distanceMatrixPath, so the fallback always targets the server
     * distance-matrix path; the shared flag is set first, as in the other retry methods.
     */
    private void retryDistanceMatrix(String path, final String origins, final String destinations, final MapProviderCallBack callBack) {
        Log.e(logTag, "base onReCall");
        distanceMatrixUsesBaseUrl = true;
        ServiceGenerator.createService(isChina, distanceMatrixUsesBaseUrl, baseUrl, fleetId, token, channel, language).distancematrix(path, origins, destinations).enqueue(new QUpCallBack(new QUpImpl() {
            @Override
            public void onReCall() {
                Log.e(logTag, "base2 onReCall");
            }
        }, callBack, isChina, distanceMatrixUsesBaseUrl));
    }
}

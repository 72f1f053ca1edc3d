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
    String signingKey;
    boolean secureMode;
    String clientId;
    String clientSecret;
    String serverHost;
    String serverPort;
    String serverPath;
    private final String geoCodingPath = "/api/mapProvider/geoCoding";
    private final String geocodingApiPath = "/maps/api/geocode/json";
    private final String directionsPath = "/api/mapProvider/directions";
    private final String directionsApiPath = "/maps/api/directions/json";
    private final String distanceMatrixApiPath = "/maps/api/distancematrix/json";
    private final String distanceMatrixPath = "/api/mapProvider/distancematrix";
    private final String roundTripPath = "/api/mapProvider/distancematrix";
    /**
     * These flags are static, so all instances share them. Each constructor resets all three to
     * false. Once a retry sets one to true, later calls of that kind go straight to the retry path
     * until another MapProvider is constructed.
     */
    static boolean geocodingUsesBaseUrl;
    static boolean directionUsesBaseUrl;
    static boolean distanceMatrixUsesBaseUrl;
    private final String accountName = "gme-YOUR_CLIENT_ID";

    public MapProvider(String signingKey, boolean secureMode, String clientId, String clientSecret, String server,
                       String port, String path) {
        this.signingKey = signingKey;
        this.secureMode = secureMode;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        serverHost = server;
        serverPort = port;
        // In secure mode serverPath stays null, whatever path was passed.
        if (!secureMode) {
            serverPath = path;
        }
        geocodingUsesBaseUrl = false;
        directionUsesBaseUrl = false;
        distanceMatrixUsesBaseUrl = false;
        Log.e(logTag, clientId + "," + port);
    }

    /**
     * This constructor leaves signingKey null, so every request takes the unsigned branch.
     */
    public MapProvider(boolean secureMode, String clientId, String clientSecret, String server,
                       String port, String path) {
        this.secureMode = secureMode;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        serverHost = server;
        serverPort = port;
        if (!secureMode) {
            serverPath = path;
        }
        geocodingUsesBaseUrl = false;
        directionUsesBaseUrl = false;
        distanceMatrixUsesBaseUrl = false;
        Log.e(logTag, clientId + "," + port);
    }

    /**
     * With a signing key, the request goes to the full signed URL. Without one, it goes to a
     * relative path. Both set onReCall to fall back to the base-URL path.
     */
    public void geocoding(final String latLng, final MapProviderCallBack callBack) {
        try {
            if (signingKey != null) {
                if (geocodingUsesBaseUrl) {
                    retryGeocoding(latLng, callBack);
                } else {
                    UrlSigner urlSigner = new UrlSigner(signingKey);
                    String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + latLng + "&client=" + accountName;
                    // The signature covers the API path plus the exact query of this URL, so
                    // "&signature=" must be appended after signing and the query must not change
                    // afterwards. For example, the query "latlng=1,2&client=X" is signed, and then
                    // "&signature=<sig>" is added to the end.
                    String signature = urlSigner.signRequest(geocodingApiPath, new URL(url).getQuery());
                    ServiceGenerator.createService(secureMode, geocodingUsesBaseUrl, clientId, clientSecret, serverHost, serverPort, serverPath).geocoding(url + "&signature=" + signature).enqueue(new QUpCallBack(new QUpImpl() {
                        @Override
                        public void onReCall() {
                            retryGeocoding(latLng, callBack);
                        }
                    }, callBack, secureMode, geocodingUsesBaseUrl));
                }
            } else {
                // The flag chooses between the server path and the API path for the same call. It is
                // read once: another request's fallback may set it while this one is built.
                final boolean usesBaseUrl = geocodingUsesBaseUrl;
                ServiceGenerator.createService(secureMode, usesBaseUrl, clientId, clientSecret, serverHost, serverPort, serverPath).geocoding((usesBaseUrl ? "/api/mapProvider/geoCoding" : "/maps/api/geocode/json"), latLng).enqueue(new QUpCallBack(new QUpImpl() {
                    @Override
                    public void onReCall() {
                        retryGeocoding(latLng, callBack);
                    }
                }, callBack, secureMode, usesBaseUrl));
            }
        } catch (Exception e) {
            callBack.onFailure("232");
            e.printStackTrace();
        }
    }

    private void retryGeocoding(final String latlng, final MapProviderCallBack callBack) {
        Log.e(logTag, "base onReCall");
        // The flag is set before createService and QUpCallBack receive it, so both see the
        // base-URL mode.
        geocodingUsesBaseUrl = true;
        ServiceGenerator.createService(secureMode, geocodingUsesBaseUrl, clientId, clientSecret, serverHost, serverPort, serverPath).geocoding(geoCodingPath, latlng).enqueue(new QUpCallBack(new QUpImpl() {
            @Override
            public void onReCall() {
                // The retry's own onReCall only logs, so each request falls back at most once.
                Log.e(logTag, "base2 onReCall");
            }
        }, callBack, secureMode, geocodingUsesBaseUrl));
    }

    public void direction(final String origin, final String destination, final boolean alternatives, final MapProviderCallBack callBack) {
        try {
            if (signingKey != null) {
                if (directionUsesBaseUrl) {
                    retryDirection(origin, destination, alternatives, callBack);
                } else {
                    UrlSigner urlSigner = new UrlSigner(signingKey);
                    // The boolean becomes "true" or "false" in the query. Origin and destination
                    // are inserted as given, with no encoding.
                    String url = "https://maps.googleapis.com/maps/api/directions/json?origin=" + origin + "&destination=" + destination + "&alternatives=" + alternatives + "&client=" + accountName;
                    String signature = urlSigner.signRequest(directionsApiPath, new URL(url).getQuery());
                    ServiceGenerator.createService(secureMode, directionUsesBaseUrl, clientId, clientSecret, serverHost, serverPort, serverPath).direction(url + "&signature=" + signature).enqueue(new QUpCallBack(new QUpImpl() {
                        @Override
                        public void onReCall() {
                            retryDirection(origin, destination, alternatives, callBack);
                        }
                    }, callBack, secureMode, directionUsesBaseUrl));
                }
            } else {
                // Read once, as in geocoding.
                final boolean usesBaseUrl = directionUsesBaseUrl;
                ServiceGenerator.createService(secureMode, usesBaseUrl, clientId, clientSecret, serverHost, serverPort, serverPath).direction((usesBaseUrl ? directionsPath : directionsApiPath), origin, destination, alternatives).enqueue(new QUpCallBack(new QUpImpl() {
                    @Override
                    public void onReCall() {
                        retryDirection(origin, destination, alternatives, callBack);
                    }
                }, callBack, secureMode, usesBaseUrl));
            }
        } catch (Exception e) {
            callBack.onFailure("232");
            e.printStackTrace();
        }
    }

    private void retryDirection(final String origin, final String destination, final boolean alternatives, final MapProviderCallBack callBack) {
        Log.e(logTag, "base onReCall");
        directionUsesBaseUrl = true;
        ServiceGenerator.createService(secureMode, directionUsesBaseUrl, clientId, clientSecret, serverHost, serverPort, serverPath).direction(directionsPath, origin, destination, alternatives).enqueue(new QUpCallBack(new QUpImpl() {
            @Override
            public void onReCall() {
                Log.e(logTag, "base2 onReCall");
            }
        }, callBack, secureMode, directionUsesBaseUrl));
    }

    /**
     * This shares distanceMatrixUsesBaseUrl with roundtrip, so a fallback in either one switches
     * both.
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
                    ServiceGenerator.createService(secureMode, distanceMatrixUsesBaseUrl, clientId, clientSecret, serverHost, serverPort, serverPath).distancematrix(url + "&signature=" + signature).enqueue(new QUpCallBack(new QUpImpl() {
                        @Override
                        public void onReCall() {
                            retryDistanceMatrix(distanceMatrixPath, origins, destinations, callBack);
                        }
                    }, callBack, secureMode, distanceMatrixUsesBaseUrl));
                }
            } else {
                ServiceGenerator.createService(secureMode, distanceMatrixUsesBaseUrl, clientId, clientSecret, serverHost, serverPort, serverPath).distancematrix((distanceMatrixUsesBaseUrl ? distanceMatrixPath : distanceMatrixApiPath), origins, destinations).enqueue(new QUpCallBack(new QUpImpl() {
                    @Override
                    public void onReCall() {
                        retryDistanceMatrix(distanceMatrixPath, origins, destinations, callBack);
                    }
                }, callBack, secureMode, distanceMatrixUsesBaseUrl));
            }
        } catch (Exception e) {
            callBack.onFailure("232");
            e.printStackTrace();
        }
    }

    /**
     * This sends the same distance-matrix request as distancematrix, with identical paths and
     * flag.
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
                    ServiceGenerator.createService(secureMode, distanceMatrixUsesBaseUrl, clientId, clientSecret, serverHost, serverPort, serverPath).distancematrix(url + "&signature=" + signature).enqueue(new QUpCallBack(new QUpImpl() {
                        @Override
                        public void onReCall() {
                            retryDistanceMatrix(distanceMatrixPath, origins, destinations, callBack);
                        }
                    }, callBack, secureMode, distanceMatrixUsesBaseUrl));
                }
            } else {
                ServiceGenerator.createService(secureMode, distanceMatrixUsesBaseUrl, clientId, clientSecret, serverHost, serverPort, serverPath).distancematrix((distanceMatrixUsesBaseUrl ? distanceMatrixPath : distanceMatrixApiPath), origins, destinations).enqueue(new QUpCallBack(new QUpImpl() {
                    @Override
                    public void onReCall() {
                        retryDistanceMatrix(distanceMatrixPath, origins, destinations, callBack);
                    }
                }, callBack, secureMode, distanceMatrixUsesBaseUrl));
            }
        } catch (Exception e) {
            callBack.onFailure("232");
            e.printStackTrace();
        }
    }

    /**
     * Every caller passes distanceMatrixPath.
     */
    private void retryDistanceMatrix(String path, final String origins, final String destinations, final MapProviderCallBack callBack) {
        Log.e(logTag, "base onReCall");
        distanceMatrixUsesBaseUrl = true;
        ServiceGenerator.createService(secureMode, distanceMatrixUsesBaseUrl, clientId, clientSecret, serverHost, serverPort, serverPath).distancematrix(path, origins, destinations).enqueue(new QUpCallBack(new QUpImpl() {
            @Override
            public void onReCall() {
                Log.e(logTag, "base2 onReCall");
            }
        }, callBack, secureMode, distanceMatrixUsesBaseUrl));
    }
}

/*
 * Static helpers: one validates and trims an app identifier, the other asks the platform
 * connectivity service whether the active network is connected.
 */
package com.mivitra.analytics.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
    public static final int APP_IDENTIFIER_LENGTH = 32;
    public static final String APP_IDENTIFIER_PATTERN = "[0-9a-f]+";
    /**
     * Case-insensitive, so upper- and lower-case hex digits both match; compiled once and reused.
     */
    private static final Pattern appIdentifierPattern = Pattern.compile(APP_IDENTIFIER_PATTERN, Pattern.CASE_INSENSITIVE);

    /**
     * Trims, then checks length before content. A 31-character all-hex value fails on length, and
     * a 32-character value containing 'g' fails the pattern. matches() needs the whole string to
     * match. The trimmed value is returned with its case unchanged.
     */
    public static String sanitizeAppIdentifier(String sourceAppIdentifier) {
        if (sourceAppIdentifier == null)
            throw new IllegalArgumentException("App ID must not be null.");
        String appIdentifier = sourceAppIdentifier.trim();
        Matcher pattern_matcher = appIdentifierPattern.matcher(appIdentifier);
        if (appIdentifier.length() != APP_IDENTIFIER_LENGTH) {
            throw new IllegalArgumentException("App ID length must be " + APP_IDENTIFIER_LENGTH + " characters.");
        } else if (!pattern_matcher.matches()) {
            throw new IllegalArgumentException("App ID must match regex pattern /" + APP_IDENTIFIER_PATTERN + "/i");
        } else {
            // Valid app id, return.
            return appIdentifier;
        }
    }

    /**
     * False when the connectivity service is unavailable or there is no active network.
     */
    public static boolean isConnectedToNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnectedToNetwork = false;
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            isConnectedToNetwork = networkInfo != null && networkInfo.isConnected();
        }
        return isConnectedToNetwork;
    }
}

/*
 * Angle and planar-distance helpers, plus a point-in-polygon test against a boundary read from the
 * app's china_polygon.txt asset. contains loads the boundary points in file order and hands them
 * to isInsidePolygon. That method casts a ray from the point toward increasing longitude and uses
 * isRayCrossingSegment to count how many consecutive point pairs the ray crosses. An odd count
 * means inside.
 */
package com.mivitra.taxi.library.map;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MathUtils {

    public static float radiansToDegrees(float rad)
    {
        return (float)((180f * rad) / Math.PI);
    }

    public static float degreesToRadians(float degrees)
    {
        return (float)(Math.PI * degrees) / 180f;
    }

    public static float distance(float fromX, float fromY, float toX, float toY)
    {
        return (float)Math.sqrt(Math.pow(fromX - toX, 2) + Math.pow(fromY - toY, 2));
    }

    /**
     * Shifts by at most one full turn: -1 becomes 2π - 1 ≈ 5.283 and 7 becomes 7 - 2π ≈ 0.717,
     * while values from 0 through 2π come back unchanged.
     */
    public static float normalizeRadians(float rad)
    {
        if(rad < 0)
            return (float)Math.abs(Math.PI*2) - (float)Math.abs(rad);
        if(rad > Math.PI*2)
            return rad - (float)(Math.PI*2);
        return rad;
    }

    /**
     * A null point returns false without touching the asset; otherwise the file is opened and
     * parsed again on every call.
     */
    public static boolean contains(Context context, LatLng latLng) {
        boolean isChina = false;
        if (latLng != null) {
            ArrayList<LatLng> polygonPoints = new ArrayList<>();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(
                        new InputStreamReader(context.getAssets().open("china_polygon.txt"), "UTF-8"));

                // one "latitude,longitude" pair per line, read until end of file
                String line;
                while ((line = reader.readLine()) != null) {
                    String [] point = line.split(",");
                    polygonPoints.add(new LatLng(Double.parseDouble(point[0]),Double.parseDouble(point[1])));
                }
            } catch (IOException e) {
                // the points read so far are used
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            isChina = isInsidePolygon(latLng, polygonPoints);
        }
        return isChina;
    }

    private static boolean isRayCrossingSegment(LatLng testPoint,
                                               LatLng point, LatLng point2) {
        boolean isCrossing = false;
        double pax = point.longitude;
        double pay = point.latitude;
        double pbx = point2.longitude;
        double pby = point2.latitude;
        double pcx = testPoint.longitude;
        double pcy = testPoint.latitude;

        // Skips the pair when both ends lie strictly north, both strictly south, or both strictly
        // west of the point, since the eastward ray cannot meet it.
        if (!(pay > pcy && pby > pcy || pay < pcy && pby < pcy
                || pax < pcx && pbx < pcx)) {

            double k = (pay - pby) / (pax - pbx);
            double b = pay - k * pax;

            // Longitude where the segment's line meets the point's latitude. For a segment from
            // (lng 0, lat 0) to (lng 2, lat 2), k = 1 and b = 0. A point at lat 1, lng 0 gets 1 >
            // 0, so it crosses. At lng 1.5 it gets 1 > 1.5, which is false. A segment along one
            // longitude (k infinite) meets it at that longitude.
            if ((pax == pbx ? pax : (pcy - b) / k) > pcx)
                isCrossing = true;
        }

        return isCrossing;
    }

    private static boolean isInsidePolygon(LatLng testPoint, ArrayList<LatLng> polygonPoints)
    {
        boolean isInside=false;

        // Segments join point i to point i+1, so n points give n - 1 segments; an empty or
        // single-point list gives zero crossings and therefore false.
        int count = polygonPoints.size() -1;
        int countCrossings = 0;
        for (int i = 0; i < count; i++) {
            if ( isRayCrossingSegment( testPoint, polygonPoints.get(i), polygonPoints.get(i+1))) {
                countCrossings++;
            }
        }
        isInside = (countCrossings % 2 == 1);

        return isInside;
    }

}

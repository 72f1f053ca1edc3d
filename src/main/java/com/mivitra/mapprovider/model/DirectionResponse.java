/*
 * Holds one route picked from a directions reply: its distance, duration, encoded overview
 * polyline and bounds. The nested deserializer sums the legs of each route, keeps the shortest
 * route by distance with duration breaking ties, then copies that route's polyline and bounds.
 * Status is copied from the top-level "status" field. Parse errors are printed and leave whatever
 * fields were already set.
 */
package com.mivitra.mapprovider.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class DirectionResponse extends MapProviderResponse {

    /**
     * Sum of the leg "distance.value" numbers of the chosen route; stays 0 if nothing was parsed.
     */
    private double distance = 0;
    /**
     * Sum of the leg durations of the same route, cast to long after each leg is added.
     */
    private long duration = 0l;
    private String overviewPolyline;
    private LatLngBounds bounds;

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getOverview_polyline() {
        return overviewPolyline;
    }

    public void setOverview_polyline(String overview_polyline) {
        this.overviewPolyline = overview_polyline;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public void setBounds(LatLngBounds bounds) {
        this.bounds = bounds;
    }

    public static class DirectionResponseTypeAdapter implements JsonDeserializer<DirectionResponse> {
        @Override
        public DirectionResponse deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            DirectionResponse response = new DirectionResponse();
            try {
                JsonObject jsonObject = json.getAsJsonObject();
                if (jsonObject.has("status")) {
                    response.setStatus(jsonObject.get("status").getAsString());
                }
                // When "routes" is absent this is null, the loop below throws, and the catch
                // returns a response holding only the status.
                JsonArray jsonArray = jsonObject.getAsJsonArray("routes");

                int index = 0; //index of the route which has shortest distance
                int i = 0; //index of each route
                double tempDistance = 0; //temporary value: distance of each route
                double distance = 0; //shortest distance
                long tempDuration = 0l; //temporary value: duration of each route
                long duration = 0l; //duration of the route which has shortest distance
                for (JsonElement routeItem : jsonArray) {
                    JsonObject routeObj = routeItem.getAsJsonObject();
                    // sum distance/duration from legs
                    JsonArray legs = routeObj.getAsJsonArray("legs");
                    for (JsonElement legItem : legs) {
                        JsonObject legObj = legItem.getAsJsonObject();
                        tempDistance = tempDistance + legObj.getAsJsonObject("distance").get("value").getAsDouble();
                        tempDuration = (long) (tempDuration + legObj.getAsJsonObject("duration").get("value").getAsDouble());
                    }
                    // distance == 0 stands for "no route chosen yet". Example: routes of 5000
                    // m/600 s, 4000 m/900 s and 4000 m/700 s end with index 2, since the second
                    // beats 5000 on distance and the third ties at 4000 but is faster.
                    if (distance == 0 || distance > tempDistance || (distance == tempDistance && duration > tempDuration)) {
                        distance = tempDistance;
                        duration = tempDuration;
                        index = i;
                    }
                    // Reset so the next route's legs are summed from zero.
                    tempDistance = 0;
                    tempDuration = 0l;
                    i++;
                }
                response.setDistance(distance);
                response.setDuration(duration);
                // With an empty routes array index is still 0 and get(0) throws; the catch then
                // leaves distance and duration at 0.
                JsonObject routeFinalObj = jsonArray.get(index).getAsJsonObject();
                JsonObject overviewPolyLineObj = routeFinalObj.getAsJsonObject("overview_polyline");
                response.setOverview_polyline(overviewPolyLineObj.get("points").getAsString());
                //build bounds
                JsonObject boundsObj = routeFinalObj.getAsJsonObject("bounds");
                JsonObject northeastObj = boundsObj.getAsJsonObject("northeast");
                JsonObject southwestObj = boundsObj.getAsJsonObject("southwest");
                // The southwest corner is passed first and the northeast second, matching the
                // constructor's order.
                LatLngBounds bounds = new LatLngBounds(new LatLng(southwestObj.get("lat").getAsDouble(), southwestObj.get("lng").getAsDouble()),
                        new LatLng(northeastObj.get("lat").getAsDouble(), northeastObj.get("lng").getAsDouble()));
                response.setBounds(bounds);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return response;
        }
    }
}

/*
 * Reduces a distance-matrix reply to two pairs of numbers: the row with the smallest summed
 * element distance, with duration breaking ties, and the grand totals over all elements. A reply
 * without "rows" supplies the totals directly under "data", and distance and duration then stay 0.
 * Status is copied from "status". Any parse error replaces it with "ZERO_RESULTS", which
 * QUpCallBack handles as a non-OK status.
 */
package com.mivitra.mapprovider.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class DistanceMatrixResponse extends MapProviderResponse {

    /**
     * Summed element distance of the shortest row.
     */
    private double distance = 0;
    /**
     * Duration of that same row, which need not be the shortest duration among the rows.
     */
    private long duration = 0l;
    /**
     * Sum over every element of every row, independent of which row is chosen.
     */
    private double totalDistance = 0;
    private long totalDuration = 0l;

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

    public double getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(double totalDistance) {
        this.totalDistance = totalDistance;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration(long totalDuration) {
        this.totalDuration = totalDuration;
    }

    public static class DistanceMatrixResponseTypeAdapter implements JsonDeserializer<DistanceMatrixResponse> {
        @Override
        public DistanceMatrixResponse deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            DistanceMatrixResponse response = new DistanceMatrixResponse();
            try {
                JsonObject jsonObject = json.getAsJsonObject();
                if (jsonObject.has("status")) {
                    response.setStatus(jsonObject.get("status").getAsString());
                }
                // Two reply shapes are accepted: the rows branch fills both the shortest-row and
                // the total fields, while the data branch fills only the totals.
                if (jsonObject.has("rows")) {
                    JsonArray jsonArray = jsonObject.getAsJsonArray("rows");
                    //find the shortest way in all rows
                    double tempDistance = 0; //temporary value: distance of each row
                    long tempDuration = 0; //temporary value: duration of each row
                    double distance = 0; //shortest distance
                    long duration = 0l; //duration of the row which has shortest distance
                    double totalDistance = 0;
                    long totalDuration = 0l;
                    for (JsonElement rowItem : jsonArray) {
                        JsonObject rowObj = rowItem.getAsJsonObject();
                        // sum distance/duration from elements
                        JsonArray elements = rowObj.getAsJsonArray("elements");
                        // Each element adds to the per-row sums and to the running totals alike;
                        // durations are cast to long after each addition, which drops any
                        // fraction.
                        for (JsonElement element : elements) {
                            JsonObject elementObj = element.getAsJsonObject();
                            tempDistance = tempDistance + elementObj.getAsJsonObject("distance").get("value").getAsDouble();
                            tempDuration = (long) (tempDuration + elementObj.getAsJsonObject("duration").get("value").getAsDouble());

                            totalDistance = totalDistance + elementObj.getAsJsonObject("distance").get("value").getAsDouble();
                            totalDuration = (long) (totalDuration + elementObj.getAsJsonObject("duration").get("value").getAsDouble());
                        }
                        // Example: rows summing to 3000 m/400 s and 3000 m/350 s. The first is
                        // taken because distance is still 0, and the second replaces it on the tie
                        // at 3000 m with the shorter duration. The totals end at 6000 m and 750 s.
                        if (distance == 0 || distance > tempDistance || (distance == tempDistance && duration > tempDuration)) {
                            distance = tempDistance;
                            duration = tempDuration;
                        }
                        // Reset before the next row, so the per-row sums start again while the
                        // totals keep growing.
                        tempDistance = 0;
                        tempDuration = 0l;
                    }
                    response.setDistance(distance);
                    response.setDuration(duration);
                    response.setTotalDistance(totalDistance);
                    response.setTotalDuration(totalDuration);
                } else {
                    //response without rows: totals are read from "data"
                    response.setTotalDistance(jsonObject.getAsJsonObject("data").get("distance").getAsDouble());
                    // Here duration is read directly with getAsLong, while the rows path converts
                    // from a double.
                    response.setTotalDuration(jsonObject.getAsJsonObject("data").get("duration").getAsLong());
                }

            } catch (Exception exception) {
                // Any failure, such as an element without distance or duration, overwrites status
                // with "ZERO_RESULTS", so partial sums are not taken for a result.
                response.setStatus("ZERO_RESULTS");
                exception.printStackTrace();
            }
            return response;
        }
    }
}

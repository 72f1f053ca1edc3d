/*
 * Models an autocomplete reply as a status plus a list of suggestions, with a Gson deserializer
 * that builds it from JSON. The adapter reads the status and the predictions array, and turns each
 * prediction into a PlaceAutocomplete whose search detail is parsed from that prediction's result
 * object. It returns null instead of throwing when the JSON does not fit.
 */
package com.mivitra.taxi.client.core.map;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mivitra.mapprovider.model.PlaceDetailResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PlaceDetailAutocomplete {
    List<PlaceAutocomplete> autocompleteList;
    String status;

    public List<PlaceAutocomplete> getAutocompleteList() {
        return autocompleteList;
    }

    public void setAutocompleteList(List<PlaceAutocomplete> autocompleteList) {
        this.autocompleteList = autocompleteList;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public static class PlaceDetailAutocompleteTypeAdapter implements JsonDeserializer<PlaceDetailAutocomplete> {

        @Override
        public PlaceDetailAutocomplete deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            PlaceDetailAutocomplete result = null;
            try {
                result = new PlaceDetailAutocomplete();
                JsonObject jObject = json.getAsJsonObject();
                // Status is optional; without it getStatus returns null.
                if (jObject.has("status")) {
                    result.setStatus(jObject.get("status").getAsString());
                }
                // If predictions is missing, array is null and the loop throws, which the catch
                // turns into a null result.
                JsonArray array = jObject.getAsJsonArray("predictions");
                List<PlaceAutocomplete> autocompleteList = new ArrayList<PlaceAutocomplete>();
                for (JsonElement element : array) {
                    JsonObject predictionObject = element.getAsJsonObject();
                    PlaceAutocomplete autocomplete = new PlaceAutocomplete(
                            predictionObject.get("description").getAsString());
                    // Each prediction must carry a result object, which is parsed into a
                    // BookingLocation.
                    autocomplete.setSearchDetail(PlaceDetailResponse.PlaceDetailResponseTypeAdapter
                            .getBookingLocation(predictionObject.get("result").getAsJsonObject()));
                    autocompleteList.add(autocomplete);
                }
                result.setAutocompleteList(autocompleteList);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure discards the whole response, so callers never get a half-built list.
                result = null;
            }
            return result;
        }

    }
}

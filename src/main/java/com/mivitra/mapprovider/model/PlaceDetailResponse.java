/*
 * Turns a place-detail or geocoding reply into a BookingLocation with coordinates, address,
 * vicinity, zip code and a composite city key. The deserializer reads the single "result" object
 * if it is present and otherwise the first entry of "results", then passes it to
 * getBookingLocation. Being static, getBookingLocation can also be called on a result object
 * without a deserializer instance. Any parse failure sets the status to "ZERO_RESULTS".
 */
package com.mivitra.mapprovider.model;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class PlaceDetailResponse extends MapProviderResponse {

    private BookingLocation searchDetail;

    public BookingLocation getSearchDetail() { return this.searchDetail; }
    private void setSearchDetail(BookingLocation searchDetail) {this.searchDetail = searchDetail;}

    public static class PlaceDetailResponseTypeAdapter implements JsonDeserializer<PlaceDetailResponse> {

        public static BookingLocation getBookingLocation(JsonObject result) {
            BookingLocation searchDetail = new BookingLocation();
            //location
            JsonObject geometryObj = result.getAsJsonObject("geometry");
            JsonObject locationObj = geometryObj.getAsJsonObject("location");
            // Stored as a two-element array with longitude first and latitude second.
            searchDetail.setGeo(new double[] {locationObj.get("lng").getAsDouble(), locationObj.get("lat").getAsDouble()});
            //get zipcode, city, state, country
            String city = "";
            String state = "";
            String country = "";
            JsonArray typeArr;
            JsonArray componentArray = result.getAsJsonArray("address_components");
            for (JsonElement componentItem : componentArray) {
                JsonObject componentObj = componentItem.getAsJsonObject();
                typeArr = componentObj.getAsJsonArray("types");
                // A component with several types is checked against each of them; if two
                // components share a type, the later one's name wins.
                for (JsonElement typeItem : typeArr) {
                    switch (typeItem.getAsString()) {
                        case "postal_code":
                            // componentItem.getAsJsonObject() returns the same object as
                            // componentObj.
                            searchDetail.setZipCode(componentItem.getAsJsonObject().get("long_name").getAsString());
                            break;
                        case "locality":
                            city = componentItem.getAsJsonObject().get("long_name").getAsString();
                            break;
                        case "administrative_area_level_1":
                            state = componentItem.getAsJsonObject().get("long_name").getAsString();
                            break;
                        case "country":
                            country = componentItem.getAsJsonObject().get("long_name").getAsString();
                            break;
                        default:
                            break;
                    }
                }
            }
            //get the address
            String address = result.get("formatted_address").getAsString();
            //if there's country then remove the trailing ", " + country
            if (!TextUtils.isEmpty(country) && address.endsWith(", " + country))
                address = address.substring(0, address.length() - (", " + country).length());
            // Only the trailing ", " + country is removed, e.g. "12 Rue X, Paris, France" becomes
            // "12 Rue X, Paris".
            searchDetail.setAddress(address);
            // vicinity is optional, and when it is absent the setter is never called.
            if (result.has("vicinity")) {
                searchDetail.setVicinity(result.get("vicinity").getAsString());
            }
            //compose city field
            String cityKey = (TextUtils.isEmpty(searchDetail.getZipCode()) ? "" : searchDetail.getZipCode()) + "_" +
                    (TextUtils.isEmpty(city) ? "" : city) + "_" +
                    (TextUtils.isEmpty(state) ? "" : state) + "_" +
                    (TextUtils.isEmpty(country) ? "" : country);
            searchDetail.setCity(cityKey);
            return searchDetail;
        }

        @Override
        public PlaceDetailResponse deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            // Logs the whole raw reply at error level every time a reply is parsed.
            Log.e("PlaceDetailResponse", json.toString());
            PlaceDetailResponse response = new PlaceDetailResponse();
            try {
                JsonObject jsonObject = json.getAsJsonObject();
                if (jsonObject.has("status"))
                    response.setStatus(jsonObject.get("status").getAsString());
                JsonObject resultForGoogle = jsonObject.getAsJsonObject("result");
                // If there is neither a "result" object nor a non-empty "results" array, this
                // throws and the catch marks the response "ZERO_RESULTS" with no search detail.
                JsonObject result = resultForGoogle == null ? jsonObject.getAsJsonArray("results").get(0).getAsJsonObject() : resultForGoogle;
                response.setSearchDetail(getBookingLocation(result));
            } catch (Exception exception) {
                response.setStatus("ZERO_RESULTS");
                exception.printStackTrace();
            }
            return response;
        }
    }
}

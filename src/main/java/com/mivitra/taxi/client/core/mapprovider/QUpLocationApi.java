package com.mivitra.taxi.client.core.mapprovider;

import com.mivitra.mapprovider.model.DirectionResponse;
import com.mivitra.mapprovider.model.DistanceMatrixResponse;
import com.mivitra.mapprovider.model.PlaceDetailResponse;
import com.mivitra.taxi.client.core.map.PlaceDetailAutocomplete;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Retrofit service. Every method is asynchronous and reports through its Callback. Only the
 * mapProvider endpoints take fleetId, token and provider.
 */
public interface QUpLocationApi {

	/**
	 * Provide service for auto-complete method when search near location
	 */
	@GET("/api/mapProvider/place/autocomplete")
	void autocomplete(@Query("fleetId") String fleetId,
					  @Query("token") String token,
					  @Query("input") String input,
					  @Query("channel") String channel,
					  @Query("provider") String provider,
					  Callback<PlaceDetailAutocomplete> result);

	/**
	 * Provide service for getting detail information of a place
	 * 
	 * @param placeId from autocomplete place id response
	 */
	@GET("/geocode/json")
	void geocodeDetailGG(@Query("place_id") String placeId,
					  @Query("language") String language,
					  @Query("key") String key,
					  Callback<PlaceDetailResponse> result);

	/**
	 * Provide service for getting detail information of a place
	 *
	 * @param placeId from autocomplete place id response
	 */
	@GET("/place/details/json")
	void detailGG(@Query("placeid") String placeId,
						 @Query("language") String language,
						 @Query("key") String key,
						 Callback<PlaceDetailResponse> result);

	/**
	 * Origins and destinations each go as a single query value.
	 */
	@GET("/api/mapProvider/distancematrix")
	void distanceMatrix(@Query("fleetId") String fleetId,
						@Query("token") String token,
						@Query("origins") String origins,
						@Query("destinations") String destinations,
						@Query("channel") String channel,
						@Query("units") String units,
						@Query("provider") String provider,
						Callback<DistanceMatrixResponse> result);

	/**
	 * Unlike distanceMatrix, this takes no units, channel or credentials.
	 */
	@GET("/distancematrix/json")
	void distanceMatrixGG(@Query("origins") String origins,
						   @Query("destinations") String destinations,
						   Callback<DistanceMatrixResponse> result);

	/**
	 * Retrofit sends alternatives as the text "true" or "false".
	 */
	@GET("/directions/json")
	void directionsGG(@Query("origin") String origin,
					  @Query("destination") String destination,
					  @Query("alternatives") boolean alternatives,
					  Callback<DirectionResponse> result);

}

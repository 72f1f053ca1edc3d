package com.mivitra.taxi.client.core.network;

import com.mivitra.taxi.client.core.model.FleetResponse;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * Retrofit service of the fleet's web server (not the socket). Every method is asynchronous and
 * reports through its Callback.
 */
public interface QUpWebServiceApi {

	/**
	 * Checks a fleet code, sent as the JSON body {"fleetId": code}. "200" means the code is valid.
	 */
	@POST("/api/fleet/verifyFleetCode")
	void verifyFleetCode(@Body HashMap<String, Object> params,
						 Callback<FleetResponse> result);

	/**
	 * The tracking link prefix of the fleet: {"returnCode": 200, "response": link}.
	 */
	@GET("/api/tracking/getLinkTrack")
	void getLinkTrack(@Query("fleetId") String fleetId,
					  Callback<Object> result);
}

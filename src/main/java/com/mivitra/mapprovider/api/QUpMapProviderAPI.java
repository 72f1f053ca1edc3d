package com.mivitra.mapprovider.api;

import com.mivitra.mapprovider.model.DirectionResponse;
import com.mivitra.mapprovider.model.DistanceMatrixResponse;
import com.mivitra.mapprovider.model.PlaceDetailResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface QUpMapProviderAPI {


    /** APIs ****************************/
    @GET
    Call <DirectionResponse>direction(@Url String url,
                                      @Query("origin")String origin,
                                      @Query("destination")String destination,
                                      @Query("alternatives")boolean alternatives);

    /**
     * These one-argument overloads send no extra query values, so the caller must build the full
     * query into url.
     */
    @GET
    Call <DirectionResponse>direction(@Url String url);


    @GET
    Call <DistanceMatrixResponse>distancematrix(@Url String url,
                                                @Query("origins")String origins,
                                                @Query("destinations")String destinations);

    @GET
    Call <DistanceMatrixResponse>distancematrix(@Url String url);


    @GET
    Call <PlaceDetailResponse>geocoding(@Url String url,
                                        @Query("latlng")String latlng);

    @GET
    Call <PlaceDetailResponse>geocoding(@Url String url);
}

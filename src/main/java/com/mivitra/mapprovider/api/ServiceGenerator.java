/*
 * Builds a QUpMapProviderAPI client whose base URL and extra query parameters depend on whether
 * requests go through a fleet server or straight to one of the two map hosts. Gson is given the
 * hand-written deserializers of the three response models, so each reply is reduced to the few
 * fields those models keep. Every call creates a new OkHttp client and Retrofit instance.
 */
package com.mivitra.mapprovider.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mivitra.mapprovider.model.DirectionResponse;
import com.mivitra.mapprovider.model.DistanceMatrixResponse;
import com.mivitra.mapprovider.model.PlaceDetailResponse;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceGenerator {

    public static final String GOOGLECN_URL = "https://maps.google.cn";
    public static final String GOOGLE_URL = "https://maps.googleapis.com";

    public static QUpMapProviderAPI createService(final boolean isChina, final boolean isFleet, String baseUrl, final String fleetId, final String token, final String channel, final String language) {

        Retrofit.Builder builder = new Retrofit.Builder();
        // In fleet mode baseUrl is used as given; otherwise isChina picks one of the two map hosts
        // and baseUrl is ignored.
        builder.baseUrl(isFleet ? baseUrl : isChina ? GOOGLECN_URL : GOOGLE_URL);
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Level NONE keeps the interceptor in the chain but logs nothing; raising the level turns
        // on request logging.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        httpClient.addInterceptor(logging);

        if (isFleet) {
            //add more parameter into URL
            httpClient.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request original = chain.request();
                    // Each fleet request gets fleetId, token, channel and provider appended after
                    // its own query parameters, with provider "tencent" when isChina is set and
                    // "google" otherwise.
                    HttpUrl url = original.url().newBuilder()
                            .addQueryParameter("fleetId", fleetId)
                            .addQueryParameter("token", token)
                            .addQueryParameter("channel", channel)
                            .addQueryParameter("provider", isChina ? "tencent" : "google")
                            .build();
                    // language is optional and left out of the URL entirely when null.
                    if (language != null)
                        url = url.newBuilder()
                                .addQueryParameter("language", language)
                                .build();
                    Request.Builder requestBuilder = original.newBuilder()
                            .url(url);

                    Request request = requestBuilder.build();
                    return chain.proceed(request);
                }
            });
        }

        Gson gson = new GsonBuilder()
                .setLenient()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(PlaceDetailResponse.class, new PlaceDetailResponse.PlaceDetailResponseTypeAdapter())
                .registerTypeAdapter(DirectionResponse.class, new DirectionResponse.DirectionResponseTypeAdapter())
                .registerTypeAdapter(DistanceMatrixResponse.class, new DistanceMatrixResponse.DistanceMatrixResponseTypeAdapter())
                .create();
        Retrofit retrofit = builder.client(httpClient.build()).addConverterFactory(GsonConverterFactory.create(gson)).build();

        return retrofit.create(QUpMapProviderAPI.class);
    }
}

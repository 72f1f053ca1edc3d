/*
 * Wraps a Retrofit RestAdapter.Builder preset with an OkHttp-backed client and logging turned off.
 * Each setter rejects null with a NullPointerException before touching the builder and returns
 * this for chaining; build() creates the adapter from whatever was set.
 */
package com.mivitra.taxi.library.network;

import com.squareup.okhttp.OkHttpClient;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class QUpRestAdapter {

    private RestAdapter.Builder builder;

    public QUpRestAdapter() {
        // Default client, replaced if setClient is called.
        OkClient okClient = new OkClient(new OkHttpClient());
        builder = new RestAdapter.Builder()
                .setClient(okClient)
                .setLogLevel(RestAdapter.LogLevel.NONE);
    }

    public RestAdapter build() {
        return builder.build();
    }

    public QUpRestAdapter setEndpoint(String endpoint) {
        if (endpoint == null) {
            // Null is rejected here, before it reaches the builder.
            throw new NullPointerException("Endpoint may not be null.");
        }
        builder.setEndpoint(endpoint);
        return this;
    }

    public QUpRestAdapter setConverter(GsonConverter converter) {
        if (converter == null) {
            throw new NullPointerException("Endpoint may not be null.");
        }
        builder.setConverter(converter);
        return this;
    }

    public QUpRestAdapter setClient(OkClient client) {
        if (client == null) {
            throw new NullPointerException("Endpoint may not be null.");
        }
        builder.setClient(client);
        return this;
    }

    public QUpRestAdapter setRequestInterceptor(RequestInterceptor interceptor) {
        if (interceptor == null) {
            throw new NullPointerException("Endpoint may not be null.");
        }
        builder.setRequestInterceptor(interceptor);
        return this;
    }
}

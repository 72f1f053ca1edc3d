package com.mivitra.mapprovider.api;

import com.mivitra.mapprovider.model.MapProviderResponse;

/**
 * The outcome of a map provider call: exactly one of these is called (see QUpCallBack).
 */
public interface MapProviderCallBack {
    /**
     * The parsed body, when its status is "OK".
     */
    void onResponse(MapProviderResponse response);

    /**
     * The status text, the HTTP code as text, or "400" for an empty body.
     */
    void onFailure(String errorCode);

    /**
     * HTTP 401.
     */
    void onAuthError();

    /**
     * No response and no retry left.
     */
    void onNetworkError();
}

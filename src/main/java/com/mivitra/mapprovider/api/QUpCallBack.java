/*
 * Routes the outcome of one Retrofit call for a map-provider request either to a
 * MapProviderCallBack or back to QUpImpl for another attempt. A successful HTTP reply whose body
 * status is "OK" goes to onResponse, and other statuses retry unless finalAttempt is set. HTTP
 * errors and transport failures become onAuthError, onFailure or onNetworkError. Each instance
 * carries the retry flags fixed at construction for the single attempt it serves.
 */
package com.mivitra.mapprovider.api;

import android.util.Log;

import com.mivitra.mapprovider.model.MapProviderResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QUpCallBack implements Callback {

    private final String logTag = getClass().getName();
    QUpImpl impl;
    MapProviderCallBack callBack;
    boolean retryEnabled; //false: failed immediately / true: retry on network failure if possible
    boolean finalAttempt; //false: still have retry(s) later / true: no more retry

    public QUpCallBack(QUpImpl impl, MapProviderCallBack callBack, boolean retryEnabled, boolean finalAttempt) {
        this.impl = impl;
        this.callBack = callBack;
        this.retryEnabled = retryEnabled;
        this.finalAttempt = finalAttempt;
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            if (response.body() != null) {
                // Any status other than "OK" takes the branch below, including "ZERO_RESULTS",
                // which the deserializers set after a parse failure.
                if (((MapProviderResponse) response.body()).getStatus().equals("OK")) {
                    Log.e(logTag, "onResponse");
                    callBack.onResponse((MapProviderResponse) response.body());
                } else {
                    // A non-OK status retries whatever retryEnabled says; only finalAttempt stops
                    // it.
                    if (!finalAttempt) {
                        //retry when the status is not OK
                        Log.e(logTag, "onReCall");
                        impl.onReCall();
                    } else {
                        Log.e(logTag, "onFailure 1");
                        callBack.onFailure(((MapProviderResponse) response.body()).getStatus());
                    }
                }
            } else {
                Log.e(logTag, "onFailure 2");
                // A successful reply with an empty body is reported with the fixed code "400", not
                // the real HTTP code.
                callBack.onFailure("400");
            }
        } else {
            // 401 is split out so the caller can handle authentication separately; any other
            // non-2xx code is passed on as text, e.g. 503 becomes "503".
            if (response.code() == 401) {
                Log.e(logTag, "onAuthError");
                callBack.onAuthError();
            } else {
                Log.e(logTag, "onFailure 3. Code: " + response.code());
                callBack.onFailure(String.valueOf(response.code()));
            }
        }
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        // Only failures with no HTTP reply reach here, and both flags must allow it before another
        // attempt is made.
        if (retryEnabled && !finalAttempt) {
            //retry on network failure
            Log.e(logTag, "onReCall 2");
            impl.onReCall();
        } else {
            Log.e(logTag, "onFailure 4");
            callBack.onNetworkError();
        }
    }

}

// Stand-in for Google Play services' PendingResult (not served here): the stand-ins answer at once, so await returns
// the result on the calling thread without waiting.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Allowed on the main thread, unlike the library's.
     */
    public R await(long time, TimeUnit unit) {
        return result;
    }
}

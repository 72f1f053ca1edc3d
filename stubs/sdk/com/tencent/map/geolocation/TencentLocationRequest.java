// Stand-in for Tencent's location SDK TencentLocationRequest (not served here): how often fixes are wanted and with
// how much detail.
package com.tencent.map.geolocation;

public final class TencentLocationRequest {

    public static final int REQUEST_LEVEL_GEO = 0;

    private long interval = 10000L;
    private int requestLevel = REQUEST_LEVEL_GEO;

    private TencentLocationRequest() {
    }

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /**
     * The level is never read here; Tencent's manager adds address detail at higher levels.
     */
    public TencentLocationRequest setRequestLevel(int level) {
        requestLevel = level;
        return this;
    }

    long getInterval() {
        return interval;
    }
}
